/*
 * Writes a file directly under a filesystem's root, frees that instance and any unused ones, then
 * reads the file through the static isolated read, which needs no open instance. The check is that
 * the bytes survive the filesystem being closed.
 */
package com.google.apps.dots.android.dotslib.content;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * A filesystem's files outlive the filesystem being closed.
 */
@RunWith(RobolectricTestRunner.class)
public class IFileSystemTest {

  @Test
  public void closingKeepsAnIsolatedFileKeptDirectlyUnderTheRoot() throws Exception {
    String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fs").getPath();
    IFileSystem fs = IFileSystem.getInstance(path, true, false);
    fs.writeFile("cover.jpg", new byte[] {1, 2, 3}, true);
    IFileSystem.freeInstance(fs);
    IFileSystem.freeUnusedInstances();

    assertArrayEquals(new byte[] {1, 2, 3}, IFileSystem.readIsolatedFile(path, "cover.jpg"));
  }
}
