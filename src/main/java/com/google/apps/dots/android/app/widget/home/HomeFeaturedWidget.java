/*
 * Shows one featured post as a card: a background image, with a frame over it holding the post
 * title, edition icon, edition name and relative date. updateFeatured fills the card and hides the
 * frame, and showFeaturedInfo later slides the frame up into view. A tap on the frame, or a tap on
 * the image that moves less than the touch slop, opens the post recorded by the last update. While
 * the frame is pressed its background switches to the selected colour. Once an image is set, it is
 * replaced by a fallback drawable when it is not a bitmap at least minCandySize on each side.
 */
package com.google.apps.dots.android.app.widget.home;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.DotsInstrumentation;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.MotionHelper;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.RelDate;
import com.google.apps.dots.android.app.widget.AsyncImageView;
import com.google.apps.dots.android.app.widget.CacheableAttachmentView;
import com.google.apps.dots.android.app.widget.DotsWidget;
import com.google.apps.dots.android.app.widget.DotsWidgetStatusListener;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsShared;

public class HomeFeaturedWidget extends FrameLayout implements DotsWidget {

  /**
   * Length of the slide-in animation, in milliseconds.
   */
  private static final int FEATURED_ANIMATION_DURATION = 650;

  private final RelativeLayout featuredFrame;
  private final AsyncImageView featuredImage;
  private final TextView featuredTitle;
  private final CacheableAttachmentView featuredAppIcon;
  private final TextView featuredAppTitle;
  private final TextView featuredAppDate;

  private final MotionHelper motionHelper;
  private final Transform iconTransform;
  private final int minCandySize;
  private RelDate relDate;
  /**
   * Left, top, right and bottom padding captured from the inflated layout.
   */
  private final int[] featuredFramePadding = new int[4];;

  public HomeFeaturedWidget(Context context, AndroidUtil androidUtil) {
    super(context);
    this.motionHelper = new MotionHelper(context);
    dotsDepend();
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.home_featured_item, this, true);

    // Find the size to use for candybox images.
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    int smallestScreenDim = Math.min(metrics.widthPixels, metrics.heightPixels);
    // Half the smallest screen dimension, capped at 241.
    minCandySize = Math.min(241, smallestScreenDim / 2);


    featuredFrame = (RelativeLayout) findViewById(R.id.featuredFrame);
    featuredImage = (AsyncImageView) findViewById(R.id.featuredImage);
    featuredTitle = (TextView) findViewById(R.id.featuredTitle);
    featuredAppIcon = (CacheableAttachmentView) findViewById(R.id.featuredAppIcon);
    featuredAppTitle = (TextView) findViewById(R.id.featuredAppTitle);
    featuredAppDate = (TextView) findViewById(R.id.featuredAppDate);
    // Store featuredFrame padding for select/unselect state change.
    featuredFramePadding[0] = featuredFrame.getPaddingLeft();
    featuredFramePadding[1] = featuredFrame.getPaddingTop();
    featuredFramePadding[2] = featuredFrame.getPaddingRight();
    featuredFramePadding[3] = featuredFrame.getPaddingBottom();

    // On touch highlight the widget.
    featuredFrame.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_POINTER_DOWN:
            featuredFrame.setBackgroundColor(getResources().getColor(
                R.color.featured_frame_background_selected));
            // Re-applies the padding captured at construction after the background change, so the
            // frame keeps the same padding in both pressed states.
            featuredFrame.setPadding(featuredFramePadding[0], featuredFramePadding[1],
                featuredFramePadding[2], featuredFramePadding[3]);
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_OUTSIDE:
          case MotionEvent.ACTION_POINTER_UP:
            featuredFrame.setBackgroundColor(getResources().getColor(
                R.color.featured_frame_background));
            featuredFrame.setPadding(featuredFramePadding[0], featuredFramePadding[1],
                featuredFramePadding[2], featuredFramePadding[3]);
            break;
          default:
            break;
        }
        // Returning false leaves the event unconsumed, so the frame's click listener still fires.
        return false;
      }
    });

    // When clicking on the frame navigate to the post.
    featuredFrame.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        navigateToPost();
      }
    });

    // Tapping the image navigates to the post.
    featuredImage.setOnTouchListener(new OnTouchListener() {
      // Raw screen coordinates of the last ACTION_DOWN on the image.
      private float lastDownX;
      private float lastDownY;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          lastDownX = event.getRawX();
          lastDownY = event.getRawY();
          // Consuming ACTION_DOWN is needed for this listener to receive the matching ACTION_UP.
          return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
          float dx = Math.abs(event.getRawX() - lastDownX);
          float dy = Math.abs(event.getRawY() - lastDownY);
          // Guard against small moves between each ACTION_DOWN/UP
          if (Math.max(dx, dy) < motionHelper.getTouchSlop()) {
            navigateToPost();
            return true;
          }
        }
        return false;
      }
    });

    int iconSize = context.getResources().getDimensionPixelSize(R.dimen.home_app_icon_size);
    // Square transform at the home app icon size, applied to the edition icon.
    iconTransform = new Transform.Builder().dimensions(iconSize, iconSize).build();
  }

  /**
   * Set by updateFeatured; while it is null, taps do nothing.
   */
  private String featuredPostId;
  protected Navigator navigator;

  private void dotsDepend() {
    navigator = DotsDepend.getInstance(Navigator.class);
    relDate = DotsDepend.getInstance(RelDate.class);
  }

  private void navigateToPost() {
    if (featuredPostId != null) {
      // Requires the widget's context to be a DotsActivity, because of the cast.
      navigator.showPost((DotsActivity) getContext(), featuredPostId);
    }
  }

  @Override
  public void scrollToPageFraction(float pageFraction) {
  }

  @Override
  public void setStatusListener(DotsWidgetStatusListener statusListener) {
    // Not used.
  }

  /**
   * A fallback applies only for a positive resource id, and the current image must not be a
   * BitmapDrawable at least minCandySize wide and tall. Example with minCandySize 241: a 300x200
   * bitmap fails on height, so the fallback replaces it; a non-bitmap drawable or no drawable also
   * gets the fallback.
   */
  private void loadfallbackImageIfNeeded(int fallbackImageResId) {
    boolean fallbackNeeded = fallbackImageResId > 0;
    Drawable d = featuredImage.getDrawable();
    if (d instanceof BitmapDrawable) {
      BitmapDrawable image = (BitmapDrawable) d;
      int w = image.getIntrinsicWidth();
      int h = image.getIntrinsicHeight();
      if (w >= minCandySize && h >= minCandySize) {
        fallbackNeeded = false;
      }
    }
    if (fallbackNeeded) {
      featuredImage.setImageResource(fallbackImageResId);
    }
  }

  /**
   * Updates the candypane and hides the featured info.
   */
  public void updateFeatured(final String appIconId, final String appTitle,
      String backgroundAttachmentId, final int fallbackImageResId,
      DotsShared.PostSummary postSummary) {
    // When the instrumentation flag disables featured content, the widget keeps whatever it showed
    // before.
    if (DotsInstrumentation.disableFeatured()) {
      return;
    }
    // The info frame stays hidden until a caller invokes showFeaturedInfo.
    hideFeaturedInfo();
    // The callback is registered before the attachment is requested, so it is already in place
    // when that load sets an image.
    featuredImage.runWhenImageSet(new Runnable() {
      @Override
      public void run() {
        loadfallbackImageIfNeeded(fallbackImageResId);
      }
    });
    // backgroundAttachmentId may be null when neither a post image nor a splash was found.
    featuredImage.setAttachmentId(backgroundAttachmentId, new Transform.Builder()
        .noDownQuality(true).build());

    if (Strings.isNullOrEmpty(appIconId)) {
      featuredAppIcon.setVisibility(View.GONE);
      // Clearing the attachment keeps a reused widget from showing the previous edition's icon.
      featuredAppIcon.setAttachmentId(null, null);
    } else {
      featuredAppIcon.setVisibility(View.VISIBLE);
      featuredAppIcon.setAttachmentId(appIconId, iconTransform);
    }
    if (null != postSummary) {
      String relativeTime = relDate.relativePastTimeString(postSummary.getUpdated());
      featuredAppTitle.setText(appTitle + " - ");
      featuredAppDate.setText(relativeTime + "  "); // Extra padding between text and card edge
      featuredTitle.setText(postSummary.getTitle());
      featuredPostId = postSummary.getPostId();
    } else {
      // Without a post summary, all texts are cleared and the post id is reset, so taps do
      // nothing.
      featuredTitle.setText(null);
      featuredAppTitle.setText(null);
      featuredAppDate.setText(null);
      featuredPostId = null;
    }
  }

  public void showFeaturedInfo() {
    if (!DotsInstrumentation.disableFeatured()) {
      // Moves on the Y axis from one full view height below its place (1.0 relative to self) up to
      // its resting position.
      TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
          Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
          Animation.RELATIVE_TO_SELF, 0.0f);
      anim.setDuration(FEATURED_ANIMATION_DURATION);
      anim.setInterpolator(new DecelerateInterpolator(0.8f));

      // The animation is attached and started before the frame becomes visible, so the frame first
      // appears at the start of the slide.
      featuredFrame.setAnimation(anim);
      anim.startNow();
      featuredFrame.setVisibility(View.VISIBLE);
    }
  }

  public void hideFeaturedInfo() {
    // INVISIBLE, not GONE, so the frame keeps its layout space while hidden.
    featuredFrame.setVisibility(View.INVISIBLE);
  }
}
