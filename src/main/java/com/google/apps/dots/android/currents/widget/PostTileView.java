/*
 * Builds and maintains a post tile. Callers set the title, image, favicon, byline, time, body,
 * hotness, recommended and audio-count values, then updateViews creates, refreshes or removes one
 * child view per value and reapplies text colors. Read state drives dimming:
 * setExtendedContentValues seeds it from the IS_READ column and builds a ContentObserver. Once a
 * summary is populated and loadImagesEvenIfDetached is true, that observer watches the post's URI,
 * re-queries it on the database-read queue and posts any change back through dimAsyncHelper. The
 * main image loads only after both measuringFinished and showDelayedViews have run, in either
 * order.
 */
package com.google.apps.dots.android.currents.widget;

import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.currentsdev.R;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.content.ContentQuery;
import com.google.apps.dots.android.dotslib.content.ExtendedContentValues;
import com.google.apps.dots.android.dotslib.provider.DatabaseConstants;
import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.RelDate;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCacheManager;
import com.google.apps.dots.android.dotslib.widget.CacheableAttachmentView;
import com.google.apps.dots.android.dotslib.widget.DotsImageView;
import com.google.apps.dots.android.dotslib.widget.DotsTextView;
import com.google.apps.dots.android.dotslib.widget.ExpandingTextView;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

public class PostTileView extends TileViewBase {

  /**
   * appId and postId are used here only to build the audio action in updateViews.
   */
  protected final String appId;
  protected final String postId;

  protected String title;
  protected DotsTextView titleView;
  protected String imageId;
  protected CacheableAttachmentView imageView;
  protected View bgColorImageView;
  protected String faviconId;
  protected CacheableAttachmentView faviconView;
  protected String byline;
  protected TextView bylineView;
  protected String time;
  protected TextView timeView;
  protected String body;
  protected ExpandingTextView bodyView;
  protected boolean hotness;
  protected boolean recommended;
  protected ImageView hotnessView;
  protected ImageView recommendedView;
  /**
   * Any count above zero adds an audio action; zero or a negative count adds none.
   */
  private int audioCount = 0;

  private static final Logd LOGD = Logd.get(PostTileView.class);

  public PostTileView(Context context, String appId, String postId) {
    super(context);
    this.postId = postId;
    this.appId = appId;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setImageId(String imageId) {
    this.imageId = imageId;
  }

  public void setFaviconId(String faviconId) {
    this.faviconId = faviconId;
  }

  public void setByline(String byline) {
    this.byline = byline;
  }

  public void setTime(String time) {
    this.time = time;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public void setHotness(boolean hotness) {
    this.hotness = hotness;
  }

  public void setRecommended(boolean recommended) {
    this.recommended = recommended;
  }

  public void setAudioCount(int audioCount) {
    this.audioCount = audioCount;
  }

  /**
   * The same object passed in is updated in place by the observer, so whoever holds it sees the
   * new read flag.
   */
  private ExtendedContentValues values;

  protected void setExtendedContentValues(ExtendedContentValues values) {
    this.values = values;
    if (values != null) {
      // A non-null values must carry the IS_READ column, because the Integer is unboxed; any value
      // above 0 counts as read.
      setDimmed(values.getAsInteger(Columns.IS_READ_COLUMN.name) > 0);
    }
    // The observer is built only once per tile, even when values is null; later calls only refresh
    // values and dimming.
    if (dimObserver == null) {
      dimObserver = new ContentObserver(dimAsyncHelper.handler) {
        @Override
        public void onChange(boolean selfChange) {
          LOGD.i("dimmObserver changed");
          // The state is captured at notification time so the background query can tell whether
          // anything actually changed.
          final boolean oldDimmed = isDimmed;
          new QueueTask(DotsAsyncTask.Queue.DATABASE_READ) {

            @Override
            protected void doInBackground() {
              // Starting from the old state means an empty cursor leaves the tile's dimming as it
              // was.
              boolean newDimmed = oldDimmed;
              // summary is non-null here, because setDimWatcher registers the observer only after
              // populateTileData has stored it.
              Uri uri = DatabaseConstants.Posts.getUriForPost(summary.getPostId());
              String[] projection = new String[] {Columns.IS_READ_COLUMN.name};
              ContentQuery contentQuery = new ContentQuery(uri, projection, null, null, null);
              Cursor cursor = contentQuery.query(getContext().getContentResolver());
              try {
                int idx = cursor.getColumnIndex(Columns.IS_READ_COLUMN.name);
                // The last row decides the read state.
                while (cursor.moveToNext()) {
                  if (1 == cursor.getInt(idx)) {
                    newDimmed = true;
                  } else {
                    newDimmed = false;
                  }
                }
              } finally {
                cursor.close();
              }
              // Posting only on a real change keeps notifications about other columns of the post
              // from re-running setDimmed.
              if (newDimmed != oldDimmed) {
                final boolean finalDimmed = newDimmed;
                // The update is handed to dimAsyncHelper's handler rather than applied on the
                // background queue.
                dimAsyncHelper.post(new Runnable() {

                  @Override
                  public void run() {
                    // values can be null when the tile was given none; the visual dimming still
                    // updates.
                    if (values != null) {
                      values.put(Columns.IS_READ_COLUMN.name, finalDimmed ? 1 : 0);
                    }
                    setDimmed(finalDimmed);
                  }
                });
              }
            }

          }.execute(dimAsyncHelper);
        }
      };

      // This registers at once if a summary exists and detached loading is on; otherwise
      // populateTileData or setLoadImagesEvenIfDetached registers it later.
      setDimWatcher();
    }
  }


  private ContentObserver dimObserver;
  /**
   * Tracks registration so the observer is never registered twice or unregistered when it was
   * never registered.
   */
  private boolean isDimWatched;
  private final AsyncHelper dimAsyncHelper = new AsyncHelper();


  @Override
  protected void onDimmedChanged() {
    // Dimming affects both image color filters and text colors, so both are refreshed here.
    super.onDimmedChanged();
    updateImageViewFilters();
    updateTextViewDimming();
  }

  private void setDimWatcher() {
    if (!isDimWatched && dimObserver != null && summary != null && loadImagesEvenIfDetached) {
      LOGD.i("Dimm Watcher Set! " + summary.getTitle());
      getContext().getContentResolver().registerContentObserver(
          DatabaseConstants.Posts.getUriForPost(summary.getPostId()), false, dimObserver);
      isDimWatched = true;
    }
  }

  private void removeDimWatcher() {
    if (dimObserver != null && isDimWatched) {
      LOGD.i("Dimm Watcher removed! %s", summary != null ? summary.getTitle() : "NO_TITLE");
      getContext().getContentResolver().unregisterContentObserver(dimObserver);
      // Pending dim queries and posts are cancelled so no late result touches a tile that is no
      // longer watched.
      dimAsyncHelper.cancelAll();
      isDimWatched = false;
    }
  }

  @Override
  protected void finalize() throws Throwable {
    // The tile must have its watcher removed, via setLoadImagesEvenIfDetached(false), before it is
    // collected; otherwise the finalizer throws IllegalStateException.
    Preconditions.checkState(!isDimWatched);
    super.finalize();
  }

  protected void updateImageViewFilters() {
    updateImageViewFilter(imageView);
    updateImageViewFilter(faviconView);
    updateBackgroundView();
  }

  protected void updateImageViewFilter(ImageView imageView) {
    if (imageView != null) {
      // Highlight wins over dimming. A highlighted tile that has been read gets the blue filter,
      // not the dimmed one.
      if (getHighlighted()) {
        imageView.setColorFilter(getBlueColorFilter());
      } else if (isDimmed) {
        imageView.setColorFilter(getDimmedColorFilter());
      } else {
        imageView.setColorFilter(null);
      }
    }
  }

  protected void updateBackgroundView() {
    if (bgColorImageView != null) {
      // The grey view sits under the main image as a placeholder and changes shade with
      // highlighting.
      bgColorImageView.setBackgroundResource(getHighlighted() ? R.color.background_grey_highlight
          : R.color.background_grey);
    }
  }

  protected int getTitleColor() {
    // The color getters return resource ids; updateTextViewDimming resolves them through
    // getResources().getColor.
    return isDimmed ? R.color.currents_home_tile_title_read_text_color
        : R.color.currents_home_tile_title_text_color;
  }

  protected int getBylineColor() {
    return isDimmed ? R.color.currents_home_tile_byline_read_text_color
        : R.color.currents_home_tile_byline_text_color;
  }

  protected int getBodyColor() {
    return isDimmed ? R.color.currents_home_tile_body_read_text_color
        : R.color.currents_home_tile_body_text_color;
  }

  protected void updateTextViewDimming() {
    if (titleView != null) {
      titleView.setTextColor(getResources().getColor(getTitleColor()));
    }
    if (bodyView != null) {
      bodyView.setTextColor(getResources().getColor(getBodyColor()));
    }
    if (bylineView != null) {
      bylineView.setTextColor(getResources().getColor(getBylineColor()));
    }
    if (timeView != null) {
      // The time text deliberately shares the byline color.
      timeView.setTextColor(getResources().getColor(getBylineColor()));
    }
  }

  private DotsShared.PostSummary summary;

  @Override
  protected void populateTileData(Context context, DotsShared.Section section,
      final DotsShared.PostSummary postSummary, RelDate relDate) {
    super.populateTileData(context, section, postSummary, relDate);
    // The summary is kept for the dim observer's query and for measuringFinished, which refuses to
    // mark measuring done without it.
    summary = postSummary;
    setDimWatcher();
  }

  /**
   * These two flags together gate the delayed image load; maybeShowDelayedViews checks both, so
   * whichever call comes last triggers the load.
   */
  protected boolean allDataHasBeenMeasured = false;
  protected boolean shouldShowDelayedViews = false;

  @Override
  protected boolean hasAllDataBeenMeasured() {
    return allDataHasBeenMeasured;
  }

  protected void measuringFinished() {
    if (summary != null) {
      allDataHasBeenMeasured = true;
      maybeShowDelayedViews();
    }
  }

  @Override
  public void showDelayedViews() {
    shouldShowDelayedViews = true;
    maybeShowDelayedViews();
  }

  private void maybeShowDelayedViews() {
    if (allDataHasBeenMeasured && shouldShowDelayedViews) {
      internalShowDelayedViews();
    }
  }

  protected void internalShowDelayedViews() {
    // The image is requested at its measured pixel size, which is why loading waits until
    // measuring has finished.
    if (imageView != null && !Strings.isNullOrEmpty(imageId)) {
      imageView.setAttachmentIdPx(imageId, imageView.getMeasuredWidth(),
          imageView.getMeasuredHeight(), false);
    }
  }

  @Override
  public void setLoadImagesEvenIfDetached(boolean loadImagesEvenIfDetached) {
    super.setLoadImagesEvenIfDetached(loadImagesEvenIfDetached);
    // imageView may not exist yet; createAndAddImageView reads the current flag when it builds
    // one.
    if (imageView != null) {
      imageView.setLoadEvenIfDetached(loadImagesEvenIfDetached);
    }
    // The same flag switches the dim watcher on and off, so turning it off is what releases the
    // content observer.
    if (loadImagesEvenIfDetached) {
      setDimWatcher();
    } else {
      removeDimWatcher();
    }

  }

  private void createAndAddImageView() {
    // The grey placeholder is added before the image so it is drawn beneath it, and it fades out
    // over 600 ms once a bitmap arrives.
    bgColorImageView = new View(getContext());
    addView(bgColorImageView);
    updateBackgroundView();
    imageView = new CacheableAttachmentView(getContext(),
        AttachmentViewCacheManager.CacheName.POST_TILE) {
      @Override
      public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        AnimationUtil.fadeOut(bgColorImageView, 600, null);
      }
    };
    imageView.setFadeIn(DotsImageView.FadeInType.ALWAYS);
    imageView.setLoadEvenIfDetached(loadImagesEvenIfDetached);
    updateImageViewFilter(imageView);
    addView(imageView);
  }

  @Override
  protected void updateViews() {
    super.updateViews();
    // Each optional value follows the same rule: when it is null or empty, its view is removed and
    // the field is nulled; otherwise the view is created lazily and its content is reset on every
    // pass.
    if (Strings.isNullOrEmpty(imageId)) {
      if (imageView != null) {
        removeView(imageView);
        imageView = null;
      }
    } else {
      if (imageView == null) {
        createAndAddImageView();
      }
    }
    if (Strings.isNullOrEmpty(faviconId)) {
      if (faviconView != null) {
        removeView(faviconView);
        faviconView = null;
      }
    } else {
      if (faviconView == null) {
        faviconView = new CacheableAttachmentView(getContext(),
            AttachmentViewCacheManager.CacheName.POST_TILE);
        faviconView.setFadeIn(DotsImageView.FadeInType.IF_SLOW_LOAD);
        updateImageViewFilter(faviconView);
        addView(faviconView);
      }
      Resources res = getContext().getResources();
      int fsize = res.getDimensionPixelSize(R.dimen.favicon_size);
      // The favicon is requested as a square of favicon_size pixels each time updateViews runs.
      faviconView.setAttachmentIdPx(faviconId, fsize, fsize, true);
    }

    if (Strings.isNullOrEmpty(title)) {
      if (titleView != null) {
        removeView(titleView);
        titleView = null;
      }
    } else {
      if (titleView == null) {
        setupTitleView();
        addView(titleView);
      }
      titleView.setText(title);
    }

    if (Strings.isNullOrEmpty(byline)) {
      if (bylineView != null) {
        removeView(bylineView);
        bylineView = null;
      }
    } else {
      if (bylineView == null) {
        bylineView = new DotsTextView(getContext(), null, R.attr.tabloidBylineText,
            R.style.TabloidBylineText);
        addView(bylineView);
      }
      bylineView.setText(byline + " ");
    }

    if (Strings.isNullOrEmpty(time)) {
      if (timeView != null) {
        removeView(timeView);
        timeView = null;
      }
    } else {
      if (timeView == null) {
        setupTimeView();
        addView(timeView);
      }
      timeView.setText(time);
    }

    if (Strings.isNullOrEmpty(body)) {
      if (bodyView != null) {
        removeView(bodyView);
        bodyView = null;
      }
    } else {
      if (bodyView == null) {
        setupBodyView();
        addView(bodyView);
      }
      bodyView.setText(body);
    }

    if (hotness) {
      if (hotnessView == null) {
        setupHotnessView();
        addView(hotnessView);
      }
    } else if (hotnessView != null) {
      removeView(hotnessView);
      hotnessView = null;
    }

    // Hotness takes precedence. When both flags are true, only the hot icon shows, and the
    // recommended icon also needs the enable_recommended resource to be true.
    if (recommended && !hotness && getResources().getBoolean(R.bool.enable_recommended)) {
      if (recommendedView == null) {
        setupRecommendedView();
        addView(recommendedView);
      }
    } else if (recommendedView != null) {
      removeView(recommendedView);
      recommendedView = null;
    }

    // Action views are rebuilt on every pass, so repeated updateViews calls never stack duplicate
    // audio actions.
    clearActionViews();
    if (audioCount > 0) {
      addAudioAction(appId, postId);
    }
    // Newly created text views start with default colors, so the current dim state is reapplied
    // last.
    updateTextViewDimming();
  }

  /**
   * The setup methods are hooks: SocialTileView overrides the time and body views to use different
   * styles.
   */
  protected void setupTitleView() {
    titleView = new ExpandingTextView(getContext(), null, R.attr.currentsHomeTileTitleText,
        R.style.CurrentsHomeTileTitleText);
  }

  protected void setupTimeView() {
    timeView = new DotsTextView(getContext(), null, R.attr.currentsHomeTileBylineText,
        R.style.CurrentsHomeTileBylineText);
  }

  protected void setupBodyView() {
    bodyView = new ExpandingTextView(getContext(), null, R.attr.currentsHomeTileBodyText,
        R.style.CurrentsHomeTileBodyText);
  }

  protected void setupHotnessView() {
    hotnessView = new ImageView(getContext());
    Drawable whatsHot = getResources().getDrawable(R.drawable.ic_whats_hot);
    hotnessView.setImageDrawable(whatsHot);
  }

  protected void setupRecommendedView() {
    recommendedView = new ImageView(getContext());
    Drawable recommendedDrawable = getResources().getDrawable(R.drawable.ic_recommended);
    recommendedView.setImageDrawable(recommendedDrawable);
  }

  @Override
  public void setHighlighted(boolean highlighted) {
    super.setHighlighted(highlighted);
    updateImageViewFilters();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The bottom 2 pixels are the shadow. For example, with a height of 100 and an actionHeight of
    // 20, rawHeight is 98 and actionTop is 78; a highlighted tile fills 0–78 with the highlight
    // color, 78–98 with the normal color and 98–100 with the shadow.
    int rawHeight = outerSize.height - 2;
    int actionTop = rawHeight - actionHeight;

    if (getHighlighted()) {
      canvas.drawRect(0, 0, outerSize.width, actionTop, tileBackgroundHighlightedColor);
      canvas.drawRect(0, actionTop, outerSize.width, rawHeight, tileBackgroundColor);
    } else {
      canvas.drawRect(0, 0, outerSize.width, rawHeight, tileBackgroundColor);
    }
    canvas.drawRect(0, rawHeight, outerSize.width, outerSize.height, tileShadowColor);
  }

}
