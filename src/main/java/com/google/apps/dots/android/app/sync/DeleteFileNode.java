/*
 * Deletes a file or, with traverse set, a whole directory tree. It queues one DeleteFileNode per
 * entry, then a non-traversing node for the directory itself, which deletes the directory
 * directly.
 */
package com.google.apps.dots.android.app.sync;

import java.io.File;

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
      if (files != null) {
        for (File f : files) {
          addChild(new DeleteFileNode(f, true));
        }
      }
      // Recurse again to delete directory
      addChild(new DeleteFileNode(file, false));
    } else {
      file.delete();
    }
    return super.syncSelf();
  }
}
