/*
 * Builds a horizontally paged viewer for a post's media, with one page for each value of each
 * supported item, built on demand through a PagedWidgetList delegate. The constructor collects
 * (item, value index) pairs from the post and picks the starting page from a field id and value
 * index. It then inflates the layout and hands control to display(), which wires the delegate and
 * the progress dots. currentIndex is the shared state: setIndex and the delegate's didShowView
 * write it, and getFieldId and getOffset read it. Image pages place their caption relative to the
 * scaled image and redo this on layout, after loading, after a pinch and on configuration change.
 */
package com.google.apps.dots.android.app.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.util.Pair;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.store.ErrorHandledCallback;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.android.app.store.UiThreadErrorHandledCallback;
import com.google.apps.dots.android.app.sync.OfflineSyncException;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.AnimationUtil;
import com.google.apps.dots.android.app.util.Dimensions;
import com.google.apps.dots.android.app.util.ItemUtil;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.widget.PagedWidgetList.LayoutContext;
import com.google.apps.dots.android.app.widget.PagedWidgetList.PagedWidgetListDelegate;
import com.google.apps.dots.shared.FieldIds;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.protos.dots.DotsShared;
import com.google.protos.dots.DotsShared.Item;
import com.google.protos.dots.DotsShared.Item.Type;
import com.google.protos.dots.DotsShared.Item.Value.Product.UserReview;

import java.math.BigInteger;
import java.util.List;

/**
 * A view that holds zero or more pieces of media associated with a post.
 */
public class MediaDrawer extends FrameLayout {

  /**
   * Free space below the image, compared directly with underImageSpace; above this the caption may
   * go under the image.
   */
  private static final int MIN_CAPTION_DIP_HEIGHT = 150;
  /**
   * Converted to pixels in setupCaptionView and used as the smallest caption width.
   */
  private static final int MIN_CAPTION_DIP_WIDTH = 250;

  /**
   * Only items of these types become pages, and getView has a case for each of them.
   */
  private static final List<Type> SUPPORTED_MEDIA_TYPES = ImmutableList.of(Type.VIDEO,
      Type.LOCATION, Type.IMAGE, Type.PRODUCT, Type.STREAMING_VIDEO);
  private static final int CAPTION_FADE_DURATION = 500; // ms

  private final DotsShared.Post post;
  private final DotsActivity activity;
  /**
   * One pair per page in post order: the item and an index into its value list, so an item with
   * three values yields three pages.
   */
  private final List<Pair<Item, Integer>> currentItems;
  private final LayoutInflater layoutInflater;
  private final PagedWidgetList pagedWidgetList;
  private final ProgressDots progressDots;
  private Navigator navigator;
  private AndroidUtil util;
  /**
   * Position in currentItems of the shown page; it stays 0 when setIndex finds no match.
   */
  private int currentIndex = 0;
  /**
   * When true, only the initial field's items are shown, and a streaming video starts at once and
   * finishes the activity when it completes.
   */
  private final boolean restrictToSingleField;

  /**
   * Equals 2^64, added to a negative long to get its unsigned value.
   */
  private static final BigInteger B64 = BigInteger.ZERO.setBit(64);

  /**
   * Must run before setIndex, which calls the navigator.
   */
  private void dotsDepend() {
    navigator = DotsDepend.getInstance(Navigator.class);
    util = DotsDepend.getInstance(AndroidUtil.class);
  }

  public MediaDrawer(DotsActivity activity, DotsShared.Post post, String initialFieldId, int initialIndex,
      boolean restrictToSingleField) {
    super(activity);
    this.post = post;
    this.activity = activity;
    this.restrictToSingleField = restrictToSingleField;
    dotsDepend();
    // currentItems must be filled before setIndex searches it, and setIndex runs before any view
    // exists.
    currentItems = getMediaToDisplay(initialFieldId, restrictToSingleField);
    setIndex(initialFieldId, initialIndex);
    layoutInflater = LayoutInflater.from(activity);
    layoutInflater.inflate(R.layout.media_drawer, this, true);
    pagedWidgetList = (PagedWidgetList) findViewById(R.id.mediaDrawerPagedWidgetList);
    pagedWidgetList.setSaveEnabled(false);
    pagedWidgetList.setBackgroundColor(Color.TRANSPARENT);
    progressDots = (ProgressDots) findViewById(R.id.mediaDrawerProgressDots);
    // The bottom margin set below centres the dots within a navbar-high strip: for a 48 px navbar
    // and 12 px dots it is (48 - 12) / 2 = 18 px.
    progressDots.setBackgroundColor(Color.TRANSPARENT);
    ((MarginLayoutParams) progressDots.getLayoutParams()).bottomMargin =
        (getResources().getDimensionPixelSize(R.dimen.navbar_height)
            - getResources().getDimensionPixelSize(R.dimen.chrome_bar_large_dot_size)) / 2;
    // Runs last, because it needs the found views and the final currentIndex.
    display();
  }

  /**
   * True only when there is exactly one page and it is a video or location item, whose screen
   * setIndex may already have opened through the navigator.
   */
  public boolean isRedundant() {
    return currentItems.size() == 1
        && Sets
            .newHashSet(new Type[] {Type.VIDEO, Type.LOCATION})
            .contains(ItemUtil.getItemType(currentItems.get(0).first));
  }

  /**
   * Linear search for the first pair whose field id and value index both match; with no match
   * currentIndex stays as it was. It does not reload the paged list, so a call after construction
   * changes only what getFieldId and getOffset report.
   */
  public void setIndex(String fieldId, int index) {
    for (int i = 0; i < currentItems.size(); ++i) {
      Pair<Item, Integer> itemPair = currentItems.get(i);
      Item item = itemPair.first;
      int j = itemPair.second;
      if (item.getFieldId().equals(fieldId) && j == index) {
        currentIndex = i;
        // A video or location target opens its own screen at once instead of waiting for a tap.
        if (ItemUtil.getItemType(item).equals(Type.VIDEO)) {
          navigator.showVideo(activity, item);
        } else if (ItemUtil.getItemType(item).equals(Type.LOCATION)) {
          navigator.showLocation(activity, item);
        }
        break;
      }
    }
  }

  /**
   * Returns the empty string when currentIndex is out of range, as when the post has no
   * displayable media.
   */
  public String getFieldId() {
    return (currentIndex < currentItems.size()) ? currentItems.get(currentIndex).first
        .getFieldId() : "";
  }

  /**
   * Returns the value index of the shown page, or -1 in the same out-of-range case as getFieldId.
   */
  public int getOffset() {
    return (currentIndex < currentItems.size()) ? currentItems.get(currentIndex).second : -1;
  }

  private void display() {
    progressDots.setPageCount(currentItems.size());
    // The dots are shown only when there are at least two pages to move between.
    progressDots.setVisibility(currentItems.size() > 1 ? View.VISIBLE : View.GONE);
    pagedWidgetList.setDelegate(new PagedWidgetListDelegate() {

      // All pages sit in a single group 0; any other group reports zero views and a null view.
      @Override
      public int getGroupCount() {
        return 1;
      }

      @Override
      public int getViewCount(int groupIndex) {
        return (groupIndex == 0) ? currentItems.size() : 0;
      }

      @Override
      public View getView(int groupIndex, int subpageIndex, LayoutContext layoutContext) {
        return (groupIndex == 0) ? MediaDrawer.this.getView(subpageIndex) : null;
      }

      @Override
      public void didShowView(int groupIndex, int position) {
        if (groupIndex == 0) {
          // Keeps currentIndex in step with swipes, so getFieldId and getOffset describe the
          // visible page.
          currentIndex = position;
          progressDots.setPageNumber(position);
        }
      }

      @Override
      public void subpageDidChange(int pageIndex, int pageCount, boolean isPageCountFinal) {
      }
    });
    // Builds group 0 with the page chosen by setIndex shown first.
    pagedWidgetList.reloadViews(0, currentIndex);
  }

  /**
   * The filters run in order: field restriction, supported type, then exclusion of
   * FieldIds.NON_MEDIA_FIELDS. An item with zero values contributes no pages.
   */
  private List<Pair<Item, Integer>> getMediaToDisplay(String fieldId, boolean restrictToSingleField) {
    List<Pair<Item, Integer>> items = Lists.newArrayList();
    for (Item item : post.getItemList()) {
      if (!restrictToSingleField || item.getFieldId().equals(fieldId)) {
        if (SUPPORTED_MEDIA_TYPES.contains(ItemUtil.getItemType(item))) {
          if (!FieldIds.NON_MEDIA_FIELDS.contains(item.getFieldId())) {
            for (int i = 0; i < item.getValueCount(); i++) {
              items.add(new Pair<Item, Integer>(item, i));
            }
          }
        }
      }
    }
    return items;
  }

  /**
   * Builds a page on request from the delegate by dispatching on the item type to the matching
   * builder.
   */
  private View getView(int index) {
    Pair<Item, Integer> itemPair = currentItems.get(index);
    Item item = itemPair.first;
    Item.Value value = item.getValue(itemPair.second);
    View result = null;
    switch (ItemUtil.getItemType(item)) {
      case IMAGE:
        result = getImageView(value.getImage());
        break;
      case PRODUCT:
        result = getProductView(value.getProduct());
        break;
      case VIDEO:
        result = getVideoView(item, value.getVideo());
        break;
      case LOCATION:
        result = getLocationView(item, value.getLocation());
        break;
      case STREAMING_VIDEO:
        result = getStreamingVideoView(item, value.getStreamingVideo());
        break;
      default:
        break;
    }

    // Each page's root view gets a touch listener whose confirmed single tap toggles the activity
    // chrome.
    final GestureDetector detector =
        new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
          @Override
          public boolean onSingleTapConfirmed(MotionEvent e) {
            activity.toggleChromeVisibility();
            return false;
          }
        });
    result.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent ev) {
        return detector.onTouchEvent(ev);
      }
    });
    return result;
  }

  /**
   * Prefers the scaled size reported by a DotsImageView and falls back to the bitmap drawable's
   * size; callers treat a null result as no usable image.
   */
  private static Dimensions getScaledDimensions(ImageView imageView) {
    Dimensions dims = null;
    if (imageView instanceof DotsImageView) {
      dims = ((DotsImageView) imageView).getScaledDimensions();
    }
    if (dims == null) {
      dims = Dimensions.fromBitmapDrawable(imageView);
    }
    return dims;
  }

  /**
   * Returns the appropriate View for displaying an Image
   */
  public View getImageView(Item.Value.Image image) {
    // Inflated without a parent, because the paged list attaches the page itself.
    View view = layoutInflater.inflate(R.layout.image_drawer_item, null);
    final TextView captionView = (TextView) view.findViewById(R.id.caption);
    final ScrollView captionContainer = (ScrollView) view.findViewById(R.id.caption_container);
    final ProgressBar spinner = (ProgressBar) view.findViewById(R.id.spinner);
    final AsyncImageView imageView = (AsyncImageView) view.findViewById(R.id.image);
    String caption = image.getCaption();
    // With a caption, taps and pinches also drive the caption; without one, a tap only toggles the
    // chrome.
    if (!Strings.isNullOrEmpty(caption)) {
      // Repositions the caption each time the image view lays out.
      imageView.setRunOnLayout(new Runnable() {
        @Override
        public void run() {
          Dimensions dims = getScaledDimensions(imageView);
          setupCaptionView(captionView, captionContainer, dims);
        }
      });
      // Hides the caption while the image is being scaled.
      imageView.setRunOnScaleBegin(new Runnable() {
        @Override
        public void run() {
          captionContainer.setVisibility(View.GONE);
        }
      });
      captionView.setText(caption);
      final GestureDetector detector =
          new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
              // The direction is 0 when the caption is invisible and 1 otherwise, so each tap
              // flips it together with the chrome.
              int fadeDirection = (captionContainer.getVisibility() == View.INVISIBLE) ? 0 : 1;
              AnimationUtil.fade(captionContainer, CAPTION_FADE_DURATION, fadeDirection, null);
              activity.toggleChromeVisibility();
              return false;
            }
          });
      final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(),
          new OnScaleGestureListener() {
            // Visibility from before the pinch, restored when the pinch ends.
            private int viewVisibility = View.INVISIBLE;

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
              Dimensions dims = getScaledDimensions(imageView);
              setupCaptionView(captionView, captionContainer, dims);
              // Restores the remembered visibility after re-placing the caption for the new image
              // size, fading it when it was visible.
              captionContainer.setVisibility(viewVisibility);
              if (viewVisibility == View.VISIBLE) {
                AnimationUtil.fade(captionContainer, CAPTION_FADE_DURATION, 0, null);
              }
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
              // Saves the current visibility before hiding the caption for the gesture.
              viewVisibility = captionContainer.getVisibility();
              captionContainer.setVisibility(View.INVISIBLE);
              return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
              return false;
            }
          });
      imageView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
          // The scale detector sees every event but its result is ignored; the tap detector's
          // result is returned.
          scaleDetector.onTouchEvent(ev);
          return detector.onTouchEvent(ev);
        }
      });
    } else {

      final GestureDetector detector =
          new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
              activity.toggleChromeVisibility();
              return false;
            }
          });
      imageView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
          return detector.onTouchEvent(ev);
        }
      });
    }
    // Loads the image with the default transform; the spinner stays until the callback hides it.
    imageView.setAttachmentId(image.getAttachmentId(), util.getDefaultTransform(),
        new UiThreadErrorHandledCallback<Void>(activity) {
          @Override
          public void onSuccessUi(Void v) {
            Dimensions dims = getScaledDimensions(imageView);
            // A load that yields no dimensions is handled as a failure with a null cause, which
            // shows the not-found message.
            if (dims == null) {
              onExceptionUi(null);
            } else {
              spinner.setVisibility(View.GONE);
              imageView.centerInside();
              imageView.setVisibility(View.VISIBLE);
              setupCaptionView(captionView, captionContainer, dims);
            }
          }

          @Override
          public void onExceptionUi(Throwable e) {
            spinner.setVisibility(View.GONE);
            // An offline sync failure gets its own message; any other failure shows the not-found
            // text.
            if (e instanceof OfflineSyncException) {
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

  /**
   * Recompute the caption's size and position when screen orientation changes.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Works on the current page; captionView is null on a page without a caption, and the
    // recomputation is skipped then or when the image has no size.
    View currentView = pagedWidgetList.getCurrentView();
    TextView captionView = (TextView) currentView.findViewById(R.id.caption);
    ScrollView captionContainer = (ScrollView) currentView.findViewById(R.id.caption_container);
    AsyncImageView imageView = (AsyncImageView) currentView.findViewById(R.id.image);
    Dimensions dims = getScaledDimensions(imageView);
    if (captionView != null) {
      if (dims != null) {
        setupCaptionView(captionView, captionContainer, dims);
      }
    }
  }

  /**
   * Shows the message as a wrap-content caption centred over the page.
   */
  private void setupErrorCaptionView(TextView captionView, String message) {
    captionView.setText(message);
    captionView.setVisibility(View.VISIBLE);
    captionView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

  }

  /**
   * Sizes and places the caption around the scaled image. Example: 1280 px screen, 50 px status
   * bar, 100 px navbar and 600 px image give displayHeight 1230, imageCenter min(915, 1130) = 915,
   * availSpace 315 and underImageSpace 215.
   */
  private void setupCaptionView(TextView captionView, ScrollView captionContainer,
      Dimensions dims) {
    // With no caption text the container is hidden and nothing is laid out.
    if (captionView.getText() == null || Strings.isNullOrEmpty(captionView.getText().toString())) {
      captionContainer.setVisibility(View.INVISIBLE);
      return;
    }
    int displayHeight = util.getMetrics().heightPixels
        - getResources().getDimensionPixelSize(R.dimen.status_bar_height);
    int navbarHeight = getResources().getDimensionPixelSize(R.dimen.navbar_height);

    int imageHeight = Math.min(displayHeight, dims.height);
    int imageCenter = Math.min((imageHeight + displayHeight) / 2, displayHeight - navbarHeight);
    int availSpace = Math.max((displayHeight - imageHeight) / 2, 0);
    int underImageSpace = Math.max(availSpace - navbarHeight, 0);
    int paddingPixel = (int) util.getPixelsFromDips(5);
    // The caption goes under the image when there is more than the threshold of free space there,
    // or when its earlier measured height fits; in the example 215 > 150, so it goes under.
    Boolean captionUnderImage = (underImageSpace > MIN_CAPTION_DIP_HEIGHT)
        | captionView.getMeasuredHeight() < underImageSpace;

    // Width is the image width but at least 250 dp, capped at the screen width; a 400 px image at
    // density 2 gives max(400, 500) = 500 px.
    int captionWidth = (int) Math.max(dims.width, util.getPixelsFromDips(MIN_CAPTION_DIP_WIDTH));
    captionWidth = Math.min(util.getMetrics().widthPixels, captionWidth);
    captionView
        .measure(MeasureSpec.makeMeasureSpec(captionWidth, MeasureSpec.EXACTLY),
            MeasureSpec.UNSPECIFIED);
    // Height is capped by the space under the image, or by a quarter of the display when the
    // caption overlays the image.
    int maxHeight = captionUnderImage ? underImageSpace : displayHeight / 4;
    // Adds 5 dp padding above and below: a measured 80 px at density 2 gives 100 px, under the 215
    // px cap.
    int captionHeight = Math.min(captionView.getMeasuredHeight() + paddingPixel * 2, maxHeight);
    captionContainer
        .measure(MeasureSpec.makeMeasureSpec(captionWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(captionHeight, MeasureSpec.EXACTLY));

    int captionBottomMargin = 0;
    int captionTopMargin = 0;
    // Under the image in the example: top margin 915, bottom max(100, 315 - 100) = 215. Over the
    // image, the caption sits above the image centre but at least navbar plus caption height from
    // the top.
    if (captionUnderImage) {
      captionTopMargin = imageCenter;
      captionBottomMargin = Math.max(navbarHeight, availSpace - captionHeight);
    } else {
      captionBottomMargin = Math.max(navbarHeight, availSpace);
      captionTopMargin = Math.max(imageCenter - captionHeight, navbarHeight + captionHeight);
    }

    LayoutParams captionlayoutParams =
        new FrameLayout.LayoutParams(captionWidth, captionHeight,
            Gravity.CENTER_HORIZONTAL);
    captionlayoutParams.setMargins(0, captionTopMargin, 0, captionBottomMargin);
    captionContainer.setLayoutParams(captionlayoutParams);

    // A one-line caption is centred and a longer one is left-aligned.
    boolean captionCentered = captionView.getLineCount() == 1;
    captionView.setGravity(captionCentered ? Gravity.CENTER : Gravity.LEFT);
    // Every path leaves the container invisible; taps and the end of a pinch make it visible
    // again.
    captionContainer.setVisibility(View.INVISIBLE);
  }

  /**
   * Returns the appropriate View for displaying a Video.
   */
  public View getVideoView(final Item originalItem, Item.Value.Video video) {
    // Shows the thumbnail caption as a title, or hides the title when the caption is empty.
    View view = layoutInflater.inflate(R.layout.video_drawer_item, null);
    TextView titleView = (TextView) view.findViewById(R.id.title);
    String caption = video.getThumbnail().getCaption();
    if (!Strings.isNullOrEmpty(caption)) {
      titleView.setText(caption);
    } else {
      titleView.setVisibility(View.GONE);
    }
    String attachmentId = video.getThumbnail().getAttachmentId();
    // The thumbnail stays hidden until it loads, and without an attachment id it is never
    // requested.
    if (!Strings.isNullOrEmpty(attachmentId)) {
      final AsyncImageView imageView = (AsyncImageView) view.findViewById(R.id.image);
      imageView.setAttachmentId(attachmentId, util.getDefaultTransform(),
          new UiThreadErrorHandledCallback<Void>(activity) {
            @Override
            public void onSuccessUi(Void v) {
              imageView.centerInside();
              imageView.setVisibility(View.VISIBLE);
            }
          });
    }
    final GestureDetector detector =
        new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
          @Override
          public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed tap opens the full video screen for the original item.
            navigator.showVideo(activity, originalItem);
            return true;
          }
        });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent ev) {
        return detector.onTouchEvent(ev);
      }
    });
    return view;
  }

  /**
   * Returns the appropriate View for displaying a Video.
   */
  public View getStreamingVideoView(final Item originalItem, Item.Value.StreamingVideo video) {
    // Plays inline: an attachment id is used when present, otherwise the original URI, with a
    // missing URI parsed as the empty string.
    final MediaView videoPlayer = new MediaView(getContext(), new AsyncHelper());
    if (video.hasAttachmentId()) {
      videoPlayer.setAttachmentId(video.getAttachmentId());
    } else {
      Uri uri = Uri.parse(Strings.nullToEmpty(video.getOriginalUri()));
      videoPlayer.setVideoUri(uri);
    }
    // With a single restricted field, playback starts at once and the activity finishes when the
    // video ends.
    if (restrictToSingleField) {
      videoPlayer.setOnCompletionListener(new OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          activity.finish();
        }
      });
      videoPlayer.start();
    }
    return videoPlayer;
  }

  /**
   * Gives the unsigned decimal form of a long: -1 becomes -1 + 2^64 = 18446744073709551615, and
   * non-negative values print unchanged.
   */
  public static String toUnsignedString(long i) {
    return (i >= 0) ? Long.toString(i) : BigInteger.valueOf(i).add(B64).toString();
  }

  /**
   * Hides the TextView with the given id when the text is null or empty; the view must contain
   * that TextView.
   */
  public void setTextViewOrHide(View view, int id, String text) {
    TextView textView = ((TextView) view.findViewById(id));
    if (!Strings.isNullOrEmpty(text)) {
      textView.setText(text);
    } else {
      textView.setVisibility(View.GONE);
    }
  }

  /**
   * Returns the appropriate View for displaying a Product.
   */
  private View getProductView(final Item.Value.Product product) {
    // Fills a product page: name, description, price range, store count, rating, reviews and a buy
    // button.
    View view = layoutInflater.inflate(R.layout.product_drawer_item, null);

    setTextViewOrHide(view, R.id.title, product.getName());
    setTextViewOrHide(view, R.id.description, product.getDescription());
    // The price text is formatted from the low and high prices, so it is never empty and that
    // field is always shown.
    setTextViewOrHide(view, R.id.price, getResources().getString(
        R.string.product_low_high,
        product.getLowPrice(),
        product.getHighPrice()));
    setTextViewOrHide(view, R.id.metadata, getResources().getQuantityString(
        R.plurals.product_stores, product.getNumStores()));

    RatingBar ratings = (RatingBar) view.findViewById(R.id.rating);
    ratings.setRating(product.getAvgRating());
    setTextViewOrHide(view, R.id.rating_count, getResources().getQuantityString(
        R.plurals.product_reviewers, product.getNumReviews()));
    ListView productReviewList = (ListView) view.findViewById(R.id.product_review_list);
    ArrayAdapter<UserReview> productReviewAdapter = new ProductReviewAdapter(
        getContext(), product.getReviewsList());
    productReviewList.setAdapter(productReviewAdapter);

    Button buyButton = (Button) view.findViewById(R.id.buy_button);
    buyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the product detail page, passing the catalog id as an unsigned decimal so that
        // negative ids stay valid.
        navigator.showUrl(getContext(),
            "http://www.google.com/m/products/detail?source=desktop&cid="
                + toUnsignedString(product.getCatalogId()));
      }
    });

    String attachmentId = product.getThumbnail().getAttachmentId();
    if (!Strings.isNullOrEmpty(attachmentId)) {
      final AsyncImageView imageView = (AsyncImageView) view.findViewById(R.id.thumbnail);
      // Requests the thumbnail at up to 200x200 without cropping or upscaling; it becomes visible
      // only on success.
      Transform transform = new Transform.Builder()
          .dimensions(200, 200)
          .noCrop(true)
          .noUpscale(true)
          .build();
      imageView.setAttachmentId(attachmentId, transform, new ErrorHandledCallback<Void>() {
        @Override
        public void onSuccess(Void v) {
          imageView.setVisibility(View.VISIBLE);
        }
      });
    }
    return view;
  }

  /**
   * Resource id 0 is passed because getView inflates its own row layout, reusing convertView when
   * one is given.
   */
  private class ProductReviewAdapter extends ArrayAdapter<UserReview> {
    public ProductReviewAdapter(Context context, List<UserReview> reviews) {
      super(context, 0, reviews);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      UserReview item = getItem(position);

      if (convertView == null) {
        convertView = layoutInflater.inflate(R.layout.product_review_item, parent, false);
      }
      RatingBar ratings = (RatingBar) convertView.findViewById(R.id.rating);
      ratings.setRating(item.getRating());
      setTextViewOrHide(convertView, R.id.title, item.getTitle());
      setTextViewOrHide(convertView, R.id.metadata, getResources().getString(
          R.string.product_publisher, item.getPublisher()));
      setTextViewOrHide(convertView, R.id.comment, item.getComment());
      return convertView;
    }
  }

  /**
   * Returns the appropriate View for displaying a location.
   *
   * @param originalItem The item containing the location.
   */
  private View getLocationView(final Item originalItem, final Item.Value.Location location) {
    // Fills the page with a centre-cropped map thumbnail requested at its own stored width and
    // height.
    AsyncImageView imageView = new AsyncImageView(activity);
    imageView.setScaleType(ScaleType.CENTER_CROP);
    imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    Item.Value.Image thumb = location.getThumbnail();
    Transform transform = new Transform.Builder()
        .dimensions(thumb.getWidth(), thumb.getHeight())
        .noCrop(true)
        .noUpscale(true)
        .build();
    imageView.setAttachmentId(thumb.getAttachmentId(), transform);

    final GestureDetector detector =
        new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
          @Override
          public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed tap opens the location screen for the original item.
            navigator.showLocation(activity, originalItem);
            return true;
          }
        });
    imageView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent ev) {
        return detector.onTouchEvent(ev);
      }
    });

    return imageView;
  }
}
