/*
 * Exercises IFileSystem persistence and write locking. A file written with its last argument true
 * must still be readable through the static readIsolatedFile after the instance is freed and
 * unused instances are released. A delete that blocks on the instance's private writeLock while
 * the test holds it must, once it runs, leave the file that was rewritten in the meantime
 * readable.
 */
package com.google.apps.dots.android.dotslib.content;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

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

  @Test
  public void aDeleteWaitingOnARewriteLeavesTheRewrittenFileReadable() throws Exception {
    String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fs").getPath();
    final IFileSystem fs = IFileSystem.getInstance(path, true, false);
    fs.writeFile("cover.jpg", new byte[] {1}, false);
    // Reflection reaches the private writeLock field, so the test can hold the lock object that
    // deleteFile then blocks on.
    Field writeLock = IFileSystem.class.getDeclaredField("writeLock");
    writeLock.setAccessible(true);
    Thread deleter = new Thread(() -> fs.deleteFile("cover.jpg", false));
    synchronized (writeLock.get(fs)) {
      deleter.start();
      // Spinning until the deleter is BLOCKED proves it is waiting on the monitor the test holds,
      // so the rewrite below happens strictly before the delete proceeds.
      while (deleter.getState() != Thread.State.BLOCKED) {
        Thread.yield();
      }
      fs.writeFile("cover.jpg", new byte[] {2}, false);
    }
    deleter.join();

    // After join the delete has finished, yet the rewritten byte 2 must still be readable.
    assertArrayEquals(new byte[] {2}, fs.readFile("cover.jpg", false));
    IFileSystem.freeInstance(fs);
  }
}
