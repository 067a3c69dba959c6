/*
 * Specializes the post tile for social posts. The author's thumbnail becomes the tile image, the
 * author name a one-line username row, the section's network a "shared via" byline, and the social
 * abstract an italic body. onMeasure sizes an author bar at the top from the image, username and
 * byline rows, gives the body what remains of the inset area, then calls measuringFinished.
 * doLayout places the same rows in the same order, and onDraw paints a split drawable beneath the
 * author bar. Username, body and byline all take the title color.
 */
package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.util.Dimensions;
import com.google.apps.dots.android.dotslib.util.RelDate;
import com.google.apps.dots.android.dotslib.widget.DotsTextView;
import com.google.apps.dots.android.dotslib.widget.EllipsizingTextView;
import com.google.apps.dots.android.dotslib.widget.ExpandingTextView;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

public class SocialTileView extends PostTileView {

  /**
   * This is a raw pixel count used both for the split drawable's height and for the height
   * adjustments of the author bar.
   */
  private static final int SOCIAL_SPLIT_HEIGHT = 14;
  private String username;
  private TextView usernameView;

  public SocialTileView(Context context, String appId, String postId) {
    super(context, appId, postId);
  }

  @Override
  protected void setupTimeView() {
    timeView = new DotsTextView(getContext(), null, R.attr.tabloidTimeText, R.style.TabloidTimeText);
  }

  @Override
  protected void setupBodyView() {
    bodyView = new ExpandingTextView(getContext(), null, R.attr.tabloidBodyText,
        R.style.TabloidBodyText);
    // The body text is squeezed horizontally to 90% of its normal width.
    bodyView.setTextScaleX(0.9f);
  }

  public void setUsername(String username) {
    this.username = username;
  }

  @Override
  protected void updateTextViewDimming() {
    // The parent's colors are applied first; the body and byline colors are then overridden with
    // the title color.
    super.updateTextViewDimming();
    if (usernameView != null) {
      usernameView.setTextColor(getResources().getColor(getTitleColor()));
    }
    if (bodyView != null) {
      bodyView.setTextColor(getResources().getColor(getTitleColor()));
    }

    if (bylineView != null) {
      bylineView.setTextColor(getResources().getColor(getTitleColor()));
    }
  }

  @Override
  protected void updateViews() {
    super.updateViews();
    if (Strings.isNullOrEmpty(username)) {
      if (usernameView != null) {
        removeView(usernameView);
        usernameView = null;
      }
    } else {
      if (usernameView == null) {
        usernameView = new EllipsizingTextView(getContext(), null, R.attr.tabloidSocialUserText,
            R.style.TabloidSocialUserText);
        // A single line keeps the username row to a predictable height for the author-bar
        // measurement.
        usernameView.setMaxLines(1);
        addView(usernameView);
      }
      usernameView.setText(username);
    }
    if (bodyView != null) {
      // Italic is reapplied on every pass while keeping the body's existing typeface family.
      bodyView.setTypeface(bodyView.getTypeface(), Typeface.ITALIC);
    }
    // The parent already updated dimming before the username view existed, so it runs again to
    // color that view.
    updateTextViewDimming();
  }

  // Layout //////////////////////////////

  protected Dimensions getSizeForImage() {
    // The author image is square at 2.7 times the cell padding; with a padding of 20, that is
    // about 54 by 54.
    return new Dimensions(2.7f * cellPixelPadding, 2.7f * cellPixelPadding);
  }

  // Computes the author bar dimensions from the profile picture, nameplate,
  // byline and time (and padding between nameplate and pp).
  protected void measureAuthorBarSize(Dimensions contentSize) {
    // Total size of the bar, accounting for spacers.
    Dimensions barSizeRemaining = new Dimensions(contentSize.width, contentSize.height)
        .safeSubtract(2 * cellPixelPadding, cellPixelPadding);

    // Subtract the space taken up by the image and left padding.
    if (imageView != null) {
      Dimensions imageSize = getSizeForImage();

      imageView.measure(
          MeasureSpec.makeMeasureSpec(imageSize.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(imageSize.height, MeasureSpec.EXACTLY));
      // The remaining width loses the image plus half a padding; with a 54-pixel image and a
      // padding of 20, that is 64 pixels.
      barSizeRemaining =
          barSizeRemaining.safeSubtract(imageView.getMeasuredWidth() + (cellPixelPadding / 2), 0);
    }

    // Subtract from the height for the username.
    if (usernameView != null) {
      // Measure at most, as tall as the remaining height.
      usernameView.measure(
          MeasureSpec.makeMeasureSpec(barSizeRemaining.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(barSizeRemaining.height, MeasureSpec.AT_MOST));
      // The username's measured height comes off the remaining height before the byline row is
      // measured.
      barSizeRemaining =
          barSizeRemaining.safeSubtract(0, usernameView.getMeasuredHeight());
    }

    // measureByline measures the favicon, byline and time into what is left and returns the space
    // remaining after them.
    barSizeRemaining = measureByline(faviconView, bylineView, timeView, barSizeRemaining);

    // Take off for the split.
    barSizeRemaining.safeSubtract(0, SOCIAL_SPLIT_HEIGHT);

    // The bar height is the content height minus whatever height remains; for example, a content
    // height of 300 with 220 remaining gives a bar 80 high.
    authorBarDimensions = new Dimensions(contentSize).safeSubtract(0, barSizeRemaining.height);
  }

  private Dimensions authorBarDimensions;

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // 1. Measure author scratch.
    measureAuthorBarSize(tileSize);

    // 2. Measure the space left for the body.
    Dimensions postRemaining = new Dimensions(insetSize).safeSubtract(0,
        authorBarDimensions.height + getExtraTextPadding());

    // Measure the remaining bit of text below the meta info.
    if (bodyView != null) {
      bodyView.measure(
          MeasureSpec.makeMeasureSpec(postRemaining.width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(postRemaining.height, MeasureSpec.EXACTLY));
    }
    // This marks measuring as done, which lets the parent load the thumbnail at its measured size
    // once delayed views are shown.
    measuringFinished();
  }


  @Override
  protected void doLayout(int left, int top, int right, int bottom) {
    super.doLayout(left, top, right, bottom);

    // 1. Lay out the author information.
    Rect authorPosition = new Rect(insetRect);

    if (imageView != null) {
      int w = imageView.getMeasuredWidth();
      int h = imageView.getMeasuredHeight();
      imageView.layout(authorPosition.left + 6, authorPosition.top,
          authorPosition.left + w, authorPosition.top + h);
      // Content to the right starts after the image plus half a padding, matching the width
      // subtracted during measuring.
      authorPosition.left += (cellPixelPadding / 2) + w;
    }
    if (usernameView != null) {
      int w = usernameView.getMeasuredWidth();
      int h = usernameView.getMeasuredHeight();
      // Offset by a sixth of the height, to make it feel more like the other
      // elements of authorView.
      usernameView.layout(authorPosition.left, authorPosition.top - (h / 6),
          authorPosition.left + w, authorPosition.top + h - (h / 6));
      // Because the username was shifted up by a sixth of its height, the next row starts two
      // thirds of that height lower. For h = 30, the username spans top−5 to top+25 and the byline
      // starts at top+20.
      authorPosition.top += h - (h / 3);
    }

    authorPosition = layoutByline(faviconView, bylineView, timeView, authorPosition);

    // Only top and left are reset below; right and bottom carry over from the rectangle returned
    // by layoutByline.
    Rect postPosition = authorPosition;

    // Reposition the sections.
    postPosition.top = insetRect.top + authorBarDimensions.height + getExtraTextPadding();
    postPosition.left = insetRect.left;

    // Layout the remaining body text.
    if (canTextViewBeLaidOut(bodyView, postPosition)) {
      int h = bodyView.getMeasuredHeight();
      bodyView.layout(postPosition.left, postPosition.top, postPosition.right,
          postPosition.top + h);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int nudgeHeight = 0;
    if (usernameView != null) {
      // Give a little more space above the top.
      nudgeHeight = usernameView.getMeasuredHeight() / 6;
    }


    Dimensions authorBarDimensionsLocal = authorBarDimensions;

    if (imageView == null) {
      authorBarDimensionsLocal =
          authorBarDimensionsLocal.safeSubtract(0, nudgeHeight + SOCIAL_SPLIT_HEIGHT);
    } else if (imageView.getMeasuredHeight() + cellPixelPadding < authorBarDimensionsLocal.height
        - SOCIAL_SPLIT_HEIGHT) {
      // If the image isn't big enough to go all the way to the author scratch,
      // nudge the split up to where the author scratch starts its second line,
      // instead of its first.
      authorBarDimensionsLocal =
          authorBarDimensionsLocal.safeSubtract(0, nudgeHeight + SOCIAL_SPLIT_HEIGHT);
    }

    // The split drawable is fetched from resources on every draw.
    Drawable socialSplit = getResources().getDrawable(R.drawable.social_split);

    // The split is drawn from the bar's bottom edge downward, across the full tile width.
    int splitTop = tileRect.top + authorBarDimensionsLocal.height;
    socialSplit.setBounds(new Rect(tileRect.left, splitTop, tileRect.right, splitTop
        + SOCIAL_SPLIT_HEIGHT));

    socialSplit.draw(canvas);
  }

  private String getDataSourceDisplayName(DotsShared.DataSource dataSource) {
    // Returns null when there is no social data or the service is not one of the four handled
    // cases.
    if (dataSource.hasSocialData() && dataSource.getSocialData().hasSocialService()) {
      switch (dataSource.getSocialData().getSocialService()) {
        case TWITTER:
          return getResources().getString(R.string.twitter);
        case FACEBOOK:
          return getResources().getString(R.string.facebook);
        case PLUS:
          return getResources().getString(R.string.plus);
        case CUSTOM:
          return dataSource.getSocialData().getName();
        default:
          break;
      }
    }
    return null;
  }

  @Override
  protected void populateTileData(Context context, DotsShared.Section section,
      DotsShared.PostSummary summary, RelDate relDate) {
    super.populateTileData(context, section, summary, relDate);

    // Image.
    DotsShared.PostSummary.Author author = summary.getAuthor();

    // Thumbnail and favicon ids are set only when present, so an absent value leaves whatever id
    // was set before.
    if (author.hasThumbnail()) {
      setImageId(author.getThumbnail().getAttachmentId());
    }

    if (section.getShowFavicon() && summary.hasFavicon()) {
      setFaviconId(summary.getFavicon().getAttachmentId());
    }

    // Username.
    {
      String name = author.getName();
      if (!Strings.isNullOrEmpty(name)) {
        setUsername(name);
      }
    }

    // Byline.
    {
      String bylineNetwork = getDataSourceDisplayName(section.getDataSource());
      if (!Strings.isNullOrEmpty(bylineNetwork)) {
        Resources resources = getResources();
        // The byline is the localized "shared via" string, formatted with the network's display
        // name.
        setByline(
            resources.getString(R.string.byline_shared_via, bylineNetwork));
      }
    }

    // Time.
    if (summary.hasExternalCreated()) {
      // The time is shown relative to the RelDate passed in, and only when the post has an
      // external creation time.
      setTime(relDate.relativePastTimeString(summary.getExternalCreated()));
    }

    // Post text.
    setBody(summary.getSocialAbstract());
  }

}
