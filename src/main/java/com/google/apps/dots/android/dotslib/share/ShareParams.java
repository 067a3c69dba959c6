/*
 * Holds what a share dialog needs: a title, a short and a long URL, a type tag, and per-kind
 * fields in four subclasses. Instances come only from the static factories, because every subclass
 * constructor is private. Callers then fill in the rest through chaining setters. Equality runs up
 * the chain: each subclass requires its parent's equals to hold and then compares its own fields,
 * and the type tag keeps an edition from matching a post.
 */
package com.google.apps.dots.android.dotslib.share;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.ResourceResolver;
import com.google.apps.dots.android.dotslib.util.StringUtil;
import com.google.common.base.Objects;

/** Parameters for a share dialog. */
public abstract class ShareParams {
  public static enum Type {ANDROID_APP, EDITION, POST, LINK}
  /**
   * Character limit passed to StringUtil.ellipsis for post snippets.
   */
  private static final int MAX_ABSTRACT_SIZE = 150;
  public String dialogTitle;
  public String shortUrl;
  public String longUrl;
  /**
   * Set by each constructor to match the subclass; ShareMessage.forParams switches on it to choose
   * the cast.
   */
  public Type type;

  public ShareParams(Type type, String dialogTitle) {
    this.type = type;
    this.dialogTitle = dialogTitle;
  }

  // Equality

  @Override
  public boolean equals(Object o) {
    return o instanceof ShareParams && equalTo((ShareParams) o);
  }

  /**
   * Private, so the subclass equalTo methods do not override it; each class's equals calls its own
   * version.
   */
  private boolean equalTo(ShareParams other) {
    return other.type == type
        && Objects.equal(other.dialogTitle, dialogTitle)
        && Objects.equal(other.shortUrl, shortUrl)
        && Objects.equal(other.longUrl, longUrl);
  }

  // Type-specific Declarations

  /** Type-specific parameters for an android app share. */
  public static class ForAndroidApp extends ShareParams {
    /**
     * App shares have a single URL, stored as both the short and the long one.
     */
    private ForAndroidApp(String dialogTitle, String url) {
      super(Type.ANDROID_APP, dialogTitle);
      shortUrl = url;
      longUrl = url;
    }
  }

  /** Type-specific parameters for an edition share. */
  public static class ForEdition extends ShareParams {
    public String editionName;
    public String editionDescription;

    private ForEdition(String dialogTitle) {
      this(Type.EDITION, dialogTitle);
    }

    /**
     * Lets ForPost reuse this class under its own POST tag.
     */
    private ForEdition(Type type, String dialogTitle) {
      super(type, dialogTitle);
    }

    public ForEdition setShortUrl(String url) {
      this.shortUrl = url;
      return this;
    }

    public ForEdition setLongUrl(String url) {
      this.longUrl = url;
      return this;
    }

    public ForEdition setEditionName(String editionName) {
      this.editionName = editionName;
      return this;
    }

    public ForEdition setEditionDescription(String editionDescription) {
      this.editionDescription = editionDescription;
      return this;
    }

    // Equality

    @Override
    public boolean equals(Object o) {
      // super.equals checks type first, so a ForEdition never equals a ForPost even when their
      // shared fields match.
      return super.equals(o) && o instanceof ForEdition && equalTo((ForEdition) o);
    }

    private boolean equalTo(ForEdition other) {
      return Objects.equal(other.editionName, editionName)
          && Objects.equal(other.editionDescription,editionDescription);
    }
  }

  /** Type-specific parameters for a post share. */
  public static class ForPost extends ForEdition {
    public String postTitle;
    public String snippet;

    private ForPost(String dialogTitle) {
      super(Type.POST, dialogTitle);
    }

    /**
     * These overrides only narrow the return type to ForPost, so a setter chain still offers the
     * post-only setters.
     */
    @Override
    public ForPost setShortUrl(String url) {
      super.setShortUrl(url);
      return this;
    }

    @Override
    public ForPost setLongUrl(String url) {
      super.setLongUrl(url);
      return this;
    }

    @Override
    public ForPost setEditionName(String editionName) {
      super.setEditionName(editionName);
      return this;
    }

    @Override
    public ForPost setEditionDescription(String editionDescription) {
      super.setEditionDescription(editionDescription);
      return this;
    }

    public ForPost setPostTitle(String postTitle) {
      this.postTitle = postTitle;
      return this;
    }

    public ForPost setSnippet(String snippet) {
      // Stores the snippet after StringUtil.ellipsis with the 150 limit, so readers and equality
      // both see the shortened form.
      this.snippet = StringUtil.ellipsis(snippet, MAX_ABSTRACT_SIZE);
      return this;
    }

    // Equality

    @Override
    public boolean equals(Object o) {
      // Through ForEdition.equals this compares the base fields, then edition name and
      // description, then title and snippet.
      return super.equals(o) && o instanceof ForPost && equalTo((ForPost) o);
    }

    private boolean equalTo(ForPost other) {
      return Objects.equal(other.postTitle, postTitle)
          && Objects.equal(other.snippet, snippet);
    }
  }

  /** Type-specific parameters for a link share. */
  public static class ForLink extends ShareParams {
    /**
     * The link URL lives here, apart from shortUrl and longUrl; ShareMessage reads this field for
     * both the footer and getUrl.
     */
    public String url;
    public String title;

    private ForLink(String dialogTitle) {
      super(Type.LINK, dialogTitle);
    }

    public ForLink setUrl(String url) {
      this.url = url;
      return this;
    }

    public ForLink setTitle(String title) {
      this.title = title;
      return this;
    }

    // Equality

    @Override
    public boolean equals(Object o) {
      return super.equals(o) && o instanceof ForLink && equalTo((ForLink) o);
    }

    /**
     * Only url is compared here, so links that differ only in title are equal.
     */
    private boolean equalTo(ForLink other) {
      return Objects.equal(other.url, url);
    }
  }

  // Type Construction Methods

  public static ForAndroidApp forAndroidApp(Context context) {
    return new ForAndroidApp(context.getString(ResourceResolver.getShareAppDialogTitle()),
        DotsDepend.urlResolver().getShareAppUrl());
  }

  public static ForEdition forEdition(Context context) {
    return new ForEdition(context.getString(R.string.share_edition_dialog_title));
  }

  public static ForPost forPost(Context context) {
    return new ForPost(context.getString(R.string.share_article_dialog_title));
  }

  /**
   * Link shares use the same dialog title resource as article shares.
   */
  public static ForLink forLink(Context context) {
    return new ForLink(context.getString(R.string.share_article_dialog_title));
  }
}
