/*
 * Declares position-based reads of a list of posts. Callers size their walk with getCount, read
 * each position through the per-position getters, from raw values and protos to derived flags and
 * strings, and call close when done.
 */
package com.google.apps.dots.android.dotslib.edition;

import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.protos.dots.DotsShared;

/**
 * A list of post summaries with their edition design and section, read by position.
 */
public interface PostSummaryCollection {
  void close();

  int getCount();

  ExtendedContentValues getContentValues(int position);

  String getPostId(int position);

  DotsShared.PostSummary getPostSummary(int position);

  DotsShared.ApplicationDesign getAppDesign(int position);

  DotsShared.Section getSection(int position);

  boolean isPostRead(int position);

  boolean isFeaturable(int position);

  String getRenderHint(int position);

  String getPrimaryImageId(int position);

  String getTitle(int position);
}
