/*
 * Supplies the views for a horizontal strip of post thumbnails in one section, and takes its
 * count, items and post summaries from a SectionPostEntryAdapter. When it is built, and again on
 * each data change of that adapter, it starts a low-priority background task. That task walks the
 * section's ordered posts and fills a shared map of thumbnail images keyed by post ID plus field
 * ID; getView reads the same map and loads the image itself on a miss. Each view it builds can
 * grow the recorded row height and item width, and a taller row resizes the parent container;
 * collapse shrinks the parent back and cancels the background work. Clicks record an analytics
 * event and open the post.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder;
import com.google.apps.dots.android.dotslib.analytics.AnalyticsEventBuilder.AnalyticsEventProvider;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask.Queue;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.edition.EntryAdapter.EntryType;
import com.google.apps.dots.android.dotslib.edition.SectionPostEntryAdapter;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Dimensions;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.ObjectId;
import com.google.apps.dots.android.dotslib.util.PostUtil;
import com.google.apps.dots.android.dotslib.widget.AttachmentViewCacheManager.CacheName;
import com.google.apps.dots.shared.Orientation;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared.AnalyticsEvent;
import com.google.protos.dots.DotsShared.Item.Value.Image;
import com.google.protos.dots.DotsShared.ObjectIdProto.Type;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;

import java.util.List;
import java.util.Map;

/**
 * Adapter for the strip of post thumbnails in a section.
 */
public class Scrubber extends BaseAdapter implements AdapterView.OnItemClickListener {

  private static final Logd LOGD = Logd.get(Scrubber.class);

  /**
   * Supported field IDs for thumbnail-like images.
   */
  private static final String LANDSCAPE_THUMBNAIL = "thumbnail_landscape";
  private static final String PORTRAIT_THUMBNAIL = "thumbnail";
  private static final String PORTRAIT_THUMBNAIL_0 = "thumbnail0";
  private static final String PORTRAIT_THUMBNAIL_1 = "thumbnail1";

  /**
   * The field IDs that cacheAllThumbnailsForPost warms for every post; these are the same four
   * names getView looks up.
   */
  private static final List<String> COMMON_FIELD_IDS = ImmutableList.of(LANDSCAPE_THUMBNAIL, PORTRAIT_THUMBNAIL,
      PORTRAIT_THUMBNAIL_0, PORTRAIT_THUMBNAIL_1);

  /**
   * For fading in image views.
   */
  private static final int FADE_IN_DURATION_MS = 150;
  /**
   * Used by configureFadeIn: an image fades in over 150 ms only when its load takes longer than 20
   * ms, so loads that finish within the threshold show without a fade.
   */
  private static final int FADE_IN_SLOW_LOAD_THRESHOLD_MS = 20;

  /**
   * The running cache-warming task, or null; cacheThumbnailImages replaces it, onPostExecute
   * clears it and collapse cancels it.
   */
  private QueueTask backgroundTask = null;

  private final DotsActivity context;
  private final SectionPostEntryAdapter sectionAdapter;
  private final String appId;
  /**
   * Keyed by postId followed by fieldId, and null results are stored too, so a post without that
   * image is looked up once. The UI thread and the warm-up task both touch it, hence every access
   * is synchronized on the map.
   */
  private final Map<String, Image> cachedImages;
  private final ViewGroup parent;
  /**
   * Tallest row seen so far, in pixels, including padding; it starts at -1 so that the first
   * measured row always counts as taller, and collapse resets it to 0.
   */
  private int maxHeight = -1;
  private int chromeBarVerticalPadding;
  private int bottomPadding;
  private int topPadding;
  private int horizontalPadding;
  /**
   * Parent height at construction; resetParentHeight adds maxHeight to it, so the parent must
   * already have layout params when this adapter is created.
   */
  private final int startingHeight;
  /**
   * Widest item built so far (image width plus horizontal padding); it only grows, and collapse
   * leaves it unchanged.
   */
  private int maxItemWidth = 0;
  private Transform transform;
  private int portraitThumbnailWidth;

  /**
   * computeDimensions must run before any view is built, because widthAndHeight and the margins
   * read the values it sets.
   */
  public Scrubber(String appId, String sectionId, ViewGroup parent, DotsActivity context) {
    this.context = context;
    startingHeight = parent.getLayoutParams().height;
    this.appId = appId;
    this.parent = parent;
    cachedImages = Maps.newHashMap();
    // The section is fetched once from the design cache and wrapped in a fixed supplier, so the
    // entry adapter keeps that one section object.
    sectionAdapter = new SectionPostEntryAdapter(context, Suppliers.ofInstance(DotsDepend.appDesignCache().getSection(
        appId, sectionId)), false);

    // Re-cache the thumbnails whenever the section's data set changes.
    sectionAdapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        cacheThumbnailImages();
      }
    });

    computeDimensions();
    cacheThumbnailImages();
  }

  private void computeDimensions() {
    // Thumbnails are requested at a 0.33 scale of the default transform, marked purgeable and
    // performance-oriented.
    transform = DotsDepend.util().getScaledDefaultTransform(0.33f);
    transform = new Transform.Builder(transform).purgeable(true).performance(true).build();
    Resources res = context.getResources();
    bottomPadding = res.getDimensionPixelSize(R.dimen.thumbnail_scrubber_bottom_padding);
    topPadding = res.getDimensionPixelSize(R.dimen.thumbnail_scrubber_top_padding);
    horizontalPadding = res.getDimensionPixelSize(R.dimen.thumbnail_scrubber_horizontal_padding);
    chromeBarVerticalPadding = res.getDimensionPixelSize(R.dimen.chrome_bar_vertical_padding);
    DisplayMetrics metrics = res.getDisplayMetrics();

    // Scale thumbnails to be 1/8.5 of screen width when in landscape
    if (metrics.widthPixels > metrics.heightPixels) {
      portraitThumbnailWidth = (int) (metrics.widthPixels / 8.5f);
    } else {
      portraitThumbnailWidth = (int) (metrics.widthPixels / 5.0f);
    }
  }

  /**
   * Observers register on the section adapter instead of this BaseAdapter, so list views are
   * notified of that adapter's changes.
   */
  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    sectionAdapter.registerDataSetObserver(observer);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    sectionAdapter.unregisterDataSetObserver(observer);
  }

  @Override
  public int getCount() {
    // Only SECTION_ENTRY entries are counted, and getItem, getItemId and getPostSummary are
    // indexed with the same positions.
    return sectionAdapter.getEntryCount(EntryType.SECTION_ENTRY);
  }

  @Override
  public Object getItem(int position) {
    return sectionAdapter.getItem(position);
  }

  @Override
  public long getItemId(int position) {
    return sectionAdapter.getItemId(position);
  }

  /**
   * Tries, in order, a single thumbnail for the current orientation, then the two-up portrait
   * layout, then a single thumbnail for the other orientation. If there is no summary, or none of
   * these finds an image, it logs an error and returns an empty LinearLayout.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = null;
    PostSummary summary = sectionAdapter.getPostSummary(position);
    if (summary != null) {
      Orientation mode = AndroidUtil.getOrientation(context);
      view = getThumbnailViewWithOrientation(position, convertView, parent, summary, mode);
      if (view == null) {
        view = getTwoUpView(position, convertView, parent, summary);
      }
      if (view == null) {
        // If for some reason the view has not loaded, attempt to load the opposite orientation.
        view = getThumbnailViewWithOrientation(position, convertView, parent, summary, flipOrientation(mode));
      }
    }
    if (view == null) {
      LinearLayout blankLayout = new LinearLayout(context);
      LOGD.e("Failed to get attachmentId for position" + position);
      view = blankLayout;
    }
    return view;
  }

  private View getTwoUpView(int position, View convertView, ViewGroup parent, PostSummary summary) {
    View view;
    // The first and last positions use the single "thumbnail" field; middle positions need both
    // "thumbnail0" and "thumbnail1" or yield null.
    if (position == 0 || position == getCount() - 1) {
      view = getSingleImageView(PORTRAIT_THUMBNAIL, position, convertView, parent, summary);
    } else {
      view = getDoubleImageView(PORTRAIT_THUMBNAIL_0, PORTRAIT_THUMBNAIL_1, position, convertView, parent, summary);
    }
    return view;
  }

  private Orientation flipOrientation(Orientation orientation) {
    return (orientation == Orientation.LANDSCAPE) ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
  }

  private View getThumbnailViewWithOrientation(int position, View convertView, ViewGroup parent, PostSummary summary,
                                               Orientation orientation) {
    View view = null;
    switch (orientation) {
      case LANDSCAPE:
        view = getSingleImageView(LANDSCAPE_THUMBNAIL, position, convertView, parent, summary);
        break;
      case PORTRAIT:
        view = getSingleImageView(PORTRAIT_THUMBNAIL, position, convertView, parent, summary);
        break;
      default:
        LOGD.e("Unrecognized screen orientation.");
    }
    return view;
  }

  /**
   * Returns null when the image or its attachment ID is missing; otherwise it builds a new view
   * each time without reusing convertView.
   */
  private View getSingleImageView(String fieldId, int position, View convertView, ViewGroup parent,
      PostSummary summary) {
    String attachmentId;
    int width;
    int height;

    Image image = getImageFromCache(summary.getPostId(), fieldId);
    if (image != null && (attachmentId = image.getAttachmentId()) != null) {
      CacheableAttachmentView thumbnail = new CacheableAttachmentView(context, CacheName.SCRUBBER);
      configureFadeIn(thumbnail);
      Dimensions widthAndHeightDims = widthAndHeight(image);
      width = widthAndHeightDims.width;
      height = widthAndHeightDims.height;

      thumbnail.setAttachmentIdPx(attachmentId, transform);

      LinearLayout padded = new LinearLayout(context);
      LinearLayout.LayoutParams thumbnailLayoutParams = new LinearLayout.LayoutParams(width, height);
      // The end items get an outer margin equal to their own width, and every other side gets half
      // the padding; with width 150 and padding 10, position 0 has margins of 150 left and 5
      // right.
      thumbnailLayoutParams.setMargins(position == 0 ? width : horizontalPadding / 2, 0,
                                       position == getCount() - 1 ? width : horizontalPadding / 2, 0);
      padded.addView(thumbnail, thumbnailLayoutParams);
      padded.setPadding(0, topPadding, 0, bottomPadding);
      resetMaxHeight(height);
      // The recorded width leaves out the wide outer margins of the end items.
      resetMaxItemWidth(horizontalPadding + width);
      return padded;
    }
    return null;
  }

  private void resetMaxHeight(int height) {
    // For example 8 chrome padding + 100 image + 6 top + 6 bottom = 120; only a larger value
    // triggers a relayout, so the strip grows here and shrinks only through collapse.
    int rowHeight = chromeBarVerticalPadding + height + topPadding + bottomPadding;
    if (maxHeight < rowHeight) {
      maxHeight = rowHeight;
      resetParentHeight();
    }
  }

  private void resetParentHeight() {
    ViewGroup.LayoutParams params = parent.getLayoutParams();
    // The parent's height becomes its starting height plus the tallest row.
    params.height = maxHeight + startingHeight;
    parent.setLayoutParams(params);
    parent.requestLayout();
  }

  /**
   * With maxHeight at 0 the parent returns to its starting height, and the next view built grows
   * it again because any row height is above 0.
   */
  public void collapse() {
    maxHeight = 0;
    resetParentHeight();
    cancelBackgroundTaskIfNeeded();
  }

  private Dimensions widthAndHeight(Image image) {
    int iw = image.getWidth();
    int ih = image.getHeight();
    int w;
    int h;
    // Width depends on the screen rather than the image: the base width, or 1.5 times it for
    // wider-than-tall images. Height keeps the aspect ratio with integer math; for a base of 144
    // and an 800x600 image, w = 216 and h = 600 * 216 / 800 = 162.
    w = portraitThumbnailWidth;

    if (iw > ih) {
      w *= 1.5;
    }
    h = ih * w / iw;
    return new Dimensions(w, h);
  }

  public int getMaxItemWidth() {
    return maxItemWidth;
  }

  private void resetMaxItemWidth(int itemWidth) {
    maxItemWidth = Math.max(itemWidth, maxItemWidth);
  }

  private void configureFadeIn(DotsImageView dotsImageView) {
    dotsImageView.setFadeIn(DotsImageView.FadeInType.IF_SLOW_LOAD);
    dotsImageView.setFadeInDuration(FADE_IN_DURATION_MS);
    dotsImageView.setFadeInSlowLoadThreshold(FADE_IN_SLOW_LOAD_THRESHOLD_MS);
  }

  /**
   * Returns null unless both images and both attachment IDs exist; the row height is updated
   * before any view is made.
   */
  private View getDoubleImageView(String leftFieldId, String rightFieldId, int position, View convertView,
                                        ViewGroup parent, PostSummary summary) {
    int leftWidth, leftHeight, rightWidth, rightHeight;

    Image leftImage = getImageFromCache(summary.getPostId(), leftFieldId);
    Image rightImage = getImageFromCache(summary.getPostId(), rightFieldId);
    if (leftImage == null || rightImage == null) {
      return null;
    }
    String leftAttachmentId = leftImage.getAttachmentId();
    String rightAttachmentId = rightImage.getAttachmentId();
    if (leftAttachmentId == null || rightAttachmentId == null) {
      return null;
    }

    Dimensions leftWidthAndHeightDims = widthAndHeight(leftImage);
    leftWidth = leftWidthAndHeightDims.width;
    leftHeight = leftWidthAndHeightDims.height;

    Dimensions rightWidthAndHeightDims = widthAndHeight(rightImage);
    rightWidth = rightWidthAndHeightDims.width;
    rightHeight = rightWidthAndHeightDims.height;

    resetMaxHeight(Math.max(leftHeight, rightHeight));

    LinearLayout padded = null;
    CacheableAttachmentView left = null;
    CacheableAttachmentView right = null;
    boolean newView = true;
    // A recycled view is reused only if it is a LinearLayout holding exactly two
    // CacheableAttachmentViews whose current heights match the new ones; widths are not compared.
    if (convertView instanceof LinearLayout) {
      padded = (LinearLayout) convertView;
      if (padded.getChildCount() == 2) {
        View leftTmp = padded.getChildAt(0);
        View rightTmp = padded.getChildAt(1);
        if (leftTmp instanceof CacheableAttachmentView
            && leftTmp.getHeight() == leftHeight
            && rightTmp instanceof CacheableAttachmentView
            && rightTmp.getHeight() == rightHeight) {
          newView = false;
          left = (CacheableAttachmentView) leftTmp;
          right = (CacheableAttachmentView) rightTmp;
        }
      }
    }

    // A new pair is laid out side by side on black backgrounds, with half the padding on the outer
    // side of each image.
    if (newView) {
      padded = new LinearLayout(context);
      left = new CacheableAttachmentView(context, CacheName.SCRUBBER);
      right = new CacheableAttachmentView(context, CacheName.SCRUBBER);
      left.setBackgroundColor(Color.BLACK);
      right.setBackgroundColor(Color.BLACK);
      padded.setOrientation(LinearLayout.HORIZONTAL);
      LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(leftWidth, leftHeight);
      LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(rightWidth, rightHeight);

      leftParams.setMargins(horizontalPadding / 2, 0, 0, 0);
      rightParams.setMargins(0, 0, horizontalPadding / 2, 0);
      padded.addView(left, leftParams);
      padded.addView(right, rightParams);
    }

    // Attachment IDs and fade-in are set on new and reused views alike, so a recycled pair shows
    // this post's images.
    left.setAttachmentIdPx(leftAttachmentId, transform);
    right.setAttachmentIdPx(rightAttachmentId, transform);
    configureFadeIn(left);
    configureFadeIn(right);

    resetMaxItemWidth(rightWidth + leftWidth + horizontalPadding);
    padded.setPadding(0, topPadding, 0, bottomPadding);
    return padded;
  }

  @Override
  public void onItemClick(AdapterView<?> gridView, View view, int position, long id) {
    // Positions without a summary are ignored; the analytics event is built only when the provider
    // is asked for it.
    final PostSummary summary = sectionAdapter.getPostSummary(position);
    if (summary == null) {
      return;
    }
    DotsActivity.track(ObjectId.tryFindIdOfType(summary.getAppId(), Type.APP_FAMILY), new AnalyticsEventProvider() {
      @Override
      public AnalyticsEvent get() {
        return AnalyticsEventBuilder.getBasicAnalyticsEvent(summary).setCategory(
            "navigation").setAction("navthumbnailscrubber").build();
      }
    });
    DotsDepend.navigator().showPost(context, summary);
  }

  /**
   * Cancels the thumbnail background task if it exists.
   */
  private void cancelBackgroundTaskIfNeeded() {
    if (backgroundTask != null) {
      // The task is cleared after cancelling so that a new one can take its place.
      backgroundTask.cancel();
      backgroundTask = null;
    }
  }

  /**
   * Caches the ordered post thumbnails at low priority.
   */
  private synchronized void cacheThumbnailImages() {
    // Cancels any earlier warm-up first, so a data change restarts caching from the top of the
    // post order; the section is read on the calling thread.
    cancelBackgroundTaskIfNeeded();
    final Section section = sectionAdapter.getSection();
    backgroundTask = new QueueTask(Queue.CACHE_WARMUP) {
      @Override
      protected void doInBackground() {
        for (String postId : PostUtil.getOrderedPostsInSection(context, section)) {
          // Cancellation is checked only between posts, so a cancelled task still finishes the
          // post it is working on.
          if (isCancelled()) {
            break;
          }
          cacheAllThumbnailsForPost(postId);
        }
      }

      @Override
      protected void onPostExecute() {
        backgroundTask = null;
      }
    };
    // new Handler() binds to the calling thread's Looper, so this must run on a thread that has
    // one.
    backgroundTask.execute(null, new Handler());
  }

  private void cacheAllThumbnailsForPost(String postId) {
    for (String templateId : COMMON_FIELD_IDS) {
      getImageFromCache(postId, templateId);
    }
  }

  private Image getImageFromCache(String postId, String fieldId) {
    // For example post "p1" and field "thumbnail0" give the key "p1thumbnail0".
    String key = postId + fieldId;
    Image image;
    synchronized (cachedImages) {
      if (cachedImages.containsKey(key)) {
        return cachedImages.get(key);
      }
    }

    // The load runs outside the lock, so two threads missing the same key may both load it, and
    // the later put wins.
    image = PostUtil.getPostImage(appId, postId, fieldId);
    synchronized (cachedImages) {
      cachedImages.put(key, image);
    }
    return image;
  }
}
