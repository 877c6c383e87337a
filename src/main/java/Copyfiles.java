/*
 * Brings one directory tree up to date from another by walking the name-sorted listings of a
 * source and a destination directory side by side, like merging two sorted lists, and recursing
 * into subdirectories found in both. The default mode, run by the constructor, copies entries
 * missing from the destination, re-copies a file only when its time differs by more than two
 * seconds and its contents differ, and merely reports entries found only in the destination.
 * Mirror mode deletes destination-only entries recursively and re-copies files whose times are not
 * exactly equal. Both modes give each copied file the source's modification time, which later runs
 * compare against.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

class Copyfiles {

  /**
   * Unequal lengths settle the answer without opening either file; otherwise both are read in 1
   * MiB chunks that must match in count and content. Any read or open error yields false, so the
   * caller treats the file as changed and copies it again.
   */
  static boolean equalFile(File x, File y) {
    if (x.length() != y.length()) return false;
    FileInputStream strmx = null;
    FileInputStream strmy = null;
    int xlen;
    int ylen;
    byte[] xbuf = new byte[1024*1024];
    byte[] ybuf = new byte[1024*1024];
    try {
      strmx = new FileInputStream(x);
      strmy = new FileInputStream(y);
      Arrays.fill(xbuf, (byte)0);
      Arrays.fill(ybuf, (byte)0);
      while (true) {
        xlen = strmx.read(xbuf);
        ylen = strmy.read(ybuf);
        if (xlen != ylen) return false;
        // Since the lengths matched, both streams reach the end on the same read.
        if (xlen < 0) break;
        if (!Arrays.equals(xbuf, ybuf)) return false;
      }
    } catch (IOException e) {
      return false;
    } finally {
      if (strmx != null) try { strmx.close(); } catch (IOException e) { }
      if (strmy != null) try { strmy.close(); } catch (IOException e) { }
    }
    return true;
  }

  /**
   * For example, times of 10000 and 11500 ms differ by 1500 and count as equal, while 10000 and
   * 12001 do not.
   */
  static boolean equalDate(File x, File y) {
    // assume within 2000 ms is okay
    return Math.abs(x.lastModified() - y.lastModified()) <= 2000;
  }

  /**
   * Absolute roots of the two trees, used only to shorten printed names through relativePath.
   */
  String fromBase;
  String toBase;

  /**
   * The whole copy runs inside the constructor, so the base paths must be set before
   * copyDirectories is called.
   */
  Copyfiles(File from, File to) {
    fromBase = from.getAbsolutePath();
    toBase = to.getAbsolutePath();
    copyDirectories(from, to);
  }

  /**
   * fromDir must be a listable directory, because its listing is sorted without a null check.
   */
  void copyDirectories(File fromDir, File toDir) {
    File[] fromFiles = fromDir.listFiles();
    Arrays.sort(fromFiles, fileComp);
    // A destination that does not exist yet is created; one that cannot be listed counts as empty,
    // so each copy into it reports its failure.
    toDir.mkdirs();
    File[] toFiles = toDir.listFiles();
    if (toFiles == null) toFiles = new File[0];
    Arrays.sort(toFiles, fileComp);
    int i = 0;
    int j = 0;
    int pos;
    int flen = fromFiles.length;
    int tlen = toFiles.length;
    while (i < flen || j < tlen) {
      // An exhausted side forces the choice: with from [a, c] and to [b, c], a is created, b is
      // reported as destination-only, and the two c entries are compared.
      pos = (i == flen) ? 1 : 
            (j == tlen) ? -1 : 
            fromFiles[i].getName().compareTo(toFiles[j].getName());
      if (pos < 0) {
        String fromPath = fromFiles[i].getAbsolutePath();
	File fromFile = fromFiles[i].getAbsoluteFile();
        String name = relativePath(fromBase, fromPath);
        File toFile = new File(toDir, fromFiles[i].getName());
	if (fromFiles[i].isDirectory()) {
	  System.out.println("Creating directory: " + name);
	  toFile.mkdir();
	  copyDirectories(fromFiles[i], toFile);
	} else
	if (fromFiles[i].isFile()) {
	  System.out.println("Creating: " + name);
	  if (!copyFile(fromFile, toFile)) {
	    System.out.println("Copying " + name + " failed.");
	  }
	  // Copying the source time makes the next run's date check see the file as unchanged.
	  if (!toFile.setLastModified(fromFiles[i].lastModified())) {
	    System.out.println("Setting last modified on " + toFile + " failed.");
	  }
	} else {
	  System.out.println("Unknown file type: " + name);
	}
        i++;
      } else
      if (pos > 0) {
        File toFile = new File(toDir, toFiles[j].getName());
        String toPath = toFile.getAbsolutePath();
        String name = relativePath(toBase, toPath);
	System.out.println("Only in destination directory: " + name);
	j++;
      } else {
	File fromFile = new File(fromDir, fromFiles[i].getName());
	File toFile = new File(toDir, toFiles[j].getName());
        String toPath = toFile.getAbsolutePath();
	String name = relativePath(toBase, toPath);
	if (fromFile.isFile() && toFile.isFile()) {
	  // The date check runs first, so file contents are read only when the times differ by more
	  // than two seconds.
	  if (equalDate(fromFile, toFile) || equalFile(fromFile, toFile)) {
	    // file is presumed to be unchanged.
	  }
	  else {
	    System.out.println("Updating: " + name);
	    if (!copyFile(fromFile, toFile)) {
	      System.out.println("Copying " + name + " failed.");
	    }
	    if (!toFile.setLastModified(fromFile.lastModified())) {
	      System.out.println("Setting last modified on " + toFile + " failed.");
	    }
	  }
	}
	else
	if (fromFile.isDirectory() && toFile.isDirectory()) {
	  copyDirectories(fromFile, toFile);
	}
	else {
	  System.out.println("Incompatable file types: " + name);
	}
        i++; j++;
      }
    }
  }

  /**
   * An existing destination file is truncated and overwritten. Failure to open, read, write or
   * close makes the result false, but the copy still stops at the first exception.
   */
  static boolean copyFile(File from, File to) {
    boolean status = true;
    FileInputStream in = null;
    FileOutputStream out = null;
    byte[] xbuf = new byte[1024*1024];
    try {
      in = new FileInputStream(from);
      out = new FileOutputStream(to);
      int len;
      while ((len = in.read(xbuf)) > 0) {
        out.write(xbuf, 0, len);
      }
    } catch (IOException e) {
      status = false;
    } finally {
      if (in != null) try { in.close(); } catch (IOException e) { status = false; }
      if (out != null) try { out.close(); } catch (IOException e) { status = false; }
    }
    return status;
  }

  /**
   * With prefix "/src" and absolute "/src/a/b", the suffix "/a/b" loses its separator and "a/b" is
   * returned; a path not starting with the prefix, or equal to it, is returned unchanged.
   */
  static String relativePath(String prefix, String absolute) {
    int index = absolute.indexOf(prefix);
    if (index != 0) return absolute;
    if (prefix.length() == absolute.length()) return absolute;
    String suffix = absolute.substring(prefix.length());
    if (suffix.charAt(0) == File.separatorChar) {
       suffix = suffix.substring(1);
    }
    return suffix;
  }

  /**
   * The merge loops assume this same case-sensitive String order, which matches the name
   * comparison they use to pair entries.
   */
  static Comparator<File> fileComp = new Comparator <File> () {
    public int compare (File f1, File f2) {
      String s1 = f1.getName();
      String s2 = f2.getName();
      return s1.compareTo(s2);
    }
  };

  /**
   * Unlike copyDirectories, this prints full destination paths and needs no instance state.
   */
  static void mirrorDirectories(File fromDir, File toDir) {
    File[] fromFiles = fromDir.listFiles();
    Arrays.sort(fromFiles, fileComp);
    toDir.mkdirs();
    File[] toFiles = toDir.listFiles();
    if (toFiles == null) toFiles = new File[0];
    Arrays.sort(toFiles, fileComp);
    int i = 0;
    int j = 0;
    int pos;
    int flen = fromFiles.length;
    int tlen = toFiles.length;
    while (i < flen || j < tlen) {
      pos = (i == flen) ? 1 : 
            (j == tlen) ? -1 : 
            fromFiles[i].getName().compareTo(toFiles[j].getName());
      if (pos < 0) {
        File toFile = new File(toDir, fromFiles[i].getName());
	if (fromFiles[i].isDirectory()) {
	  System.out.println("Creating directory: " + toFile);
	  toFile.mkdir();
	  mirrorDirectories(fromFiles[i], toFile);
	} else
	if (fromFiles[i].isFile()) {
	  System.out.println("Creating: " + toFile);
	  if (!copyFile(fromFiles[i], toFile)) {
	    System.out.println("Copying " + toFile + " failed.");
	  }
	  if (!toFile.setLastModified(fromFiles[i].lastModified())) {
	    System.out.println("Setting last modified on " + toFile + " failed.");
	  }
	} else {
	  System.out.println("Unknown file type: " + fromFiles[i]);
	}
        i++;
      } else
      if (pos > 0) {
        System.out.println("Only in destination directory: " + toFiles[j]);
	// The destination-only entry is removed together with everything beneath it.
	if (!delete(toFiles[j])) {
	  System.out.println("Deleting " + toFiles[j] + " failed.");
	}
	j++;
      } else {
	if (fromFiles[i].isFile() && toFiles[j].isFile()) {
	  // Only exact time equality counts as unchanged here; contents are never compared.
	  if (fromFiles[i].lastModified() == toFiles[j].lastModified()) {
	    // file is presumed to be unchanged.
	  } else {
	    System.out.println("Updating: " + toFiles[j]);
	    if (!copyFile(fromFiles[i], toFiles[j])) {
	      System.out.println("Copying " + toFiles[j] + " failed.");
	    }
	    // setLastModified throws IllegalArgumentException for a negative time, so the exception is
	    // reported along with the source date.
	    try {
	      if (!toFiles[j].setLastModified(fromFiles[i].lastModified())) {
		System.out.println("Setting last modified on " + toFiles[j] + " failed.");
	      }
	    } catch (Exception e) {
	      System.out.println("Setting last modified on " + toFiles[j] + " failed.");
	      System.out.println("Date was: " + fromFiles[i].lastModified());
	      e.printStackTrace();
	    }
	  }
	}
	else
	if (fromFiles[i].isDirectory() && toFiles[j].isDirectory()) {
	  mirrorDirectories(fromFiles[i], toFiles[j]);
	}
	else {
	  System.out.println("Incompatable file types: " + fromFiles[i]);
	}
        i++; j++;
      }
    }
  }

  /**
   * Children are deleted before their directory so the directory is empty when removed; deletion
   * continues after a failure and the results are combined with AND. A path that is neither a file
   * nor a directory yields false.
   */
  static boolean delete(File file) {
    boolean status;
    if (file.isDirectory()) {
      status = true;
      File[] files = file.listFiles();
      for (int i=0; i<files.length; i++) {
        status &= delete(files[i]);
      }
      status &= file.delete();
    } else
    if (file.isFile()) {
      status = file.delete();
    } else {
      status = false;
    }
    return status;
  }

  /**
   * Mirror mode needs exactly "-m", source and destination; any other call takes the first two
   * arguments as source and destination paths.
   */
  public static void main(String... args) {
    if (args.length == 3 && args[0].equals("-m")) {
      mirrorDirectories(new File(args[1]), new File(args[2]));
    } else {
      File from = new File(args[0]);
      File to = new File(args[1]);
      new Copyfiles(from, to);
    }
  }
}
