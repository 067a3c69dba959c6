/*
 * Shows the media values of one post as swipeable full-screen pages, with progress dots marking
 * the current page. The constructor filters the post's items into (item, value offset) pairs,
 * finds the starting pair from a field id and offset, inflates the layout and hands the paged list
 * a delegate that builds each page on demand. Image pages load asynchronously, and their caption
 * is placed in the space above or below the scaled image; a tap fades the caption and toggles the
 * activity's chrome. Video and location pages open the navigator on a tap, and streaming video
 * plays inline.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.UiThreadErrorHandledCallback;
import com.google.apps.dots.android.dotslib.sync.OfflineSyncException;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.Dimensions;
import com.google.apps.dots.android.dotslib.util.ItemUtil;
import com.google.apps.dots.android.dotslib.util.Navigator;
import com.google.apps.dots.shared.FieldIds;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protos.dots.DotsShared;

import java.util.List;

/*
 * A drawer for the media in a single post.
 */
public class MediaDrawer extends FrameLayout {

  /**
   * getMediaToDisplay keeps only these types, and getView has one case for each of them, so any
   * type added here also needs a case there.
   */
  private static final List<DotsShared.Item.Type> SUPPORTED_MEDIA_TYPES = ImmutableList.of(
      DotsShared.Item.Type.VIDEO,
      DotsShared.Item.Type.LOCATION,
      DotsShared.Item.Type.IMAGE,
      DotsShared.Item.Type.STREAMING_VIDEO);
  /**
   * Duration passed to AnimationUtil.fade each time the caption container fades in or out.
   */
  private static final int CAPTION_FADE_DURATION = 500;
  /**
   * Lower bound in dips for the caption width; setupCaptionView converts it to pixels and still
   * caps the result at the screen width.
   */
  private static final int MIN_CAPTION_DIP_WIDTH = 250;
  /**
   * Compared directly with the pixel height of the bottom letterbox in setupCaptionView when
   * choosing where the caption goes.
   */
  private static final int MIN_CAPTION_DIP_HEIGHT = 150;

  // Index into currentItems for the item currently displayed.
  private int currentIndex = 0;

  // Post containing the media to display.
  private final DotsShared.Post post;

  /**
   * Used as the inflater context and as the host of the load callbacks; tap handlers toggle its
   * chrome, and a finished streaming video calls its finish.
   */
  private final DotsActivity activity;
  private final LayoutInflater layoutInflater;
  private final PagedWidgetList pagedWidgetList;

  // Dots to track the current item in the drawer.
  private final ProgressDots progressDots;

  /**
   * Besides filtering items to one field, this makes streaming video pages start at once and
   * finish the activity when playback completes.
   */
  private final boolean restrictToSingleField;

  // List of only the media-like items visible in the current mode from post.
  // For each item, also stores the value offset.
  private final List<Pair<DotsShared.Item, Integer>> currentItems;

  /**
   * Set by dotsDepend in the constructor, before any page that uses it is built.
   */
  private Navigator navigator;
  private AndroidUtil util;

  /**
   * Has to run before display, because the page builders read util and navigator.
   */
  private void dotsDepend() {
    this.navigator = DotsDepend.navigator();
    this.util = DotsDepend.util();
  }

  // @param fieldId fieldId to get items for.
  // @param offset value offset for the item to display on top.
  // @param restrictToSingleField display the values only for the given fields.
  public MediaDrawer(DotsActivity context, DotsShared.Post post, String fieldId, int offset,
      boolean restrictToSingleField) {
    super(context);
    this.post = post;
    this.activity = context;
    this.restrictToSingleField = restrictToSingleField;
    dotsDepend();
    // currentItems must be built before setIndex, which searches it.
    currentItems = getMediaToDisplay(fieldId, restrictToSingleField);
    // If no pair matches, currentIndex keeps its initial 0, so the first page is shown.
    setIndex(fieldId, offset);

    layoutInflater = LayoutInflater.from(activity);
    // Attaching to this view is what lets the findViewById calls below find the paged list and the
    // dots.
    layoutInflater.inflate(R.layout.media_drawer, this, true);

    pagedWidgetList = (PagedWidgetList) findViewById(R.id.mediaDrawerPagedWidgetList);
    // Turns off automatic view-state saving for the list, so only display sets its starting page.
    pagedWidgetList.setSaveEnabled(false);
    pagedWidgetList.setBackgroundColor(0x00000000); // Transparent background.

    // The bottom margin set below is half of navbar height minus dot size; for example, a 48 px
    // navbar and 12 px dots give 18 px.
    progressDots = (ProgressDots) findViewById(R.id.mediaDrawerProgressDots);
    progressDots.setBackgroundColor(0x00000000); // Transparent background.
    ((MarginLayoutParams) progressDots.getLayoutParams()).bottomMargin =
        (getResources().getDimensionPixelSize(R.dimen.navbar_height)
            - getResources().getDimensionPixelSize(R.dimen.chrome_bar_large_dot_size)) / 2;

    // Needs currentItems, currentIndex and both child views, so it runs last.
    display();
  }

  // Sets the starting item to display.
  public void setIndex(String fieldId, int offset) {
    // Linear scan where the first pair with an equal field id and value offset wins; a miss leaves
    // currentIndex unchanged.
    for (int i = 0; i < currentItems.size(); i++) {
      Pair<DotsShared.Item, Integer> pair = currentItems.get(i);
      DotsShared.Item item = pair.first;
      int valueOffset = pair.second;
      if (item.getFieldId().equals(fieldId) && valueOffset == offset) {
        currentIndex = i;
        return;
      }
    }
  }

  // Returns the fieldId for the currently displayed item.
  public String getFieldId() {
    // Returns an empty string when there are no pairs, for example when the post has no supported
    // media.
    return currentIndex < currentItems.size() ? currentItems.get(currentIndex).first.getFieldId() : "";
  }

  // Returns the offset for the currently displayed item.
  public int getOffset() {
    // Returns -1 when there are no pairs, which matches the empty field id above.
    return currentIndex < currentItems.size() ? currentItems.get(currentIndex).second : -1;
  }

  // Perform additional initialization of paged view list.
  private void display() {

    progressDots.setPageCount(currentItems.size());
    // With zero or one page there is nothing to swipe to, so the dots are hidden.
    progressDots.setVisibility(currentItems.size() <= 1 ? GONE : VISIBLE);

    pagedWidgetList.setDelegate(new PagedWidgetList.PagedWidgetListDelegate() {

      @Override
      public int getGroupCount() {
        // All pages live in group 0, and the other delegate methods treat any other group as
        // empty.
        return 1;
      }

      @Override
      public int getViewCount(int group) {
        return group == 0 ? currentItems.size() : 0;
      }

      @Override
      public View getView(int group, int position, PagedWidgetList.LayoutContext layoutContext) {
        // Pages are built lazily, by position into currentItems.
        return group == 0 ? MediaDrawer.this.getView(position) : null;
      }

      @Override
      public void didShowView(int group, int position) {
        if (group == 0) {
          // Keeps currentIndex in step with swipes, so getFieldId and getOffset report the page on
          // screen.
          currentIndex = position;
          progressDots.setPageNumber(position);
        }
      }

      @Override
      public void subpageDidChange(int pageIndex, int pageCount, boolean complete) {
        // Do absolutely nothing.
      }

    });
    // Loads group 0 and opens it at the index setIndex chose.
    pagedWidgetList.reloadViews(0, currentIndex);
  }

  // Return media-like items to display from post that match the current mode.
  private List<Pair<DotsShared.Item, Integer>> getMediaToDisplay(String fieldId, boolean restrictToSingleField) {
    List<Pair<DotsShared.Item, Integer>> items = Lists.newArrayList();
    for (DotsShared.Item item : post.getItemList()) {
      // If single field only, ignore fields that don't match desired fieldId.
      if (restrictToSingleField && !item.getFieldId().equals(fieldId)) {
        continue;
      }
      // Ignore item types we don't support.
      if (!SUPPORTED_MEDIA_TYPES.contains(ItemUtil.getItemType(item))) {
        continue;
      }
      // Ignore fields that are never media.
      if (FieldIds.NON_MEDIA_FIELDS.contains(item.getFieldId())) {
        continue;
      }
      // One pair per value: an item with three values gives offsets 0, 1 and 2 as three pages, in
      // post order.
      for (int i = 0; i < item.getValueCount(); i++) {
        items.add(new Pair<DotsShared.Item, Integer>(item, i));
      }
    }
    return items;
  }

  // Return View corresponding to item at |position| in currentItems.
  private View getView(int position) {
    // The position comes from the paged list and is below currentItems.size(), which getViewCount
    // reported.
    Pair<DotsShared.Item, Integer> pair = currentItems.get(position);
    final DotsShared.Item item = pair.first;
    DotsShared.Item.Value value = item.getValue(pair.second);

    View view = null;
    // Only the four types in SUPPORTED_MEDIA_TYPES reach this switch, because getMediaToDisplay
    // filtered out the rest.
    switch (ItemUtil.getItemType(item)) {
      case IMAGE:
        view = getImageView(value.getImage());
        break;
      case VIDEO:
        view = getVideoView(item, value.getVideo());
        break;
      case LOCATION:
        view = getLocationView(item, value.getLocation());
        break;
      case STREAMING_VIDEO:
        view = getStreamingVideoView(item, value.getStreamingVideo());
        break;
    }
    return view;
  }

  /**
   * Prefers the DotsImageView's own scaled size and falls back to the drawable's size; callers
   * handle a null result.
   */
  private static Dimensions getScaledDimensions(ImageView imageView) {
    Dimensions dimens = null;
    if (imageView instanceof DotsImageView) {
      dimens = ((DotsImageView) imageView).getScaledDimensions();
    }
    if (dimens == null) {
      dimens = Dimensions.fromBitmapDrawable(imageView);
    }
    return dimens;
  }

  // Return view for an image item.
  public View getImageView(final DotsShared.Item.Value.Image image) {

    // Inflated without a parent; the paged list adds the returned page itself.
    View view = layoutInflater.inflate(R.layout.image_drawer_item, null);
    final TextView captionView = (TextView) view.findViewById(R.id.caption);
    final ScrollView captionContainer = (ScrollView) view.findViewById(R.id.caption_container);
    final ProgressBar spinner = (ProgressBar) view.findViewById(R.id.spinner);
    final AsyncImageView imageView = (AsyncImageView) view.findViewById(R.id.image);
    final String caption = image.getCaption();

    // With a caption, a tap toggles both the caption and the chrome and a pinch hides the caption
    // while scaling; without one, a tap only toggles the chrome.
    if (!Strings.isNullOrEmpty(caption)) {
      // The caption's position depends on the image's scaled size, so it is recomputed in this
      // layout hook.
      imageView.setRunOnLayout(new Runnable() {
        @Override
        public void run() {
          Dimensions dims = getScaledDimensions(imageView);
          setupCaptionView(captionView, captionContainer, dims);
        }
      });
      // Uses GONE here, which the tap handler below does not treat as hidden.
      imageView.setRunOnScaleBegin(new Runnable() {
        @Override
        public void run() {
          captionContainer.setVisibility(GONE);
        }
      });
      captionView.setText(caption);

      final GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
          // Toggle caption.
          boolean show = captionContainer.getVisibility() == INVISIBLE;
          // Only INVISIBLE counts as hidden, so a VISIBLE or GONE container gets the fade-out.
          AnimationUtil.fade(captionContainer, CAPTION_FADE_DURATION, (show ? AnimationUtil.FADE_IN : AnimationUtil.FADE_OUT), null);

          // Also toggle chrome.
          activity.toggleChromeVisibility();
          return false;
        }
      });

      // Keeps track of any visibility changes to the caption because of scaling.
      final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(),
          new ScaleGestureDetector.OnScaleGestureListener() {

        // Caption visibility.
        private int viewVisibility = INVISIBLE;

        // Re-places the caption for the new scale, then restores the visibility saved at scale
        // start; setupCaptionView leaves it INVISIBLE, so this restore is what shows it again.
        public void onScaleEnd(ScaleGestureDetector detector) {
          Dimensions dims = getScaledDimensions(imageView);
          setupCaptionView(captionView, captionContainer, dims);
          captionContainer.setVisibility(viewVisibility);
          if (viewVisibility == VISIBLE) {
            AnimationUtil.fade(captionContainer, CAPTION_FADE_DURATION, AnimationUtil.FADE_IN, null);
          }
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
          // Temporarily hide any caption during scaling.
          viewVisibility = captionContainer.getVisibility();
          captionContainer.setVisibility(INVISIBLE);
          return true;
        }

        public boolean onScale(ScaleGestureDetector detector) {
          // Returning false tells the ScaleGestureDetector to keep accumulating the scale factor
          // from the start of the gesture.
          return false;
        }
      });

      imageView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
          // Both detectors see every event, but only the tap detector's result decides whether the
          // event is consumed.
          scaleDetector.onTouchEvent(event);
          return detector.onTouchEvent(event);
        }
      });
    } else {
      final GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
          // Toggle chrome.
          activity.toggleChromeVisibility();
          return false;
        }
      });
      imageView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
          return detector.onTouchEvent(event);
        }
      });
    }

    // The spinner stays up until one of these callbacks hides it.
    imageView.setAttachmentId(image.getAttachmentId(),
        util.getDefaultTransform(), new UiThreadErrorHandledCallback<Void>(activity) {
          @Override
          public void onSuccessUi(Void object) {
            Dimensions dims = getScaledDimensions(imageView);
            // A loaded image with no usable size takes the error path with a null exception, which
            // shows the not-found message.
            if (dims == null) {
              onExceptionUi(null);
            } else {
              spinner.setVisibility(GONE);
              imageView.centerInside();
              imageView.setVisibility(VISIBLE);
              // Placing the caption leaves it INVISIBLE, so a single tap is what fades it in.
              setupCaptionView(captionView, captionContainer, dims);
            }
          }

          @Override
          public void onExceptionUi(Throwable exception) {
            spinner.setVisibility(GONE);
            // An offline sync failure gets its own message, and every other failure shows the
            // not-found text.
            if (exception instanceof OfflineSyncException) {
              setupErrorCaptionView(captionView,
                  getResources().getString(R.string.image_unavailable_offline_message));
            } else {
              setupErrorCaptionView(captionView,
                  getResources().getString(R.string.image_not_found_message));
            }
          }
        });
    return view;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Works on whichever page is current; the caption is re-placed only when that page has a
    // caption view and a known scaled size.
    View view = pagedWidgetList.getCurrentView();
    TextView captionView = (TextView) view.findViewById(R.id.caption);
    ScrollView captionContainer = (ScrollView) view.findViewById(R.id.caption_container);
    AsyncImageView imageView = (AsyncImageView) view.findViewById(R.id.image);
    Dimensions dim = getScaledDimensions(imageView);
    if (captionView != null && dim != null) {
      setupCaptionView(captionView, captionContainer, dim);
    }
  }

  /**
   * Puts the error text in the caption view itself, centred, instead of using the letterbox
   * placement.
   */
  private void setupErrorCaptionView(TextView captionView, String errorMessage) {
    captionView.setText(errorMessage);
    captionView.setVisibility(View.VISIBLE);
    captionView.setLayoutParams(new FrameLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
  }

  private void setupCaptionView(TextView captionView, ScrollView captionContainer,
      Dimensions scaledDimensions) {
    // No text means nothing to place, so the container stays hidden.
    if (captionView.getText() == null || Strings.isNullOrEmpty(captionView.getText().toString())) {
      // No caption, no positioning.
      captionContainer.setVisibility(INVISIBLE);
      return;
    }

    // Geometric units, in pixels. Defined by drawable absolute top/bottom and image.
    int screenHeightLessStatusBar = util.getMetrics().heightPixels
      - getResources().getDimensionPixelSize(R.dimen.status_bar_height);
    // The values below, for example: 1230 px of usable height, a 100 px navbar and a 600 px image
    // give a letterbox of 315 px at the top and 215 px at the bottom, and an image bottom edge at
    // 915.
    int navbarHeight = getResources().getDimensionPixelSize(R.dimen.navbar_height);
    // The image's on-screen height, clamped to the usable screen height.
    int totalAbsolute = Math.min(screenHeightLessStatusBar, scaledDimensions.height);
    int bottomAbsolute = Math.min((screenHeightLessStatusBar + totalAbsolute) / 2,
        screenHeightLessStatusBar - navbarHeight);
    // Letterbox height above the centred image, never negative.
    int topLetterBoxAbsolute = Math.max((screenHeightLessStatusBar - totalAbsolute) / 2, 0);
    // Bottom letterbox with the navbar taken out, never negative.
    int bottomLetterBoxAbsolute = Math.max(topLetterBoxAbsolute - navbarHeight, 0);
    int captionMargin = (int) (util.getPixelsFromDips(5));

    // Bottom placement is chosen when the bottom letterbox is over 150 or the caption's height
    // from its latest measure fits there; in the example, 215 is over 150, so the result is true.
    Boolean preferBottom = bottomLetterBoxAbsolute > MIN_CAPTION_DIP_HEIGHT
        | captionView.getMeasuredHeight() < bottomLetterBoxAbsolute;

    // Caption width stretches to minimum width or the width of the image.
    int captionWidth = (int) Math.max(scaledDimensions.width,
        util.getPixelsFromDips(MIN_CAPTION_DIP_WIDTH));
    // However wide the image is, the caption never exceeds the screen width.
    captionWidth = Math.min(util.getMetrics().widthPixels, captionWidth);
    int measureSpecWidth = MeasureSpec.makeMeasureSpec(captionWidth, MeasureSpec.EXACTLY);
    // An UNSPECIFIED height lets the text report its natural height at the fixed caption width.
    captionView.measure(measureSpecWidth, MeasureSpec.UNSPECIFIED);

    // Below the image the caption may fill the bottom letterbox; otherwise it is limited to a
    // quarter of the usable height.
    int maxCaptionHeight = preferBottom ? bottomLetterBoxAbsolute : screenHeightLessStatusBar / 4;
    // Text height plus a 5 dip margin on each side, clamped; with 80 px of text and a 10 px
    // margin, the example gives min(100, 215) = 100.
    int captionHeight = Math.min(captionView.getMeasuredHeight() + 2 * captionMargin,
        maxCaptionHeight);

    // Actually measure.
    int measureSpecHeight = MeasureSpec.makeMeasureSpec(captionHeight, MeasureSpec.EXACTLY);
    // The container is measured at the final caption size so its scroll area matches the layout
    // params below.
    captionContainer.measure(measureSpecWidth, measureSpecHeight);

    // In the example this gives max(100, 315 - 100) = 215; both branches keep at least the navbar
    // height.
    int bottomMargin = preferBottom
        ? Math.max(navbarHeight, topLetterBoxAbsolute - captionHeight)
        : Math.max(navbarHeight, topLetterBoxAbsolute);
    // In the example, bottom placement sets the top margin to 915, the image's bottom edge.
    int topMargin = preferBottom
        ? bottomAbsolute
        : Math.max(bottomAbsolute - captionHeight, navbarHeight + captionHeight);

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(captionWidth, captionHeight,
        Gravity.CENTER_HORIZONTAL);
    params.setMargins(0, topMargin, 0, bottomMargin);
    captionContainer.setLayoutParams(params);

    // If the text is only one line, center horizontally and vertically.
    // Otherwise, anchor to the left to make it easier to read a large amount of text.
    boolean centerText = captionView.getLineCount() == 1;
    captionView.setGravity(centerText ? Gravity.CENTER : Gravity.LEFT);
    // Always leaves the caption hidden; a tap fade or the scale-end restore is what shows it.
    captionContainer.setVisibility(View.INVISIBLE);
  }

  // Return view for a video item.
  public View getVideoView(final DotsShared.Item originalItem, DotsShared.Item.Value.Video video) {
    View view = layoutInflater.inflate(R.layout.video_drawer_item, null);
    TextView titleView = (TextView) view.findViewById(R.id.title);
    // The video's thumbnail caption serves as the title, and the title view is removed when it is
    // empty.
    String title = video.getThumbnail().getCaption();
    if (!Strings.isNullOrEmpty(title)) {
      titleView.setText(title);
    } else {
      titleView.setVisibility(GONE);
    }

    String thumbnailAttachmentId = video.getThumbnail().getAttachmentId();
    // Without a thumbnail attachment, the image view is never loaded or made visible.
    if (!Strings.isNullOrEmpty(thumbnailAttachmentId)) {
      final AsyncImageView imageView = (AsyncImageView) view.findViewById(R.id.image);
      imageView.setAttachmentId(thumbnailAttachmentId, util.getDefaultTransform(),
          new UiThreadErrorHandledCallback<Void>(activity) {
            @Override
            public void onSuccessUi(Void r) {
              imageView.centerInside();
              imageView.setVisibility(VISIBLE);
            }
          });
    }

    final GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent event) {
        // Returning true consumes the tap once the navigator has been asked to show the video.
        navigator.showVideo(activity, post, originalItem);
        return true;
      }
    });
    // The listener sits on the whole page, not just the thumbnail, so a tap anywhere opens the
    // video.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
      }
    });
    return view;
  }

  // Return view for a streaming video item.
  public View getStreamingVideoView(final DotsShared.Item originalItem,
      DotsShared.Item.Value.StreamingVideo video) {

    MediaView videoPlayer = new MediaView(getContext(), new AsyncHelper());
    // An attachment id takes precedence; otherwise the original URI is used, with null turned into
    // an empty string.
    if (video.hasAttachmentId()) {
      videoPlayer.setAttachmentId(video.getAttachmentId());
    } else {
      Uri uri = Uri.parse(Strings.nullToEmpty(video.getOriginalUri()));
      videoPlayer.setVideoUri(uri);
    }
    
    // In single-field mode, exit the activity after playing.
    if (restrictToSingleField) {
      // Only single-field mode starts playback at once and finishes the activity when playback
      // completes.
      videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        
        @Override
        public void onCompletion(MediaPlayer mp) {
          activity.finish();
        }
      });
      videoPlayer.start();
    }      
    return videoPlayer;
  }

  // Return view for location item.
  private View getLocationView(final DotsShared.Item originalItem,
      DotsShared.Item.Value.Location location) {
    AsyncImageView imageView = new AsyncImageView(activity);
    // Crops to fill the page while keeping the aspect ratio.
    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    imageView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT));

    DotsShared.Item.Value.Image thumbnail = location.getThumbnail();
    // Generate a thumbnail of the appropriate size.
    Transform transform = new Transform.Builder().dimensions(thumbnail.getWidth(),
        thumbnail.getHeight()).noCrop(true).noUpscale(true).build();
    imageView.setAttachmentId(thumbnail.getAttachmentId(), transform);

    // Define touch-handling.
    final GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent event) {
        // A tap hands the original item to the navigator to show the location, and returning true
        // consumes the tap.
        navigator.showLocation(activity, originalItem);
        return true;
      }
    });
    imageView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
      }
    });

    return imageView;
  }

}
