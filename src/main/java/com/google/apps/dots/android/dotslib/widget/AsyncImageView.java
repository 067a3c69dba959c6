/*
 * Shows a bitmap loaded off the UI thread, as the image or as the background drawable depending on
 * useBackgroundDrawable. Each load through setAttachmentId or setHref gets a fresh
 * ViewUpdaterCallback, held in updater. Installing a new one detaches the old one, so results that
 * arrive late for an earlier request are dropped and not shown. The store delivers a
 * TransformAttachment, its bitmap is pulled on the decode queue, and a FastHandler posts it back
 * to be set on the view. Detaching from the window can recycle the bitmap, attaching restarts the
 * load, and one-shot runnables let callers react once an image is set.
 */
package com.google.apps.dots.android.dotslib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;

import com.google.apps.dots.android.dotslib.DotsDepend;
import com.google.apps.dots.android.dotslib.R;
import com.google.apps.dots.android.dotslib.activity.DotsActivity;
import com.google.apps.dots.android.dotslib.async.AsyncHelper;
import com.google.apps.dots.android.dotslib.async.DotsAsyncTask;
import com.google.apps.dots.android.dotslib.async.DotsCallback;
import com.google.apps.dots.android.dotslib.async.QueueTask;
import com.google.apps.dots.android.dotslib.store.DotsStore;
import com.google.apps.dots.android.dotslib.store.ErrorHandledCallback;
import com.google.apps.dots.android.dotslib.store.Transform;
import com.google.apps.dots.android.dotslib.store.TransformAttachment;
import com.google.apps.dots.android.dotslib.util.AndroidUtil;
import com.google.apps.dots.android.dotslib.util.FastHandler;
import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.apps.dots.android.dotslib.util.RetryWithGC;
import com.google.common.base.Strings;

public class AsyncImageView extends DotsImageView {

  private static final Logd LOGD = Logd.get(AsyncImageView.class);

  private final AndroidUtil util = DotsDepend.util();
  private final DotsStore store = DotsDepend.dotsStore();

  /**
   * Owns the background tasks started by this view, so onDetachedFromWindow can cancel all of them
   * with one call.
   */
  protected final AsyncHelper asyncHelper = new AsyncHelper();

  private String attachmentId;
  private Transform transform;
  /**
   * This is the callback for the load in progress or last finished. Null means no load is active:
   * for example after a resource image, after an empty id, or after detaching with recycleOnDetach
   * set.
   */
  private ViewUpdaterCallback updater;

  /**
   * When true, images are set as the background drawable and not as the image drawable, and
   * clearDrawable clears the background.
   */
  private boolean useBackgroundDrawable = false;

  // Clears the bitmap when the view is detached from its window.
  private boolean recycleOnDetach = true;
  /**
   * This is tracked here because setImageResource's posted result and setRecycleOnDetach must know
   * whether the view is currently on screen.
   */
  private boolean isAttachedToWindow = false;

  private Runnable runWhenImageSet;
  private Runnable runOnLayout;
  private Runnable runOnScaleBegin;

  public AsyncImageView(Context context) {
    this(context, null);
  }

  public AsyncImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a =
        context.obtainStyledAttributes(attrs, R.styleable.AsyncImageView, defStyle, 0);
    if (a != null) {
      useBackgroundDrawable = a.getBoolean(R.styleable.AsyncImageView_useBackgroundDrawable, false);
      a.recycle();
    }
  }

  public void setUseBackgroundDrawable(boolean value) {
    useBackgroundDrawable = value;
  }

  public String getAttachmentId() {
    return attachmentId;
  }

  public void setAttachmentId(String attachmentId, int widthDips, int heightDips) {
    // Convert to pixels for image dimension.
    int widthPixels = (int) util.getPixelsFromDips(widthDips);
    int heightPixels = (int) util.getPixelsFromDips(heightDips);
    setAttachmentId(attachmentId, new Transform.Builder().dimensions(widthPixels, heightPixels)
        .build());
  }

  public void setAttachmentId(String attachmentId, Transform transform) {
    setAttachmentId(attachmentId, transform, null);
  }

  /**
   * Load from local resource.
   */
  @Override
  public void setImageResource(final int resId) {
    // The attachment id and the active updater are cleared first, so onAttachedToWindow will not
    // restart an old attachment load over this resource image.
    attachmentId = null;
    clearDrawable();
    setViewUpdater(null);

    new QueueTask(DotsAsyncTask.Queue.DISK) {
      @Override
      protected void doInBackground() {
        new RetryWithGC<Void>() {
          @Override
          protected Void work() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false decodes the resource at its stored pixel size, with no density
            // scaling.
            options.inScaled = false;
            final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
            if (bitmap != null) {
              Handler handler = getHandler();
              // A null handler means the view is not attached to a window, so the bitmap is
              // recycled and never shown.
              if (handler == null) {
                bitmap.recycle();
              } else {
                asyncHelper.post(new Runnable() {
                  @Override
                  public void run() {
                    // The bitmap is dropped if the view was detached while recycleOnDetach is set,
                    // or if a newer attachment load has installed an updater since this decode
                    // started.
                    if (recycleOnDetach && !isAttachedToWindow || updater != null) {
                      bitmap.recycle();
                    } else {
                      setImageBitmap(bitmap);
                    }
                  }
                });
              }
            }
            return null;
          }

          @Override
          protected void onOom(OutOfMemoryError e, boolean afterGc) {
            LOGD.w("OutOfMemoryError (postGC: %b) setting image resource resId: %s", afterGc, resId);
          }
        }.run();
      }
    }.execute(asyncHelper);
  }

  private void clearDrawable() {
    // Recycles the bitmap of the drawable that is currently used before removing it. The bitmap
    // must therefore not be shown anywhere else.
    Drawable drawable = useBackgroundDrawable ? getBackground() : getDrawable();
    if (drawable instanceof BitmapDrawable) {
      Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
      if (bitmap != null) {
        bitmap.recycle();
      }
    }
    if (useBackgroundDrawable) {
      setBackgroundResource(0);
    } else {
      setImageDrawable(null);
    }
  }

  /**
   * Fetches the bitmap asynchronously from the store and updates self accordingly.
   */
  public void setAttachmentId(String attachmentId, Transform transform,
      DotsCallback<Void> extraCallback) {
    // Returns early when the same id is requested while a load for it is active or done. The extra
    // callback then succeeds at once without a new fetch.
    if (attachmentId != null && attachmentId.equals(this.attachmentId) && updater != null) {
      // Image is already set.
      if (extraCallback != null) {
        extraCallback.onSuccess(null);
      }
      return;
    }

    this.attachmentId = attachmentId;
    this.transform = transform;

    clearDrawable();

    if (!Strings.isNullOrEmpty(attachmentId)) {
      ViewUpdaterCallback updater = createUpdateViewCallback(attachmentId, extraCallback);
      setViewUpdater(updater);

      // Passes this.updater, the callback that setViewUpdater has just installed.
      store.getAttachment(attachmentId, transform, asyncHelper, this.updater);
    } else {
      setViewUpdater(null);
      // With no attachment nothing is loaded, so any waiting runWhenImageSet action runs right
      // away.
      callRunImageWhenSet();
    }
  }

  public void setRunOnLayout(Runnable runOnLayout) {
    this.runOnLayout = runOnLayout;
  }

  public void setRunOnScaleBegin(Runnable runOnScaleBegin) {
    this.runOnScaleBegin = runOnScaleBegin;
  }

  @Override
  protected void onScaleBegin() {
    super.onScaleBegin();
    if (runOnScaleBegin != null) {
      runOnScaleBegin.run();
      // The scale-begin action runs only once, and a new one must be set for the next time.
      runOnScaleBegin = null;
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    if (runOnLayout != null) {
      // Unlike the scale action, the layout action stays set and runs on every layout until the
      // view is detached.
      runOnLayout.run();
    }
  }

  /**
   * One instance is made per load. Once stayDetached is true, it ignores results that have not
   * been shown yet.
   */
  private abstract static class ViewUpdaterCallback
      extends ErrorHandledCallback<TransformAttachment> {
    protected final AsyncImageView view;
    protected boolean stayDetached;
    private final String tag;
    private TransformAttachment savedAttachment;
    private final DotsCallback<Void> nextCallback;

    public ViewUpdaterCallback(AsyncImageView view, String tag, DotsCallback<Void> extraCallback) {
      this.view = view;
      this.tag = tag;
      this.nextCallback = extraCallback;
    }

    public abstract void updateBitmap(Bitmap bitmap);

    public void detach() {
      LOGD.d("Detach %s", tag);
      stayDetached = true;
      // Detaching also recycles and clears the view's current bitmap, so a replaced load leaves no
      // stale image behind.
      view.clearDrawable();
    }

    @Override
    public void onSuccess(final TransformAttachment attach) {
      if (attach == null) {
        updateBitmap(null);
        if (nextCallback != null) {
          nextCallback.onSuccess(null);
        }
      } else {
        // The savedAttachment check makes sure the same attachment isn't decoded again.
        if (attach != savedAttachment && !stayDetached) {
          savedAttachment = attach;
          new QueueTask(DotsAsyncTask.Queue.DECODE_BITMAP) {
            @Override
            public void doInBackground() {
              // Getting the bitmap runs on the DECODE_BITMAP queue because it may decode image
              // data.
              TransformAttachment.TransformedBitmap transformedBitmap = attach.getBitmap();
              Bitmap bitmap = (transformedBitmap == null) ? null : transformedBitmap.bitmap;
              updateBitmap(bitmap);
              // nextCallback is told of success once the bitmap has been posted to the UI thread,
              // which may be before the image is on screen.
              if (nextCallback != null) {
                nextCallback.onSuccess(null);
              }
            }
          }.execute(view.asyncHelper);
        }
      }
    }

    @Override
    public void onException(Throwable t) {
      super.onException(t);
      if (nextCallback != null) {
        nextCallback.onException(t);
      }
    }
  }

  /**
   * Loads an external resource into this view.
   */
  public void setHref(final DotsActivity activity, final String href, final String attachmentId) {
    setHref(activity, href, attachmentId, null);
  }

  /**
   * href is used as both the view tag and the store key. The attachmentId field is left unchanged,
   * so this load is not restarted on reattach.
   */
  private void setHref(final DotsActivity activity, final String href, final String attachmentId,
      DotsCallback<Void> extraCallback) {
    clearDrawable();

    ViewUpdaterCallback viewUpdater = createUpdateViewCallback(href, extraCallback);
    setViewUpdater(viewUpdater);
    store.getExternalResource(href, attachmentId, asyncHelper, updater);
  }

  private void setViewUpdater(ViewUpdaterCallback newUpdater) {
    if (updater != null) {
      updater.detach();
    }
    // The old updater is detached before the new one is stored, so the old callback can no longer
    // update the view.
    markLoadStart();
    updater = newUpdater;
  }

  /**
   * Factory method for view updaters; a new view updater is created for every load.
   */
  private ViewUpdaterCallback createUpdateViewCallback(String imageId, DotsCallback<Void> extraCallback) {
    // The handler is created on the thread that starts the load, and the finished bitmap is posted
    // through it.
    final FastHandler handler = new FastHandler();
    setTag(imageId);
    ViewUpdaterCallback updater = new ViewUpdaterCallback(this, imageId, extraCallback) {

      @Override
      public void updateBitmap(final Bitmap bitmap) {
        if (bitmap == null) {
          handler.fastPost(new Runnable() {
            @Override
            public void run() {
              callRunImageWhenSet();
            }
          });
          return;
        }

        if (useBackgroundDrawable) {
          final BitmapDrawable drawable =
              new BitmapDrawable(AsyncImageView.this.getResources(), bitmap);
          // The background bitmap is drawn centred at the device density, not stretched to fill
          // the view.
          drawable.setGravity(Gravity.CENTER);
          drawable.setTargetDensity(AsyncImageView.this.util.getDensityDpi());
          handler.fastPost(new Runnable() {
            @Override
            public void run() {
              // stayDetached is checked again on the posting thread, because the updater may have
              // been replaced while the bitmap was decoding.
              if (!stayDetached) {
                view.setBackgroundDrawable(drawable);
                callRunImageWhenSet();
              }
            }
          });
        } else {
          handler.fastPost(new Runnable() {
            @Override
            public void run() {
              if (!stayDetached) {
                view.setImageBitmap(bitmap);
                callRunImageWhenSet();
              }
            }
          });
        }
      }
    };
    return updater;
  }

  public void setRecycleOnDetach(boolean recycleOnDetach) {
    if (this.recycleOnDetach != recycleOnDetach) {
      this.recycleOnDetach = recycleOnDetach;
      // Turning recycling on while the view is already detached releases the active load and its
      // bitmap at once, without waiting for the next detach.
      if (recycleOnDetach && !isAttachedToWindow && updater != null) {
        setViewUpdater(null);
      }
    }
  }

  public boolean getRecycleOnDetach() {
    return recycleOnDetach;
  }

  @Override
  protected void onDetachedFromWindow() {
    isAttachedToWindow = false;
    // Pending one-shot actions are dropped so they do not run for a view that has left the window.
    runWhenImageSet = null;
    runOnLayout = null;
    runOnScaleBegin = null;

    super.onDetachedFromWindow();
    if (recycleOnDetach && updater != null) {
      setViewUpdater(null);
    }
    // Pending decode and resource tasks are cancelled after the updater is detached.
    asyncHelper.cancelAll();
  }

  @Override
  protected void onAttachedToWindow() {
    isAttachedToWindow = true;
    super.onAttachedToWindow();
    // If there is an attachment but no update in progress, start a new one.
    if (updater == null && attachmentId != null) {
      // The load restarts with the saved transform, but the extra callback from the original
      // request is not passed on.
      setAttachmentId(attachmentId, transform);
    }
  }

  public void runWhenImageSet(Runnable run) {
    runWhenImageSet = run;
  }

  private void callRunImageWhenSet() {
    if (runWhenImageSet != null) {
      try {
        runWhenImageSet.run();
      } finally {
        // The action is cleared in finally, so it runs at most once even if it throws.
        runWhenImageSet = null;
      }
    }
  }
}
