/*
 * Builds a list of audio clips for one section: it queries that section's posts that have audio,
 * attaches each post's cached result, and turns every audio value into its own row. The section id
 * drives the query, so setSectionId must be called before any rows exist. Rows with no cached
 * result are dropped. The remaining rows are expanded into audio entries, each with its own
 * primary key. Callers then move between list positions and AudioItem objects.
 */
package com.google.apps.dots.android.dotslib.service;

import android.content.Context;
import android.net.Uri;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.content.BaseContentQueryAdapter;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.SelectionBuilder;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.AudioItem;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.List;

public class AudioPlaylistAdapter extends BaseContentQueryAdapter {
  /**
   * Current section; a null or empty value leaves the adapter on a null query.
   */
  private String sectionId;
  public static final String AUDIO_ITEM_KEY = "_audioItem";
  public static final String POST_RESULT_KEY = "_postResult";
  public static final String PRIMARY_KEY = "_primary";
  protected static final String[] EQUALITY_FIELDS = { Columns.NUM_AUDIO_COLUMN.name };

  public AudioPlaylistAdapter(Context context) {
    super(context);
  }

  public void setSectionId(String sectionId) {
    // Only a real change rebuilds the query, so setting the same id again does not restart
    // loading.
    if (!Objects.equal(this.sectionId, sectionId)) {
      this.sectionId = sectionId;
      if (Strings.isNullOrEmpty(sectionId)) {
        setNullQuery();
      } else {
        initQuery();
      }
    }
  }

  /**
   * Selects post and app ids for posts in the section whose audio count is above zero, highest
   * sort value first, then starts automatic re-querying.
   */
  private void initQuery() {
    Uri uri = DatabaseConstants.Posts.getUriForSection(sectionId);
    String[] projection = new String[] { Columns.POST_ID_COLUMN.name, Columns.APP_ID_COLUMN.name };
    SelectionBuilder selection = new SelectionBuilder();
    selection.whereEquals(Columns.SECTION_ID_COLUMN, sectionId);
    selection.whereGreaterThan(Columns.NUM_AUDIO_COLUMN, "0");
    String sortOrder = Columns.SORT_COLUMN + " DESC";
    setQuery(
        new ContentQuery(uri, projection, selection.getSelection(), selection.getSelectionArgs(),
            sortOrder), PRIMARY_KEY, 3);
    startAutoQuery();
  }

  @Override
  protected void onLoadContentValues(ExtendedContentValues contentValues) {
    String postId = contentValues.getAsString(Columns.POST_ID_COLUMN.name);
    String appId = contentValues.getAsString(Columns.APP_ID_COLUMN.name);
    // A cache miss leaves POST_RESULT_KEY unset, so keepResult rejects that row.
    DotsShared.PostResult postResult = DotsDepend.postResultCache().get(postId, appId);
    if (postResult != null) {
      contentValues.put(POST_RESULT_KEY, postResult);
    }
  }

  @Override
  protected boolean keepResult(ExtendedContentValues result) {
    return result.containsKey(POST_RESULT_KEY);
  }

  @Override
  protected List<ExtendedContentValues> filterResults(List<ExtendedContentValues> inputResults) {
    List<ExtendedContentValues> audioItems = Lists.newArrayList();
    for (ExtendedContentValues values : inputResults) {
      DotsShared.PostResult postResult = (DotsShared.PostResult) values.get(POST_RESULT_KEY);
      DotsShared.Post post = postResult.getPost();
      for (DotsShared.Item item : post.getItemList()) {
        if (item.getType() == DotsShared.Item.Type.AUDIO) {
          for (DotsShared.Item.Value value : item.getValueList()) {
            if (value.hasAudio()) {
              DotsShared.Item.Value.Audio audio = value.getAudio();
              // Copies the post row so each audio row gets its own AUDIO_ITEM_KEY and PRIMARY_KEY.
              ExtendedContentValues valueToAdd = new ExtendedContentValues(values);
              valueToAdd.put(AUDIO_ITEM_KEY,
                  new AudioItem(audio.getOriginalUri(), post.getPostId(), post.getSectionId(),
                      post.getAppId()));
              // Unique row key built from the post identifiers and the audio value
              String id = post.getPostId() + post.getSectionId() + post.getAppId() + value.toString();
              valueToAdd.put(PRIMARY_KEY, id);
              audioItems.add(valueToAdd);
            }
          }
        }
      }
    }
    return audioItems;
  }

  public AudioItem getAudioItem(int position) {
    return (AudioItem) getContentValues(position).get(AUDIO_ITEM_KEY);
  }

  /**
   * Linear scan comparing with Objects.equal; returns the first match, or -1 when absent or
   * null-mismatched.
   */
  public int getPosition(AudioItem audioItem) {
    for (int i = 0; i < getCount(); i++) {
      if (Objects.equal(getAudioItem(i), audioItem)) {
        return i;
      }
    }
    return -1;
  }
}
