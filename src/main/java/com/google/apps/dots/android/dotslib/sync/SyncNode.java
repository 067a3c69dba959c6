package com.google.apps.dots.android.dotslib.sync;

import java.util.List;

/**
 * Interface for synchronization nodes, which form a tree. Each node reports its progress weighted
 * by the weight set on it, and returns true from isFinished() once its work is completed.
 */
public interface SyncNode {
  /** The default weight which will be applied to SyncNodes. */
  float DEFAULT_WEIGHT = 1f;

  /** Performs a sync step of this node. */
  SyncNode sync() throws SyncException;

  /** Cancel this sync node, including any children it might have. */
  void cancel();

  /** Check to see if this sync node and all its children are entirely sync'd yet. */
  boolean isFinished();

  /** Gets the list of pending SyncNodes in this SyncNode. */
  List<SyncNode> getPending();

  /** Sets the weight for this item. */
  void setWeight(float weight);

  /** Gets the weight for this item. */
  float getWeight();

  /** Report the progress of the items processed so far. */
  float getProgress();
}
