/*
 * Adapter backing an outline list of a section's posts, one row view per "strip". The constructor
 * starts a background task on the cache-warmup queue that builds strip data for each post in
 * section order. It then swaps the finished list in on the handler's thread and calls
 * notifyDataSetChanged. getView renders strips with the sizes stored by setViewDimensions. Clicks
 * open the strip's post at its stored page fraction.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import static com.google.common.base.Preconditions.checkArgument;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask.Queue;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.Dimensions;
import com.google.apps.dots.android.dotslib.util.PostUtil;
import com.google.apps.dots.shared.Orientation;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Value;
import com.google.protos.dots.DotsShared.Item.Value.Image;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.Section;

import java.util.List;

public class MagazinesOutlineModePostArrayAdapter extends BaseAdapter {
  /**
   * Created with the constructing thread's Looper, so the strip list is replaced and listeners
   * notified on that thread.
   */
  private final Handler handler = new Handler();
  private final String appId;
  private final Section section;
  private final DotsActivity dotsActivity;
  /**
   * Replaced whole by the runnable in fetchStripData rather than edited, so getCount and getView
   * never see a half-built list.
   */
  private List<MagazinesStripData> strips = Lists.newArrayList();
  protected int viewWidth;
  protected int viewHeight;
  protected int viewTopHeight;
  protected int viewThumbnailMargin;
  private final boolean isPortrait;

  public MagazinesOutlineModePostArrayAdapter(String appId, Section section, DotsActivity dotsActivity) {
    this.appId = appId;
    this.section = section;
    this.dotsActivity = dotsActivity;
    // Captured once; grabImages uses it to pick portrait or landscape thumbnail fields for every
    // post.
    isPortrait = AndroidUtil.getOrientation(dotsActivity) == Orientation.PORTRAIT;
    new QueueTask(Queue.CACHE_WARMUP) {
      @Override
      protected void doInBackground() {
        fetchStripData();
      }
    }.execute(null, handler);
  }

  @Override
  public int getCount() {
    return strips.size();
  }

  public MagazinesStripData getStripData(int index) {
    // Throws IllegalArgumentException for an out-of-range index, unlike getItem, which leaves the
    // check to the list.
    checkArgument(index >= 0 && index < strips.size());
    return strips.get(index);
  }

  public PostTextMetadata getMetadata(int index) {
    return getStripData(index).metadata;
  }

  public Dimensions getDimensions(int index) {
    return getStripData(index).dimensions;
  }

  @Override
  public View getView(int index, View view, ViewGroup parent) {
    MagazinesOutlineStrip stripView = MagazinesOutlineStrip.makeOrReuseView(view,
        dotsActivity, this);
    // Sizes come from setViewDimensions; until it is called they are all zero.
    stripView.setScreenHeight(viewHeight)
      .setTopHeight(viewTopHeight)
      .setMargin(viewThumbnailMargin)
      .setTotalStripCount(getCount())
      .setStripPosition(index)
      .setStripData(getStripData(index))
      .build();
    return stripView;
  }

  @Override
  public MagazinesStripData getItem(int index) {
    return strips.get(index);
  }

  @Override
  public long getItemId(int index) {
    return index;
  }

  public void setViewDimensions(int width, int height, int topHeight, int thumbnailMargin) {
    viewWidth = width;
    viewHeight = height;
    viewTopHeight = topHeight;
    viewThumbnailMargin = thumbnailMargin;
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The list position is one ahead of the strip index, so position 1 opens strip 0.
    onItemClick(position - 1);
  }

  public void onItemClick(int stripIndex) {
    MagazinesStripData stripData = strips.get(stripIndex);
    DotsDepend.navigator().showPost(dotsActivity, stripData.postId, stripData.navigateToPageFraction);
  }

  /**
   * Maps a post's position in section order to the strip holding its saved reading position, and
   * falls back to strip 0 if no strip matches.
   */
  public int getIndexOfPost(int postIndex) {
    for (int i = 0; i < strips.size(); ++i) {
      MagazinesStripData stripData = strips.get(i);
      if (stripData.postIndex == postIndex && stripData.containsInitialPageFraction) {
        return i;
      }
    }
    return 0;
  }

  private synchronized void fetchStripData() {
    // Generate new list of strip data for each post.
    final List<MagazinesStripData> newStrips = Lists.newArrayList();
    int postIndex = 0;
    // postIndex advances for every id, including posts that fetchStripDataForPost skips as
    // missing, so it tracks section order rather than strip count.
    for (String postId : PostUtil.getOrderedPostsInSection(dotsActivity, section)) {
      fetchStripDataForPost(newStrips, postId, postIndex++);
    }

    // Replace the list on the UI thread.
    handler.post(new Runnable() {
      @Override
      public void run() {
        strips = newStrips;
        notifyDataSetChanged();
      }
    });
  }

  /**
   * Appends one strip for a vertical post, one strip per image for a horizontal post, or one
   * imageless strip when a horizontal post has no images; strip index is the list size at
   * insertion.
   */
  private void fetchStripDataForPost(List<MagazinesStripData> newStrips, String postId, int postIndex) {
    // Gather the relevant post data and image data.
    Post post = PostUtil.getPostById(appId, postId);
    if (post == null) {
      return;
    }
    boolean layoutHorizontally;

    List<Item> itemList = post.getItemList();
    layoutHorizontally = false;
    for (Item item : itemList) {
      // Only the first item with this field id counts, and only its first value; without one the
      // post is laid out vertically.
      if (!"thumbnail_layout".equals(item.getFieldId())) {
        continue;
      }
      // Inspect the thumbnail layout field.
      String value = item.getValue(0).getText().getValue();
      layoutHorizontally = "horizontal".equals(value);
      break;
    }

    // Get the page fraction for the post.
    float pageFraction = getPageFractionForPost(postId);

    if (layoutHorizontally) {
      PostTextMetadata metadata = new PostTextMetadata(post);
      List<Image> images = grabImages(post);
      if (images.size() == 0) {
        MagazinesStripData stripData = new MagazinesStripData();
        stripData.postIndex = postIndex;
        stripData.postId = postId;
        stripData.index = newStrips.size();
        // The single imageless strip stands for the whole post, so it holds the initial fraction
        // and navigates to the saved one.
        stripData.pageFraction = 0;
        stripData.navigateToPageFraction = pageFraction;
        stripData.metadata = metadata;
        stripData.images = Lists.newArrayList();
        stripData.containsInitialPageFraction = true;
        setWidthAndHeight(stripData);
        newStrips.add(stripData);
        return;
      }
      int imageIndex = 0;
      MagazinesStripData stripDataBeforeOrAtPageFraction = null;
      for (Image image : images) {
        MagazinesStripData stripData = new MagazinesStripData();
        stripData.postIndex = postIndex;
        stripData.postId = postId;
        stripData.index = newStrips.size();
        stripData.pageFraction = 0;
        // Spreads images evenly over the post, e.g. three images give 0, 0.5 and 1.
        stripData.navigateToPageFraction = computePageFraction(imageIndex++, images.size());
        stripData.metadata = metadata;
        stripData.images = Lists.newArrayList();
        stripData.images.add(image);
        stripData.containsInitialPageFraction = false;
        // Keeps the last strip at or before the saved fraction; with 0.6 and three images that is
        // the 0.5 strip.
        if (stripData.navigateToPageFraction <= pageFraction) {
          stripDataBeforeOrAtPageFraction = stripData;
        }
        setWidthAndHeight(stripData);
        newStrips.add(stripData);
      }
      // The first image's fraction is 0, so with a clamped pageFraction of at least 0 the first
      // strip always matches and this is set.
      stripDataBeforeOrAtPageFraction.containsInitialPageFraction = true;
    } else {
      MagazinesStripData stripData = new MagazinesStripData();
      stripData.postIndex= postIndex;
      stripData.postId = postId;
      stripData.index = newStrips.size();
      // A vertical post is one strip that both shows and navigates to the saved reading position.
      stripData.pageFraction = pageFraction;
      stripData.navigateToPageFraction = stripData.pageFraction;
      stripData.metadata = new PostTextMetadata(post);
      stripData.images = grabImages(post);
      stripData.containsInitialPageFraction = true;
      setWidthAndHeight(stripData);
      newStrips.add(stripData);
    }
  }

  float getPageFractionForPost(String postId) {
    float pageFraction = PostUtil.getPageFractionForPost(dotsActivity, postId);
    // Out-of-range saved positions fall back to the top of the post.
    if (pageFraction < 0 || pageFraction > 1f) {
      pageFraction = 0;
    }
    return pageFraction;
  }

  private float computePageFraction(int imageIndex, int size) {
    // Zero or one image maps to 0, which also avoids dividing by zero.
    return size <= 1 ? 0 : (imageIndex / (size - 1f));
  }

  private List<Image> grabImages(Post post) {
    List<Image> images = Lists.newArrayList();
    grabImages(post, "thumbnail_landscape", "thumbnail", images);
    // Scrubber thumbnails are a fallback, used only when the post has no regular thumbnails for
    // the current orientation.
    if (images.size() == 0) {
      grabImages(post, "scrubber_thumbnail_landscape", "scrubber_thumbnail_portrait", images);
    }
    return images;
  }

  private void grabImages(Post post, String landscapeThumbnailField, String portraitThumbnail,
      List<Image> output) {
    List<Item> itemList = post.getItemList();
    for (Item item : itemList) {
      String fieldId = item.getFieldId();
      // Copies the image of every value of each matching item, so repeated items add all their
      // images in item order.
      if (isPortrait) {
        if (portraitThumbnail.equals(fieldId)) {
          for (Value val : item.getValueList()) {
            output.add(val.getImage());
          }
        }
      } else {
        if (landscapeThumbnailField.equals(fieldId)) {
          for (Value val : item.getValueList()) {
            output.add(val.getImage());
          }
        }
      }
    }
  }

  private void setWidthAndHeight(MagazinesStripData stripData) {
    if (stripData.images.size() == 0) {
      // Imageless strips are sized from viewWidth as it stands when the build runs, e.g. 200 and
      // 400 for a viewWidth of 800.
      stripData.dimensions = new Dimensions(viewWidth / 4, viewWidth / 2);
    } else  {
      int width = 0;
      int height = 0;
      // Side-by-side images add widths and take the tallest height; stacked images take the widest
      // width and add heights.
      if (stripData.layoutHorizontally) {
        for (Image image : stripData.images) {
          width += image.getWidth();
          height = Math.max(height, image.getHeight());
        }
      } else {
        for (Image image : stripData.images) {
          width = Math.max(width, image.getWidth());
          height += image.getHeight();
        }
      }
      stripData.dimensions = new Dimensions(width, height);
    }
  }

  public static class MagazinesStripData {
    public int index;
    public int postIndex;
    public float navigateToPageFraction;
    public List<Image> images;
    public PostTextMetadata metadata;
    public float pageFraction;
    /**
     * True on the one strip per post that getIndexOfPost returns for that post.
     */
    public boolean containsInitialPageFraction;
    public String postId;
    public boolean layoutHorizontally;
    Dimensions dimensions;
  }
}
