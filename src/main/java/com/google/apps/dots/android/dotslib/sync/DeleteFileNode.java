package com.google.apps.dots.android.dotslib.sync;

import java.io.File;

/**
 * Deletes a file. If traverse is true and {@code file} is a directory, all descendants of {@code
 * file} are deleted before {@code file} itself.
 */
public class DeleteFileNode extends BaseSyncNode {

  private final File file;
  private final boolean traverse;

  public DeleteFileNode(File file, boolean traverse) {
    this.file = file;
    this.traverse = traverse;
  }

  @Override
  protected SyncNode syncSelf() throws SyncException {
    if (file.isDirectory() && traverse) {
      File[] files = file.listFiles();
      // listFiles returns null on an I/O error. In that case only the directory itself is tried,
      // and File.delete fails on a non-empty directory.
      if (files != null) {
        for (File fileToDelete : files) {
          addChild(new DeleteFileNode(fileToDelete, true));
        }
      }
      // Added after the children so the emptied directory itself is deleted last
      addChild(new DeleteFileNode(file, false));
    } else {
      file.delete();
    }
    return super.syncSelf();
  }

}
