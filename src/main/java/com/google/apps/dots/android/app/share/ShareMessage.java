/*
 * Turns a ShareParams into the subject, the URL and three message variants (HTML, long text, short
 * text) for a share. All strings are built once in the constructor and stored in final fields that
 * the getters return unchanged. forParams switches on the params' type tag and casts to the
 * matching subclass, so the tag must agree with the object's class. Each constructor fills the
 * strings from format resources through an overloaded buildMessage, then appends an HTML or text
 * footer that adds the source URL and a "shared via" line.
 */
package com.google.apps.dots.android.app.share;

import android.content.Context;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.http.UrlResolver;
import com.google.apps.dots.android.app.share.ShareParams.ForAndroidApp;
import com.google.apps.dots.android.app.share.ShareParams.ForEdition;
import com.google.apps.dots.android.app.share.ShareParams.ForLink;
import com.google.apps.dots.android.app.share.ShareParams.ForPost;
import com.google.apps.dots.android.app.util.ResourceResolver;
import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;

/**
 * Used to hold all of the message details for a share. One advantage of using this class is that
 * it will construct the messages once and then return the same string.
 */
public class ShareMessage {

  private final String subject;
  private final String url;
  private final String htmlMessage;
  private final String shortMessage;
  private final String longMessage;

  public ShareMessage(Context context, ForAndroidApp dialogParams) {
    // The app share uses no buildMessage: the subject is the app name, both message bodies embed
    // the short URL, and the short message is the same string as the long one.
    subject = context.getString(ResourceResolver.getAppName(context));
    htmlMessage = context.getString(ResourceResolver.getShareAppHtml(context), dialogParams.shortUrl);
    longMessage = context.getString(ResourceResolver.getShareAppText(context), dialogParams.shortUrl);
    shortMessage = longMessage;
    url = dialogParams.longUrl;
  }

  public ShareMessage(Context context, ForEdition dialogParams) {
    subject = dialogParams.editionName;
    // The HTML and long text variants get a footer with the short URL; the short text variant has
    // none.
    htmlMessage = buildMessage(context, dialogParams, R.string
        .share_edition_format_html) + buildHtmlFooter(context, dialogParams.shortUrl);
    longMessage = buildMessage(context, dialogParams, R.string
        .share_edition_long_format_text) + buildFooter(context, dialogParams.shortUrl);
    shortMessage = buildMessage(context, dialogParams, R.string.share_edition_short_format_text);
    url = dialogParams.longUrl;
  }

  public ShareMessage(Context context, ForPost dialogParams) {
    // A null or empty edition name switches to the "_no_edition_name" resources and uses the post
    // title alone as the subject.
    if (Strings.isNullOrEmpty(dialogParams.editionName)) {
      subject = dialogParams.postTitle;
      // dialogParams is a ForPost, which also extends ForEdition; the ForPost overload of
      // buildMessage is chosen because it is the more specific match.
      htmlMessage = buildMessage(context, dialogParams, R.string
          .share_article_format_html_no_edition_name) + buildHtmlFooter(context, dialogParams
          .shortUrl);
      longMessage = buildMessage(context, dialogParams, R.string
          .share_article_long_format_text_no_edition_name) + buildFooter(context, dialogParams
          .shortUrl);
      shortMessage = buildMessage(context, dialogParams, R.string
          .share_article_short_format_text_no_edition_name);
    } else {
      subject = context.getString(R.string.share_article_subject_format, dialogParams.editionName,
          dialogParams.postTitle);
      htmlMessage = buildMessage(context, dialogParams, R.string
          .share_article_format_html) + buildHtmlFooter(context, dialogParams.shortUrl);
      longMessage = buildMessage(context, dialogParams, R.string
          .share_article_long_format_text) + buildFooter(context, dialogParams.shortUrl);
      shortMessage = buildMessage(context, dialogParams, R.string.share_article_short_format_text);
    }
    url = dialogParams.longUrl;
  }

  public ShareMessage(Context context, ForLink dialogParams) {
    subject = dialogParams.title;
    // The HTML footer gets the link's own url, since ForLink sets no short URL; the text message
    // has no footer, and the short message reuses the long one.
    htmlMessage = buildMessage(context, dialogParams, R.string.share_link_title_html) +
        buildHtmlFooter(context, dialogParams.url);
    longMessage = buildMessage(context, dialogParams, R.string.share_link_title_text);
    shortMessage = longMessage;
    url = dialogParams.url;
  }

  public String getUrl() {
    return url;
  }

  public String getSubject() {
    return subject;
  }

  public String getHtml() {
    return htmlMessage;
  }

  public String getShort() {
    return shortMessage;
  }

  public String getLong() {
    return longMessage;
  }

  private String buildMessage(Context context, ForEdition params, int resId) {
    String editionDescription = Strings.nullToEmpty(params.editionDescription);
    // If a description was provided, add punctuation if none exists.
    if (editionDescription.length() > 0 && CharMatcher.JAVA_LETTER_OR_DIGIT
        .matches(editionDescription.charAt(editionDescription.length() - 1))) {
      editionDescription = editionDescription + ".";
    }
    // Format arguments are positional (short URL, edition name, description), so the edition
    // resources must use that order.
    return context.getString(resId, params.shortUrl, params.editionName, editionDescription);
  }

  private String buildMessage(Context context, ForPost params, int resId) {
    String postTitle = Strings.nullToEmpty(params.postTitle);
    // If a title was provided, add punctuation if none exists.
    if (postTitle.length() > 0 && CharMatcher.JAVA_LETTER_OR_DIGIT
        .matches(postTitle.charAt(postTitle.length() - 1))) {
      postTitle = postTitle + ".";
    }
    // Post resources receive the short URL, the punctuated title, the snippet and the edition
    // name, in that order; a null snippet or edition name becomes an empty string.
    return context.getString(resId, params.shortUrl, postTitle, Strings.nullToEmpty(params
            .snippet), Strings.nullToEmpty(params.editionName));
  }

  private String buildMessage(Context context, ForLink params, int resId) {
    String title = Strings.nullToEmpty(params.title);
    // If a title was provided, add punctuation if none exists.
    if (title.length() > 0 && CharMatcher.JAVA_LETTER_OR_DIGIT
        .matches(title.charAt(title.length() - 1))) {
      title = title + ".";
    }
    // Link resources receive the url first and the punctuated title second.
    return context.getString(resId, params.url, title);
  }

  // Provides the short url footer for shares.
  private String buildHtmlFooter(Context context, String url) {
    String footer = context.getString(R.string.share_source_html, url);
    // Besides the source link, the HTML footer passes the app's share URL from UrlResolver into
    // the "shared via" string.
    footer += context.getString(ResourceResolver.getSharedViaAppHtml(context),
        DotsDepend.getInstance(UrlResolver.class).getShareAppUrl());
    return footer;
  }

  // Provides the short url footer for shares.
  private String buildFooter(Context context, String url) {
    String footer = context.getString(R.string.share_source_text, url);
    // The text footer's "shared via" line takes no URL argument and sits on its own line after the
    // source line.
    footer += "\n" + context.getString(ResourceResolver.getSharedViaAppText(context));
    return footer;
  }

  public static ShareMessage forParams(Context context, ShareParams params) {
    switch (params.type) {
      case ANDROID_APP : return new ShareMessage(context, (ForAndroidApp) params);
      case EDITION : return new ShareMessage(context, (ForEdition) params);
      case POST : return new ShareMessage(context, (ForPost) params);
      case LINK: return new ShareMessage(context, (ForLink) params);
      // Reached only for a Type constant that has no case here.
      default: throw new IllegalArgumentException("Unrecognized ShareDialogParams type " +
          params.type);
    }
  }
}
