/*
 * Holds an audio URI plus the post, section and app ids it belongs to, as an immutable value that
 * travels between components as a Parcelable. The parcel carries the four strings in a fixed
 * order, and CREATOR reads them back in that same order. Equality and hashing cover all four
 * fields. Only the URI must be non-null.
 */
package com.google.apps.dots.android.dotslib.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Parcelable metadata for an audio piece.
 */
public class AudioItem implements Parcelable {
  /**
   * The reads must stay in the order writeToParcel writes, or fields come back swapped.
   */
  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>
      () {
    @Override
    public AudioItem createFromParcel(Parcel source) {
      String audioUri = source.readString();
      String postId = source.readString();
      String sectionId = source.readString();
      String appId = source.readString();
      return new AudioItem(audioUri, postId, sectionId, appId);
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };

  public final String audioUri;

  /** The identifier for a post that contains the audio piece. */
  public final String postId;

  public final String sectionId;

  public final String appId;

  /**
   * Only audioUri is checked, and checkNotNull throws NullPointerException for it; the three ids
   * may be null.
   */
  public AudioItem(String audioUri, String postId, String sectionId,
      String appId) {
    Preconditions.checkNotNull(audioUri);
    this.audioUri = audioUri;
    this.postId = postId;
    this.sectionId = sectionId;
    this.appId = appId;
  }

  @Override
  public boolean equals(Object other) {
    // Objects.equal lets null ids compare equal to each other.
    return other instanceof AudioItem && Objects.equal(audioUri, ((AudioItem) other).audioUri)
        && Objects.equal(postId, ((AudioItem) other).postId)
        && Objects.equal(sectionId, ((AudioItem) other).sectionId)
        && Objects.equal(appId, ((AudioItem) other).appId);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(audioUri, postId, sectionId, appId);
  }

  @Override
  public String toString() {
    return "URI: " + audioUri + " postId: " + postId + " sectionId: " + sectionId + " appId: " +
        appId;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This order is the parcel layout that createFromParcel depends on.
    dest.writeString(audioUri);
    dest.writeString(postId);
    dest.writeString(sectionId);
    dest.writeString(appId);
  }
}
