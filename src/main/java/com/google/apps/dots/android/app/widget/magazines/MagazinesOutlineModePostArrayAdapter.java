package com.google.apps.dots.android.app.widget.magazines;

import android.database.DataSetObserver;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.async.DotsAsyncTask.Queue;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.edition.EntryAdapter;
import com.google.apps.dots.android.app.edition.SectionPostEntryAdapter;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.Dimensions;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.PostUtil;
import com.google.apps.dots.android.app.widget.AttachmentViewCacheManager.CacheName;
import com.google.apps.dots.android.app.widget.CacheableAttachmentView;
import com.google.apps.dots.android.app.widget.DotsImageView;
import com.google.apps.dots.android.app.widget.DotsImageView.FadeInType;
import com.google.apps.dots.shared.Orientation;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Value;
import com.google.protos.dots.DotsShared.Item.Value.Image;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostSummary;
import com.google.protos.dots.DotsShared.Section;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An AbsListView adapter representing a set of thumbnails.
 */
public class MagazinesOutlineModePostArrayAdapter extends BaseAdapter {

  /**
   * Holds all the data to generate an outline mode strip.
   */
  public static class MagazinesStripData {
    public MagazinesStripImageData portrait;
    public MagazinesStripImageData landscape;
    public PostTextMetadata metadata;
    public String postId;
    public int index;
    public float pageFraction;
  }

  /**
   * Image data for one orientation. images keeps draw order. layoutHorizontally chooses whether
   * dimensions adds up widths or heights. dimensions is filled in by setWidthAndHeight only after
   * every item of the post has been read.
   */
  public static class MagazinesStripImageData {
    public List<Image> images = Lists.newArrayList();
    public boolean layoutHorizontally;
    Dimensions dimensions;
  }

  private final Logd LOGD = Logd.get(MagazinesOutlineModePostArrayAdapter.class);
  private static final int FADE_IN_DURATION_MS = 150;
  private static final int FADE_IN_SLOW_LOAD_THRESHOLD_MS = 20;
  private static final String PORTRAIT_THUMBNAIL_0 = "thumbnail0";
  private static final String PORTRAIT_THUMBNAIL_1 = "thumbnail1";
  private final SectionPostEntryAdapter sectionAdapter;
  /**
   * Keyed by adapter position, not ListView position. Both the warmup task and the UI thread read
   * and write it, under its own lock. An entry that already exists is never replaced; a change in
   * the section data clears the map.
   */
  private final Map<Integer, MagazinesStripData> stripDataMap =
      Collections.synchronizedMap(Maps.<Integer, MagazinesStripData>newHashMap());
  private final DotsActivity dotsActivity;
  private final String appId;
  private final Navigator navigator;
  private QueueTask backgroundTask = null;
  private Transform transform;
  private int portraitThumbnailWidth;
  protected float numStrips;
  protected int viewWidth;
  protected int viewHeight;
  protected int viewTopHeight;
  protected int viewThumbnailMargin;

  public MagazinesOutlineModePostArrayAdapter(String appId,
      SectionPostEntryAdapter sectionAdapter,
      DotsActivity dotsActivity) {
    this.dotsActivity = dotsActivity;
    this.appId = appId;
    this.sectionAdapter =  sectionAdapter;
    this.navigator = DotsDepend.getInstance(Navigator.class);

    computeDimensions();

    // Every change in the section data drops the strips cached by position, cancels the current
    // warmup and starts a new one.
    sectionAdapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        stripDataMap.clear();
        cacheThumbnailImages();
      }
    });
  }

  private void computeDimensions() {
    // Pass in a scaling fraction that gets applied to both the width and height.
    transform = DotsDepend.getInstance(AndroidUtil.class).
        getScaledDefaultTransform(0.33F);
  }

  /**
   * Observers are forwarded to the section adapter, so they hear about changes to the section data
   * directly.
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
    return sectionAdapter.getEntryCount(EntryAdapter.EntryType.SECTION_ENTRY);

  }

  public PostTextMetadata getMetadata(int index) {
    return getStripData(index).metadata;
  }

  /**
   * On a miss, the strip data is built synchronously on the calling thread, which loads the post.
   * If another thread stored the entry first, that entry is returned.
   */
  public MagazinesStripData getStripData(int position) {
    MagazinesStripData result = stripDataMap.get(position);
    if (result == null) {
      cacheStripData(position);
      result = stripDataMap.get(position);
    }
    return result;
  }

  /**
   * Return the correct MagazinesStripImageData based on the current orientation.
   */
  public MagazinesStripImageData getMagazinesStripImageData(int position) {
    MagazinesStripImageData stripData = null;
    Orientation orientation = AndroidUtil.getOrientation(dotsActivity);
    switch(orientation) {
      case LANDSCAPE:
        stripData = getStripData(position).landscape;
        if (stripData.images.size() == 0) {
          stripData = getStripData(position).portrait;
        }
        break;
      case PORTRAIT:
        stripData = getStripData(position).portrait;
        if (stripData.images.size() == 0) {
          stripData = getStripData(position).landscape;
        }
        break;
      default:
        LOGD.e("Unrecognized screen orientation.");
        break;
    }
    return stripData;
  }

  public Dimensions getDimensions(int position) {
    return getMagazinesStripImageData(position).dimensions;
  }

  /**
   * Given a position, builds a view consisting of the post's thumbnail images.
   *
   * Note the ListView adapter will be wrapped in headers and footers, so the content indeces
   * may not match the ListView indeces.
   *
   * @see android.widget.ListView#addHeaderView()
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // position is already an adapter position; the header is not counted in it.
    MagazinesStripImageData stripData = getMagazinesStripImageData(position);
    // Use a cached instance of the view if one is available.
    MagazinesOutlineStrip.Builder strip = new MagazinesOutlineStrip.Builder(dotsActivity, this)
        .fromView(convertView);
    strip.setScreenHeight(viewHeight).setTopHeight(viewTopHeight)
    .setMargin(viewThumbnailMargin)
    .setTotalStripCount(getCount())
    .setStripPosition(position);

    strip.setLayoutHorizontally(stripData.layoutHorizontally);
    strip.setPageFraction(getStripData(position).pageFraction);

    // Set desired dimensions on views and load the attachments.
    for (Image image : stripData.images) {
      String attachmentId = image.getAttachmentId();
      CacheableAttachmentView thumbnail =
          new CacheableAttachmentView(dotsActivity, CacheName.SCRUBBER);
      configureFadeIn(thumbnail);
      strip.addView(thumbnail, widthAndHeight(image));
      thumbnail.setAttachmentIdPx(attachmentId, transform);
    }
    return strip.build();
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
   * Fades only when the image takes longer than 20 ms to load, and the fade lasts 150 ms.
   */
  private void configureFadeIn(DotsImageView imageView) {
    imageView.setFadeIn(FadeInType.IF_SLOW_LOAD);
    imageView.setFadeInDuration(FADE_IN_DURATION_MS);
    imageView.setFadeInSlowLoadThreshold(FADE_IN_SLOW_LOAD_THRESHOLD_MS);
  }

  /**
   * Must be called before getView, because these values go to each strip builder. They are 0 until
   * then.
   */
  public void setViewDimensions(int width, int height, int topHeight, int thumbnailMargin) {
    viewWidth = width;
    viewHeight = height;
    viewTopHeight = topHeight;
    viewThumbnailMargin = thumbnailMargin;
  }

  public void collapse() {
    cancelBackgroundTaskIfNeeded();
  }

  /**
   * Must be set before strip data is cached. Cached dimensions are computed from this width and
   * are not recomputed later.
   */
  public void setPortraitThumbnailWidth(int width) {
    this.portraitThumbnailWidth = width;
  }

  /**
   * Computes width and height for the thumbnail, that is equally responsive to portrait height
   * variation as it is to the landscape height variation.
   *
   * @param image thumbnail image
   * @return width/height for the thumbnail
   */
  private Dimensions widthAndHeight(Image image) {
    // Every thumbnail gets the portrait width, and the height is scaled to keep the aspect ratio.
    // For example, width 200 and a 400x600 image give 200x300. Multiplying before dividing keeps
    // precision, and the result is truncated. An image width of 0 throws ArithmeticException.
    int imgWidth = image.getWidth();
    int imgHeight = image.getHeight();
    int width = portraitThumbnailWidth; // Width for the portrait dimension
    int height = width * imgHeight / imgWidth; // Width and height are in the same ratio.
    return new Dimensions(width, height);
  }

  /**
   * Kick off opening the Magazine at this position
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // -1 to account for header view
    onItemClick(position -1);
  }

  /**
   * Kick off opening the Magazine at this position
   */
  public void onItemClick(int position) {
    // position must be an adapter position, with the header already subtracted.
    PostSummary post = sectionAdapter.getPostSummary(position);
    navigator.showPost(dotsActivity, post);
  }

  private void cacheStripData(int position) {
    // Get the entry corresponding to the given position.
    PostSummary postSummary = sectionAdapter.getPostSummary(position);

    // Cache thumbnails for the given post, and add corresponding strip data to stripDataMap.
    cacheAllThumbnailsForPost(postSummary.getPostId(), position);
  }

  /**
   * Synchronized, so only one warmup task is started at a time. The previous task is cancelled
   * first.
   */
  private synchronized void cacheThumbnailImages() {
    // Cancel any existing background tasks.
    cancelBackgroundTaskIfNeeded();

    // The section is read on the calling thread before the task is queued.
    final Section section = sectionAdapter.getSection();

    backgroundTask = new QueueTask(Queue.CACHE_WARMUP) {
      @Override
      protected void doInBackground() {
        int index = 0;
        // index follows the section's post order, which has to match the adapter positions.
        // Cancellation is checked only between posts.
        for (String postId : PostUtil.getOrderedPostsInSection(dotsActivity, section)) {
          if (isCancelled()) {
            break;
          }
          cacheAllThumbnailsForPost(postId, index++);
        }
      }

      @Override
      protected void onPostExecute() {
        // Clearing the reference makes a later cancel a no-op.
        backgroundTask = null;
      }
    };
    // new Handler() binds to the calling thread's Looper, so this must run on a thread that has
    // one.
    backgroundTask.execute(null, new Handler());
  }

  private void cancelBackgroundTaskIfNeeded() {
    if (backgroundTask != null) {
      backgroundTask.cancel();
      backgroundTask = null;
    }
  }

  /**
   * Builds a fresh entry and stores it only if the index is still empty. The first result for an
   * index wins until the section changes and the map is cleared.
   */
  private void cacheAllThumbnailsForPost(String postId, int index) {
    MagazinesStripData data = new MagazinesStripData();
    data.portrait = new MagazinesStripImageData();
    data.landscape = new MagazinesStripImageData();
    data.postId = postId;
    data.index = index;
    data.pageFraction = PostUtil.getPageFractionForPost(dotsActivity, postId);
    // Collects the metadata and the thumbnail images of the post.
    Post post = PostUtil.getPostById(appId, postId);
    data.metadata = new PostTextMetadata(post);
    for (Item i : post.getItemList()) {
      // Landscape Thumbnail.
      if ("scrubber_thumbnail_landscape".equals(i.getFieldId()) ||
          "thumbnail_landscape".equals(i.getFieldId())) {
        addImagesToStrip(i, data.landscape);

      // Portrait Thumbnail.
      } else if ("scrubber_thumbnail_portrait".equals(i.getFieldId()) ||
          "thumbnail".equals(i.getFieldId())) {
        addImagesToStrip(i, data.portrait);

      // Side-by-side thumbnail images.
      } else if (PORTRAIT_THUMBNAIL_0.equals(i.getFieldId())) {
        data.portrait.layoutHorizontally = true;
        // thumbnail0 is inserted at the front and thumbnail1 is appended, so thumbnail0 comes
        // first whatever the item order. Only the first value of each is used.
        data.portrait.images.add(0, i.getValue(0).getImage());
      } else if (PORTRAIT_THUMBNAIL_1.equals(i.getFieldId())) {
        data.portrait.layoutHorizontally = true;
        data.portrait.images.add(i.getValue(0).getImage());
      } else if ("thumbnail_layout".equals(i.getFieldId()) &&
          "horizontal".equals(i.getValue(0).getText())) {
        data.portrait.layoutHorizontally = true;
        data.landscape.layoutHorizontally = true;
      }
    }

    // Runs after the loop, because any later item can still change layoutHorizontally.
    setWidthAndHeight(data.portrait);
    setWidthAndHeight(data.landscape);

    synchronized (stripDataMap) {
      if (!stripDataMap.containsKey(index)) {
        stripDataMap.put(index, data);
      }
    }
  }

  private void addImagesToStrip(Item i, MagazinesStripImageData imageData) {
    for (Value v : i.getValueList()) {
      imageData.images.add(v.getImage());
    }
  }

  /**
   * Set the width and height of a MagazinesStripImageData's dimensions.
   */
  private void setWidthAndHeight(MagazinesStripImageData imageData) {
    int layoutWidth = 0;
    int layoutHeight = 0;
    if (imageData.layoutHorizontally) {
      for (Image img : imageData.images) {
        Dimensions d = widthAndHeight(img);
        layoutWidth += d.width;
        layoutHeight = Math.max(layoutHeight, d.height);
      }
    } else {
      for (Image img : imageData.images) {
        Dimensions d = widthAndHeight(img);
        layoutWidth = Math.max(layoutWidth, d.width);
        layoutHeight += d.height;
      }
    }

    imageData.dimensions = new Dimensions(layoutWidth, layoutHeight);
  }
}
