/*
 * Describes what to share as a type tag plus a dialog title and URLs, with one subclass per share
 * kind; ShareMessage.forParams selects on that tag. Constructors are private, so instances come
 * only from the static factories, which load the dialog title from resources. Callers then fill in
 * the rest through chained setters. equals compares the base fields, and each subclass adds its
 * own fields, so two params are equal only when their type and every compared field match.
 */
package com.google.apps.dots.android.app.share;

import android.content.Context;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.http.UrlResolver;
import com.google.apps.dots.android.app.util.ResourceResolver;
import com.google.apps.dots.android.app.util.StringUtil;
import com.google.common.base.Objects;

/**
 * Holds values needed to generate strings for a share.
 */
public abstract class ShareParams {

  /**
   * Limit passed to StringUtil.ellipsis when a post snippet is set.
   */
  private static int MAX_ABSTRACT_SIZE = 150;
  /**
   * Read by ShareMessage.forParams to pick the matching constructor and cast.
   */
  public Type type;
  public String dialogTitle;
  public String shortUrl;
  public String longUrl;

  public enum Type {
    ANDROID_APP,
    EDITION,
    POST,
    LINK
  }

  public ShareParams(Type type, String dialogTitle) {
    this.type = type;
    this.dialogTitle = dialogTitle;
  }

  @Override
  public boolean equals(Object object) {
    // The type is compared too, so a ForEdition and a ForPost with identical shared fields are
    // never equal.
    return object instanceof ShareParams && equalTo((ShareParams) object);
  }

  private boolean equalTo(ShareParams that) {
    return that.type == type
        && Objects.equal(that.dialogTitle, dialogTitle)
        && Objects.equal(that.shortUrl, shortUrl)
        && Objects.equal(that.longUrl, longUrl);
  }

  public static class ForAndroidApp extends ShareParams {
    private ForAndroidApp(String title, String url) {
      super(ShareParams.Type.ANDROID_APP, title);
      // The app share has a single URL, used as both the short and the long URL.
      shortUrl = url;
      longUrl = url;
    }
  }

  public static class ForEdition extends ShareParams {
    public String editionName;
    public String editionDescription;

    private ForEdition(String title) {
      this(ShareParams.Type.EDITION, title);
    }

    /**
     * Lets ForPost reuse the edition fields while carrying its own POST type tag.
     */
    private ForEdition(ShareParams.Type type, String title) {
      super(type, title);
    }

    public ForEdition setShortUrl(String shortUrl) {
      this.shortUrl = shortUrl;
      return this;
    }

    public ForEdition setLongUrl(String longUrl) {
      this.longUrl = longUrl;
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

    @Override
    public boolean equals(Object object) {
      // Runs the base equality first, then compares edition name and description; through
      // Objects.equal, a null field equals only another null.
      return super.equals(object) && object instanceof ForEdition && equalTo((ForEdition) object);
    }

    private boolean equalTo(ForEdition that) {
      return Objects.equal(that.editionName, editionName) &&
          Objects.equal(that.editionDescription, editionDescription);
    }
  }

  public static class ForPost extends ForEdition {
    public String postTitle;
    public String snippet;

    private ForPost(String title) {
      super(ShareParams.Type.POST, title);
    }

    /**
     * These overrides only narrow the return type, so a chain like
     * forPost(context).setShortUrl(u).setPostTitle(t) keeps a ForPost and can reach the post-only
     * setters.
     */
    @Override
    public ForPost setShortUrl(String shortUrl) {
      super.setShortUrl(shortUrl);
      return this;
    }

    @Override
    public ForPost setLongUrl(String longUrl) {
      super.setLongUrl(longUrl);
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
      // The snippet is stored after passing through ellipsis with the MAX_ABSTRACT_SIZE limit, so
      // equality compares that stored form.
      this.snippet = StringUtil.ellipsis(snippet, MAX_ABSTRACT_SIZE);
      return this;
    }

    @Override
    public boolean equals(Object object) {
      // super.equals here is ForEdition.equals, so post equality also requires matching base and
      // edition fields.
      return super.equals(object) && object instanceof ForPost && equalTo((ForPost) object);
    }

    private boolean equalTo(ForPost that) {
      return Objects.equal(that.postTitle, postTitle) && Objects.equal(that.snippet, snippet);
    }
  }

  public static class ForLink extends ShareParams {
    public String url;
    public String title;

    private ForLink(String title) {
      super(ShareParams.Type.LINK, title);
    }

    public ForLink setUrl(String url) {
      this.url = url;
      return this;
    }

    public ForLink setTitle(String title) {
      this.title = title;
      return this;
    }

    @Override
    public boolean equals(Object object) {
      return super.equals(object) && object instanceof ForLink && equalTo((ForLink) object);
    }

    private boolean equalTo(ForLink that) {
      // Only url is compared beyond the base fields, so two links that differ only in title are
      // equal.
      return Objects.equal(that.url, url);
    }
  }

  public static ForAndroidApp forAndroidApp(Context context) {
    String title = context.getString(ResourceResolver.getShareAppDialogTitle(context));
    // The URL comes from UrlResolver's share-app URL, the same one ShareMessage puts in its HTML
    // footers.
    String url = DotsDepend.getInstance(UrlResolver.class).getShareAppUrl();
    return new ForAndroidApp(title, url);
  }

  public static ForEdition forEdition(Context context) {
    String title = context.getString(R.string.share_edition_dialog_title);
    return new ForEdition(title);
  }

  public static ForPost forPost(Context context) {
    String title = context.getString(R.string.share_article_dialog_title);
    return new ForPost(title);
  }

  /**
   * Links reuse the article dialog title resource.
   */
  public static ForLink forLink(Context context) {
    String title = context.getString(R.string.share_article_dialog_title);
    return new ForLink(title);
  }
}
