/*
 * Fills a list item view with one post summary: title, optional subtitle, author and relative
 * date, edition name and a thumbnail. A Builder fixes the display flags and either wraps a given
 * view or inflates R.layout.list_item, and the resulting object stays tied to that one view. The
 * PostSummary overload works out the subtitle fallback, author name, image id and whether to hide
 * the time, then passes plain values to the String overload, which does all of the view work.
 * Child views are looked up once and cached as a Holder in the view's tag, so binding a reused
 * view skips the lookups.
 */
package com.google.apps.dots.android.dotslib.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.PostUtil;
import com.google.apps.dots.android.dotslib.util.WidgetUtil;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.apps.dots.android.dotslib.widget.DotsFont;
import com.google.apps.dots.android.dotslib.widget.DotsImageView;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

/**
 * Binds post summaries to a list item view.
 */
public class PostSummaryView {
  private final View view;
  private final boolean showDateAndAuthor;
  private final boolean showEditionName;
  private final boolean replaceAuthorWithEdition;

  private PostSummaryView(View view, boolean showDateAndAuthor, boolean showEditionName,
      boolean replaceAuthorWithEdition) {
    Preconditions.checkNotNull(view);
    this.view = view;
    this.showDateAndAuthor = showDateAndAuthor;
    // Replacing the author with the edition already puts the edition's name in the author slot, so
    // the separate edition-name row is switched off to avoid showing the name twice.
    this.showEditionName = showEditionName && !replaceAuthorWithEdition;
    this.replaceAuthorWithEdition = replaceAuthorWithEdition;
  }

  public void bindPostSummaryToView(DotsShared.PostSummary postSummary) {
    // A null image id later makes setThumbnailImage hide the whole thumbnail frame.
    String primaryImageId =
        postSummary.hasPrimaryImage() ? postSummary.getPrimaryImage().getAttachmentId() : null;
    String authorName = postSummary.getAuthor() == null ? null : postSummary.getAuthor().getName();
    String subtitle = postSummary.getSubtitle();
    // The subtitle falls back in order: subtitle, then abstract, then social abstract. The first
    // non-empty one wins; otherwise the social abstract is used as it is, even if empty.
    if (Strings.isNullOrEmpty(subtitle)) {
      subtitle = postSummary.getAbstract();
      if (Strings.isNullOrEmpty(subtitle)) {
        subtitle = postSummary.getSocialAbstract();
      }
    }

    DotsShared.Section section =
        PostUtil.getSectionForPost(postSummary.getAppId(), postSummary.getSectionId(),
            postSummary.getPostId());
    // -1 marks "no date". When the post's section asks to hide the publish time in summaries, the
    // externalCreated >= 0 check in the String overload then hides the date view.
    long externalCreated =
        section != null && section.hasHideTimePublishedInSummary()
            && section.getHideTimePublishedInSummary() ? -1 : postSummary.getExternalCreated();

    bindPostSummaryToView(postSummary.getPostId(), postSummary.getTitle(), subtitle,
        primaryImageId, authorName, externalCreated, postSummary.getAppId());
  }

  /**
   * Takes plain values so that callers without a PostSummary can also bind. A negative
   * externalCreated hides the date, a null subtitle hides the subtitle row, and appId and postId
   * are used only to look up the edition.
   */
  public void bindPostSummaryToView(String postId, String title, String subtitle,
      String primaryImageId, String authorName, long externalCreated, String appId) {
    Holder holder = getHolder();

    setThumbnailImage(holder, primaryImageId);

    // Outside the magazines build the subtitle is always dropped, so its row is hidden below, and
    // the title gets the CurrentsGotoTitleText style.
    if (!DotsDepend.isMagazines()) {
      subtitle = null;
      DotsFont.applyTo(holder.title, null, 0, R.style.CurrentsGotoTitleText);
    }

    WidgetUtil.fastSetText(holder.title, Strings.nullToEmpty(title));

    // Set no highlighted color.
    WidgetUtil.fastSetBackgroundColor(holder.title, 0);
    holder.title.setMaxLines(2);

    authorName = Strings.nullToEmpty(authorName);

    // When the app lookup returns null, the post's own author name is kept.
    if (replaceAuthorWithEdition) {
      DotsShared.Application application = PostUtil.getAppForPost(appId, postId);
      if (application != null) {
        authorName = application.getName();
      }
    }

    // The whole author/date frame follows showDateAndAuthor. The checks below still hide the
    // author and date views one by one when their value is missing.
    holder.authorDateFrame.setVisibility(showDateAndAuthor ? View.VISIBLE : View.GONE);
    // An empty author name hides only the author view and leaves the date alone.
    if (showDateAndAuthor && !Strings.isNullOrEmpty(authorName)) {
      // Add extra space to the author name to separate author and date.
      authorName = authorName + " ";
      WidgetUtil.fastSetText(holder.author, authorName);
      holder.author.setVisibility(View.VISIBLE);
    } else {
      holder.author.setVisibility(View.GONE);
    }

    // The date needs both a non-negative timestamp and showDateAndAuthor; otherwise it is hidden.
    if (externalCreated >= 0 && showDateAndAuthor) {
      WidgetUtil.fastSetText(holder.relDate,
          DotsDepend.relDate().relativePastTimeString(externalCreated));
      holder.relDate.setTextColor(getContext().getResources().getColor(R.color.gray_text));
      holder.relDate.setVisibility(showDateAndAuthor ? View.VISIBLE : View.GONE);
    } else {
      holder.relDate.setVisibility(View.GONE);
    }

    // subtitle is null only when the non-magazines branch cleared it or the caller passed null. An
    // empty string still shows an empty row.
    if (subtitle != null) {
      WidgetUtil.fastSetText(holder.subtitle, Strings.nullToEmpty(subtitle));
      // Set no highlighted color.
      WidgetUtil.fastSetBackgroundColor(holder.subtitle, 0);
      holder.subtitle.setMaxLines(2);
    } else {
      holder.subtitle.setVisibility(View.GONE);
    }

    if (showEditionName) {
      DotsShared.Application application = PostUtil.getAppForPost(appId, postId);
      // If the app cannot be found, the edition row is hidden rather than left showing a stale
      // name.
      if (application != null) {
        String editionName = application.getName();
        WidgetUtil.fastSetText(holder.editionName, Strings.nullToEmpty(editionName));
        holder.editionName.setVisibility(View.VISIBLE);
      } else {
        holder.editionName.setVisibility(View.GONE);
      }
    }
  }

  public View getView() {
    return view;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  protected Context getContext() {
    return view.getContext();
  }

  /**
   * Shows the frame only for a non-empty image id, and requests the attachment as a square of
   * list_icon_size pixels.
   */
  private void setThumbnailImage(Holder holder, String primaryImageId) {
    CacheableAttachmentView thumbnail = holder.thumbnail;
    View thumbnailFrame = holder.thumbnailFrame;
    if (Strings.isNullOrEmpty(primaryImageId)) {
      thumbnailFrame.setVisibility(View.GONE);
    } else {
      thumbnailFrame.setVisibility(View.VISIBLE);
      int listIconSize = getContext().getResources().getDimensionPixelSize(R.dimen.list_icon_size);
      thumbnail.setAttachmentIdPx(primaryImageId, listIconSize, listIconSize, true);
    }
  }

  /**
   * All three flags default to false. Each build call makes a new PostSummaryView with the flags
   * as they are at that moment.
   */
  public static class Builder {
    private boolean showDateAndAuthor = false;
    // Whether to show the edition name.
    private boolean showEditionName = false;
    // Instead of displaying the post author, show the edition that the post
    // belongs to.
    private boolean replaceAuthorWithEdition = false;

    public Builder setShowDateAndAuthor(boolean shouldShow) {
      this.showDateAndAuthor = shouldShow;
      return this;
    }

    public Builder setShowEditionName(boolean showEditionName) {
      this.showEditionName = showEditionName;
      return this;
    }

    public Builder setReplaceAuthorWithEdition(boolean replaceAuthorWithEdition) {
      this.replaceAuthorWithEdition = replaceAuthorWithEdition;
      return this;
    }

    public PostSummaryView build(View view) {
      return new PostSummaryView(view, showDateAndAuthor, showEditionName,
              replaceAuthorWithEdition);
    }

    public PostSummaryView build(Context context, ViewGroup root) {
      // With attachToRoot false, root only supplies layout params, and the caller is left to add
      // the returned view to a parent.
      return build(
              LayoutInflater.from(context).inflate(R.layout.list_item, root, false));
    }
  }

  /**
   * The first call on a view finds every child and stores them as the view's tag; later calls,
   * such as for a recycled list row, reuse that tag. The tag must be null or a Holder, or the cast
   * fails.
   */
  public Holder getHolder() {
    Holder tag;
    if (view.getTag() != null) {
      tag = (Holder) view.getTag();
    } else {
      tag = new Holder();
      tag.title = (TextView) view.findViewById(R.id.title);
      tag.author = (TextView) view.findViewById(R.id.author);
      tag.relDate = (TextView) view.findViewById(R.id.relDate);
      tag.authorDateFrame = (RelativeLayout) view.findViewById(R.id.authorAndTime);
      tag.subtitle = (TextView) view.findViewById(R.id.subtitle);
      tag.editionName = (TextView) view.findViewById(R.id.editionName);
      tag.thumbnail = (CacheableAttachmentView) view.findViewById(R.id.thumbnail);
      // Fade-in is configured once, when the holder is first created for this view.
      tag.thumbnail.setFadeIn(DotsImageView.FadeInType.IF_SLOW_LOAD);
      tag.thumbnailFrame = view.findViewById(R.id.thumbnail_frame);
      view.setTag(tag);
    }
    return tag;
  }

  private static class Holder {
    public TextView title;
    public TextView author;
    public TextView relDate;
    public RelativeLayout authorDateFrame;
    public TextView subtitle;
    public TextView editionName;
    public CacheableAttachmentView thumbnail;
    public View thumbnailFrame;
  }

}
