/*
 * Tests for the Copyfiles command-line tool, which copies a source tree into a destination or,
 * with "-m", mirrors it. Each test builds files under a JUnit temporary directory with fixed
 * modification times in milliseconds. It then runs main with source and destination paths and
 * checks the resulting contents, timestamps and printed report. The helper run captures standard
 * output by swapping System.out around the call.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CopyfilesTest {

  /**
   * JUnit supplies a fresh directory for each test, so src() and dst() never see files left by
   * another test.
   */
  @TempDir Path tmp;

  void write(String name, String text, long time) throws IOException {
    Path p = tmp.resolve(name);
    Files.createDirectories(p.getParent());
    Files.writeString(p, text);
    // The timestamp is set after writing, because writing the content would otherwise leave the
    // current time on the file.
    p.toFile().setLastModified(time);
  }

  /** Runs Copyfiles.main and returns what it printed. */
  static String run(String... args) {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Autoflush pushes each printed line into buf before it is read back.
    System.setOut(new PrintStream(buf, true));
    try {
      Copyfiles.main(args);
    } finally {
      System.setOut(old);
    }
    return buf.toString();
  }

  String src() { return tmp.resolve("src").toString(); }
  String dst() { return tmp.resolve("dst").toString(); }

  @Test
  void copyCreatesNewEntriesAndOnlyReportsExtras() throws IOException {
    write("src/a.txt", "alpha", 10000000L);
    write("src/sub/b.txt", "beta", 20000000L);
    write("dst/extra.txt", "extra", 30000000L);
    String out = run(src(), dst());
    assertEquals("alpha", Files.readString(tmp.resolve("dst/a.txt")));
    assertEquals("beta", Files.readString(tmp.resolve("dst/sub/b.txt")));
    assertEquals(10000000L, tmp.resolve("dst/a.txt").toFile().lastModified());
    assertEquals(20000000L, tmp.resolve("dst/sub/b.txt").toFile().lastModified());
    assertTrue(Files.exists(tmp.resolve("dst/extra.txt")));
    assertTrue(out.contains("Only in destination directory: extra.txt"), out);
    assertTrue(out.contains("Creating directory: sub"), out);
    assertTrue(out.contains("Creating: sub" + File.separator + "b.txt"), out);
    // The parent "new" does not exist yet, so the destination is expected to be created with its
    // missing parent directories.
    run(src(), tmp.resolve("new/dst").toString());
    assertEquals("beta", Files.readString(tmp.resolve("new/dst/sub/b.txt")));
    // Here the destination is an existing regular file, so copying a.txt into it should be
    // reported as a failure in the output.
    assertTrue(run(src(), tmp.resolve("src/a.txt").toString()).contains("Copying a.txt failed."));
  }

  @Test
  void mirrorCreatesDeletesAndUpdatesOnAnyTimeDifference() throws IOException {
    write("src/new.txt", "new", 10000000L);
    write("src/same.txt", "source", 20000000L);
    // The destination is only 1000 ms newer, yet mirror mode is expected to overwrite it, unlike
    // copy mode below.
    write("dst/same.txt", "old", 20001000L);
    write("dst/gone.txt", "gone", 30000000L);
    // This nested tree is absent from the source, so mirroring should remove the whole gonedir
    // directory.
    write("dst/gonedir/inner/x.txt", "x", 30000000L);
    run("-m", src(), dst());
    assertEquals("new", Files.readString(tmp.resolve("dst/new.txt")));
    assertEquals("source", Files.readString(tmp.resolve("dst/same.txt")));
    assertEquals(20000000L, tmp.resolve("dst/same.txt").toFile().lastModified());
    assertFalse(Files.exists(tmp.resolve("dst/gone.txt")));
    assertFalse(Files.exists(tmp.resolve("dst/gonedir")));
    run("-m", src(), tmp.resolve("new/dst").toString());
    assertEquals("source", Files.readString(tmp.resolve("new/dst/same.txt")));
  }

  @Test
  void copyUpdatesOnlyFilesWithOtherBytesAndDatesOver2sApart() throws IOException {
    write("src/changed.txt", "new", 50000000L);
    write("dst/changed.txt", "old", 60000000L);
    write("src/stale.txt", "new", 50000000L);
    write("dst/stale.txt", "old", 40000000L);
    write("src/samebytes.txt", "same", 50000000L);
    write("dst/samebytes.txt", "same", 40000000L);
    write("src/older.txt", "new", 50000000L);
    write("dst/older.txt", "old", 49998000L);
    write("src/newer.txt", "new", 50000000L);
    write("dst/newer.txt", "old", 50002000L);
    String out = run(src(), dst());
    assertEquals("new", Files.readString(tmp.resolve("dst/changed.txt")));
    assertEquals(50000000L, tmp.resolve("dst/changed.txt").toFile().lastModified());
    assertEquals("new", Files.readString(tmp.resolve("dst/stale.txt")));
    assertTrue(out.contains("Updating: changed.txt"), out);
    assertEquals(40000000L, tmp.resolve("dst/samebytes.txt").toFile().lastModified());
    assertEquals("old", Files.readString(tmp.resolve("dst/older.txt")));
    assertEquals("old", Files.readString(tmp.resolve("dst/newer.txt")));
    // Splitting on "Updating" yields one piece more than the number of matches, so 2 means only
    // changed and stale.
    assertEquals(2, out.split("Updating").length - 1, out);
  }

  @Test
  void fileAgainstDirectoryIsOnlyReportedInBothModes() throws IOException {
    write("src/clash", "file", 10000000L);
    write("dst/clash/inside.txt", "kept", 10000000L);
    assertTrue(run(src(), dst()).contains("Incompatable file types: clash"));
    // Mirror mode must also leave the clashing directory in place and only report it.
    assertTrue(run("-m", src(), dst()).contains("Incompatable file types: "));
    assertEquals("kept", Files.readString(tmp.resolve("dst/clash/inside.txt")));
  }

  @Test
  void relativePathStripsOnlyAStartingShorterPrefix() {
    String sep = File.separator;
    // "/a" is not a prefix here, so the path comes back unchanged.
    assertEquals(sep + "x" + sep + "b", Copyfiles.relativePath(sep + "a", sep + "x" + sep + "b"));
    // A path equal to the base is not longer than it, so nothing is stripped.
    assertEquals(sep + "a", Copyfiles.relativePath(sep + "a", sep + "a"));
    // The base and the following separator are removed, turning "/a/b/c" into "b/c".
    assertEquals("b" + sep + "c", Copyfiles.relativePath(sep + "a", sep + "a" + sep + "b" + sep + "c"));
  }
}
