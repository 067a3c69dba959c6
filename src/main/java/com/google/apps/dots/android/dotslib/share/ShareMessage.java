/*
 * Turns share parameters into the texts a share action sends: a subject, an HTML body, a long and
 * a short plain-text body, and a URL. forParams picks the constructor from the params type. Each
 * constructor fills all five final fields from string resources, using the buildMessage overload
 * for its params class. Edition and post shares also get an HTML footer and a text footer that
 * name the source link and the sharing app.
 */
package com.google.apps.dots.android.dotslib.share;

import android.content.Context;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.share.ShareParams.ForAndroidApp;
import com.google.apps.dots.android.dotslib.share.ShareParams.ForEdition;
import com.google.apps.dots.android.dotslib.share.ShareParams.ForLink;
import com.google.apps.dots.android.dotslib.share.ShareParams.ForPost;
import com.google.apps.dots.android.dotslib.util.ResourceResolver;
import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;

public class ShareMessage {
  private final String url;
  private final String subject;
  private final String htmlMessage;
  private final String longMessage;
  private final String shortMessage;

  /**
   * App shares have no footers; both text bodies are the same share-app text filled with the short
   * URL, while getUrl gives the long URL.
   */
  public ShareMessage(Context context, ForAndroidApp params) {
    subject = context.getString(ResourceResolver.getAppName(context));
    htmlMessage = context.getString(ResourceResolver.getShareAppHtml(), params.shortUrl);
    longMessage = context.getString(ResourceResolver.getShareAppText(), params.shortUrl);
    shortMessage = longMessage;
    url = params.longUrl;
  }

  public ShareMessage(Context context, ForEdition params) {
    subject = params.editionName;
    htmlMessage = buildMessage(context, params, R.string.share_edition_format_html) +
        buildHtmlFooter(context, params.shortUrl);
    longMessage = buildMessage(context, params, R.string.share_edition_long_format_text)
        + buildFooter(context, params.shortUrl);
    shortMessage = buildMessage(context, params, R.string.share_edition_short_format_text);
    url = params.longUrl;
  }
  
  /**
   * A null or empty edition name switches every format to its no-edition-name variant and makes
   * the post title alone the subject; otherwise the subject combines edition name and title.
   */
  public ShareMessage(Context context, ForPost params) {
    if (Strings.isNullOrEmpty(params.editionName)) {
      subject = params.postTitle;
      htmlMessage =
          buildMessage(context, params, R.string.share_article_format_html_no_edition_name) +
          buildHtmlFooter(context, params.shortUrl);
      longMessage = buildMessage(context, params,
              R.string.share_article_long_format_text_no_edition_name) +
          buildFooter(context, params.shortUrl);
      shortMessage =
          buildMessage(context, params, R.string.share_article_short_format_text_no_edition_name);
    } else {
      subject = context.getString(R.string.share_article_subject_format, params.editionName,
              params.postTitle);
      htmlMessage = buildMessage(context, params, R.string.share_article_format_html) +
          buildHtmlFooter(context, params.shortUrl);
      longMessage = buildMessage(context, params, R.string.share_article_long_format_text) +
          buildFooter(context, params.shortUrl);
      shortMessage = buildMessage(context, params, R.string.share_article_short_format_text);
    }
    url = params.longUrl;
  }
  
  /**
   * Link shares put the link's own url in the HTML footer and add no footer to the text bodies, so
   * short and long are one string.
   */
  public ShareMessage(Context context, ForLink params) {
    subject = params.title;
    htmlMessage = buildMessage(context, params, R.string.share_link_title_html) +
        buildHtmlFooter(context, params.url);
    longMessage = buildMessage(context, params, R.string.share_link_title_text);
    shortMessage = longMessage;
    url = params.url;
  }

  public String getUrl() {
    return url;
  }

  public String getSubject() {
    return subject;
  }

  /**
   * The html message to send.
   */
  public String getHtml() {
    return htmlMessage;
  }

  /**
   * The short message for text.
   */
  public String getShort() {
    return shortMessage;
  }

  /**
   * The long message for text.
   */
  public String getLong() {
    return longMessage;
  }

  /**
   * Each buildMessage overload turns null into empty and adds a period when the text ends in a
   * letter or digit: Weekly Review becomes Weekly Review., while Why now? and the empty string
   * stay as they are.
   */
  private String buildMessage(Context context, ForEdition params, int format) {
    String editionDescription = Strings.nullToEmpty(params.editionDescription);
    // End punctuation for editionDescription
    if (editionDescription.length() > 0
        && CharMatcher.javaLetterOrDigit().matches(
            editionDescription.charAt(editionDescription.length() - 1))) {
      editionDescription += ".";
    }
    // Arguments are positional: the format receives the short URL first, then the edition name,
    // then the punctuated description.
    return context.getString(format, params.shortUrl, params.editionName, editionDescription);
  }

  private String buildMessage(Context context, ForPost params, int format) {
    // End punctuation for postTitle
    String postTitle = Strings.nullToEmpty(params.postTitle);
    if (postTitle.length() > 0
        && CharMatcher.javaLetterOrDigit().matches(postTitle.charAt(postTitle.length() - 1))) {
      postTitle += ".";
    }
    // Post formats receive the short URL, the punctuated title, the snippet and the edition name
    // in that order; the snippet and the name get no added period.
    return context.getString(format, params.shortUrl, postTitle,
            Strings.nullToEmpty(params.snippet),
            Strings.nullToEmpty(params.editionName));
  }

  private String buildMessage(Context context, ForLink params, int format) {
    String title = Strings.nullToEmpty(params.title);
    if (title.length() > 0
        && CharMatcher.javaLetterOrDigit().matches(title.charAt(title.length() - 1))) {
      title += ".";
    }
    return context.getString(format, params.url, title);
  }

  private String buildHtmlFooter(Context context, String originalUrl) {
    // Joins the source-link HTML with the shared-via HTML, which carries the share-app URL.
    return context.getString(R.string.share_source_html, originalUrl) +
        context.getString(ResourceResolver.getSharedViaAppHtml(),
        DotsDepend.urlResolver().getShareAppUrl());
  }

  private String buildFooter(Context context, String originalUrl) {
    // The text footer puts the shared-via line on its own line and carries no app URL.
    return context.getString(R.string.share_source_text, originalUrl) +
        "\n" + context.getString(ResourceResolver.getSharedViaAppText());
  }

  /**
   * Dispatch follows the type field, and the cast fixes the overload at compile time, so a
   * ForPost, which is also a ForEdition, reaches the post constructor because its type is POST.
   */
  public static ShareMessage forParams(Context context, ShareParams params) {
    switch (params.type) {
      case ANDROID_APP:
        return new ShareMessage(context, (ForAndroidApp) params);
      case EDITION:
        return new ShareMessage(context, (ForEdition) params);
      case POST:
        return new ShareMessage(context, (ForPost) params);
      case LINK:
        return new ShareMessage(context, (ForLink) params);
      default:
        throw new IllegalArgumentException("Unrecognized ShareDialogParams type " + params.type);
    }
  }
}
