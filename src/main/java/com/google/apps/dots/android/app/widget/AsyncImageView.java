/*
 * Shows an image that is loaded and decoded off the UI thread. The image comes from the store by
 * attachment ID, from an external URL, or from a resource ID. The current store load is
 * represented by a single ViewUpdaterCallback in `updater`. setViewUpdater detaches the previous
 * callback, so its late results are dropped and the drawable is cleared. The result is posted back
 * to be set either as the image or as the background drawable. Detaching from the window can drop
 * the load and always cancels pending async work; reattaching restarts the load from the
 * remembered attachmentId and transform.
 */
package com.google.apps.dots.android.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.activity.DotsActivity;
import com.google.apps.dots.android.app.async.AsyncHelper;
import com.google.apps.dots.android.app.async.DotsAsyncTask;
import com.google.apps.dots.android.app.async.DotsCallback;
import com.google.apps.dots.android.app.async.QueueTask;
import com.google.apps.dots.android.app.store.DotsStore;
import com.google.apps.dots.android.app.store.ErrorHandledCallback;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.android.app.store.TransformAttachment;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.FastHandler;
import com.google.apps.dots.android.app.util.Logd;
import com.google.apps.dots.android.app.util.RetryWithGC;
import com.google.common.base.Strings;

/**
 * ImageView that obtains its bitmap from the store asynchronously and decodes it on a background thread.
 */
public class AsyncImageView extends DotsImageView {
  private static final Logd LOGD = Logd.get(AsyncImageView.class);

  /**
   * Callback for the active store load, or null. Besides tracking the load, a non-null value tells
   * a pending setImageResource result that a newer attachment load has replaced it.
   */
  private ViewUpdaterCallback updater;
  private DotsStore store;
  private Runnable runWhenImageSet;
  private Runnable runOnLayout;
  private Runnable runOnScaleBegin;

  /**
   * Shared by store requests, queue tasks and posted runnables of this view, so that cancelAll in
   * onDetachedFromWindow stops all of them together.
   */
  protected final AsyncHelper asyncHelper = new AsyncHelper();

  private String attachmentId;
  private Transform transform;
  private boolean useBackgroundDrawable = false;
  private boolean recycleOnDetach = true;

  private AndroidUtil util;

  /**
   * Tracked here rather than queried, because posted runnables and setRecycleOnDetach need to know
   * whether the view is currently attached.
   */
  private boolean isAttachedToWindow = false;

  public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    dotsDepend();
    // Only index 0 of the AsyncImageView styleable is read; it seeds the background-drawable mode,
    // which setUseBackgroundDrawable can still override.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AsyncImageView, defStyle, 0);
    if (a != null) {
      useBackgroundDrawable = a.getBoolean(0, false);
      a.recycle();
    }
  }

  private void dotsDepend() {
    util = DotsDepend.getInstance(AndroidUtil.class);
    store = DotsDepend.getInstance(DotsStore.class);
  }

  public AsyncImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AsyncImageView(Context context) {
    this(context, null);
  }

  /**
   * Call this before the view is attached to set the mode to use setBackgroundDrawable rather than
   * setDrawable.
   */
  public void setUseBackgroundDrawable(boolean useBackgroundDrawable) {
    this.useBackgroundDrawable = useBackgroundDrawable;
  }

  /**
   * Return the attachment ID of the image set in this view.
   */
  public String getAttachmentId() {
    return attachmentId;
  }

  /**
   * Obtains a bitmap for the given attachmentId and sets it as the image displayed on this ImageView
   */
  public void setAttachmentId(String attachmentId, int preferredWidthDips, int preferredHeightDips) {
    // The cast truncates any fractional pixel count, e.g. 150.75 becomes 150.
    int paddingWidth = (int) util.getPixelsFromDips(preferredWidthDips);
    int paddingHeight = (int) util.getPixelsFromDips(preferredHeightDips);
    setAttachmentId(attachmentId, new Transform.Builder()
        .dimensions(paddingWidth, paddingHeight)
        .build());
  }

  /** Overloads setAttachmentId to provide a transform without a callback */
  public void setAttachmentId(String attachmentId, Transform transform) {
    setAttachmentId(attachmentId, transform, null);
  }

  /**
   * Like super.setImageResource, but will do the bitmap decoding on a background thread.
   */
  @Override
  public void setImageResource(final int resId) {
    // Clearing attachmentId stops onAttachedToWindow from reloading an attachment over this
    // resource, and setViewUpdater(null) detaches any in-flight attachment load.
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
            // inScaled = false makes BitmapFactory keep the resource's stored pixel size instead
            // of scaling it for screen density.
            options.inScaled = false;
            final Bitmap bitmap = BitmapFactory.decodeResource(AsyncImageView.this.getResources(), resId, options);
            if (bitmap != null) {
              Handler handler = AsyncImageView.this.getHandler();
              // View.getHandler returns null while the view is not attached, so nothing could
              // display the bitmap.
              if (handler == null) {
                // The view has been detached (e.g. view was recycled.) Recycle.
                bitmap.recycle();
              } else {
                asyncHelper.post(new Runnable() {
                  @Override
                  public void run() {
                    // Rechecked on the posted side. The decoded bitmap is discarded if the view
                    // was detached with recycleOnDetach set, or if an attachment load started
                    // meanwhile (non-null updater).
                    if ((recycleOnDetach && !isAttachedToWindow) || updater != null) {
                      // Async task completed after view was recycled. Don't proceed.
                      bitmap.recycle();
                    } else {
                      AsyncImageView.this.setImageBitmap(bitmap);
                    }
                  }
                });
              }
            }
            return null;
          }

          @Override
          protected void onOom(OutOfMemoryError e, boolean postGC) {
            // Only logs, so after an out-of-memory failure the view stays cleared.
            LOGD.w("OutOfMemoryError (postGC: %b) setting image resource resId: %s", postGC, resId);
          }
        }.run();
      }

    }.execute(asyncHelper);
  }

  /**
   * Recycles the bitmap behind the current image or background (whichever mode is active), then
   * removes it. Any bitmap handed to this view is therefore recycled at the next clear.
   */
  private void clearDrawable() {
    Drawable bitmapDrawable;
    if (useBackgroundDrawable) {
      bitmapDrawable = getBackground();
    } else {
      bitmapDrawable = getDrawable();
    }
    if (bitmapDrawable instanceof BitmapDrawable) {
      Bitmap bitmap = ((BitmapDrawable) bitmapDrawable).getBitmap();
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

  public void setAttachmentId(String attachmentId, Transform transform, DotsCallback<Void> callback) {
    // The transform is not compared: the same ID with a different transform and a live updater
    // does not reload. The callback succeeds immediately, even if the first load has not finished.
    if (attachmentId != null && attachmentId.equals(this.attachmentId) && updater != null) {
      //
      // Asked to draw the same bitmap again. Calling callback success before loading is over.
      //
      if (callback != null) {
        callback.onSuccess(null);
      }
    } else {
      this.attachmentId = attachmentId;
      this.transform = transform;
      clearDrawable();
      if (!Strings.isNullOrEmpty(attachmentId)) {
        // The updater must be installed before the request, because the store receives the
        // `updater` field itself.
        setViewUpdater(createUpdateViewCallback(attachmentId, callback));
        store.getAttachment(attachmentId, transform, asyncHelper, updater);
      } else {
        // No ID means nothing will load, so runWhenImageSet waiters are run at once rather than
        // left pending.
        setViewUpdater(null);
        callRunImageWhenSet();
      }
    }
  }

  /**
   * Sets a runnable which will be run when the view is laid out.
   */
  public void setRunOnLayout(Runnable runOnLayout) {
    this.runOnLayout = runOnLayout;
  }

  /**
   * Sets a runnable which will be run once, the next time a scale gesture begins on the view.
   */
  public void setRunOnScaleBegin(Runnable runOnScaleBegin) {
    this.runOnScaleBegin = runOnScaleBegin;
  }

  @Override
  protected void onScaleBegin() {
    super.onScaleBegin();
    if (runOnScaleBegin != null) {
      runOnScaleBegin.run();
      // Cleared after running, so it fires once; runOnLayout, by contrast, runs on every layout.
      runOnScaleBegin = null;
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    if (runOnLayout != null) {
      runOnLayout.run();
    }
  }

  /**
   * Whether or not to clear the image when the view is detached from the window. Default is true.
   */
  public void setRecycleOnDetach(boolean recycleOnDetach) {
    if (this.recycleOnDetach != recycleOnDetach) {
      this.recycleOnDetach = recycleOnDetach;
      // Turning recycling on while already detached drops the current load now, since
      // onDetachedFromWindow has already passed.
      if (recycleOnDetach && !isAttachedToWindow) {
        // Recycling now.
        if (updater != null) {
          setViewUpdater(null);
        }
      }
    }
  }

  public boolean getRecycleOnDetach() {
    return recycleOnDetach;
  }

  public void setHref(DotsActivity activity, String url, String attachmentId) {
    setHref(activity, url, attachmentId, null);
  }

  /**
   * Retrieves (potentially asynchronously) an external resource, sets that for this image view, and notifies
   * the callback when done.
   */
  private void setHref(DotsActivity activity, String url, String attachmentId, DotsCallback<Void> callback) {
    clearDrawable();
    final ViewUpdaterCallback updateViewCallback = createUpdateViewCallback(url, callback);
    setViewUpdater(updateViewCallback);
    // Like setAttachmentId, but the URL becomes the tag, and the store is asked for an external
    // resource; there is no same-ID shortcut.
    store.getExternalResource(url, attachmentId, asyncHelper, updater);
  }

  // Consolidate all the places you assign "updater" here.
  private void setViewUpdater(ViewUpdaterCallback newUpdater) {
    if (updater != null) {
      // detach() marks the old callback stayDetached and clears the drawable, so a result it
      // delivers later is not shown.
      updater.detach();
    }
    markLoadStart();
    updater = newUpdater;
  }

  private ViewUpdaterCallback createUpdateViewCallback(final String tag, DotsCallback<Void> callback) {
    // Created per load on the calling thread; the updateBitmap runnables are posted through it.
    final FastHandler handler = new FastHandler();
    setTag(tag);
    ViewUpdaterCallback retVal = new ViewUpdaterCallback(this, tag, callback) {
      @Override
      public void updateBitmap(final Bitmap bitmap) {
        // A missing bitmap still runs runWhenImageSet, so waiters are not stuck.
        if (bitmap == null) {
          handler.fastPost(new Runnable() {
            @Override
            public void run() {
              AsyncImageView.this.callRunImageWhenSet();
            }
          });
        } else if (useBackgroundDrawable) {
          // The drawable is built before posting; it is centered and targets the density reported
          // by util.
          final BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
          drawable.setGravity(Gravity.CENTER);
          drawable.setTargetDensity(util.getDensityDpi());
          handler.fastPost(new Runnable() {
            @Override
            public void run() {
              // Drops results of a load that was superseded or detached before the post ran.
              if (!stayDetached) {
                view.setBackgroundDrawable(drawable);
                AsyncImageView.this.callRunImageWhenSet();
              }
            }
          });
        } else {
          handler.fastPost(new Runnable() {
            @Override
            public void run() {
              if (!stayDetached) {
                view.setImageBitmap(bitmap);
                AsyncImageView.this.callRunImageWhenSet();
              }
            }
          });
        }
      }
    };
    return retVal;
  }

  @Override
  protected void onDetachedFromWindow() {
    isAttachedToWindow = false;
    runWhenImageSet = null;
    this.runOnLayout = null;
    this.runOnScaleBegin = null;
    super.onDetachedFromWindow();
    // With recycleOnDetach, the updater is detached, which clears and recycles the bitmap;
    // attachmentId is kept so onAttachedToWindow can reload it.
    if (recycleOnDetach) {
      if (updater != null) {
        setViewUpdater(null);
      }
    }
    asyncHelper.cancelAll();
  }

  @Override
  protected void onAttachedToWindow() {
    isAttachedToWindow = true;
    super.onAttachedToWindow();
    // Restarts a load that detaching dropped. The saved transform is reused, but the original
    // callback is not restored.
    if (updater == null && attachmentId != null) {
      setAttachmentId(attachmentId, transform);
    }
  }

  /**
   * Waits until the next time that the image displayed on this view is set and runs the specified
   * runnable.
   */
  public void runWhenImageSet(Runnable run) {
    this.runWhenImageSet = run;
  }

  private void callRunImageWhenSet() {
    if (runWhenImageSet != null) {
      // The finally block nulls the runnable even if it throws, so it never runs twice.
      try {
        runWhenImageSet.run();
      } finally {
        runWhenImageSet = null;
      }
    }
  }

  /**
   * Receives the store's TransformAttachment, decodes it on the DECODE_BITMAP queue, and hands the
   * bitmap to updateBitmap, which posts the display step.
   */
  private static abstract class ViewUpdaterCallback extends ErrorHandledCallback<TransformAttachment> {

    protected final AsyncImageView view;
    protected boolean stayDetached;
    private final String tag; // Just used for logging
    private final DotsCallback<Void> nextCallback;

    public ViewUpdaterCallback(AsyncImageView view, String tag, DotsCallback<Void> nextCallback) {
      this.view = view;
      this.tag = tag;
      this.nextCallback = nextCallback;
    }

    public void detach() {
      LOGD.d("Detach %s", tag);
      stayDetached = true;
      view.clearDrawable();
    }

    /**
     * The last attachment object decoded; if onSuccess receives the same object again, it is not
     * decoded a second time.
     */
    private TransformAttachment savedAttachment;

    @Override
    public void onSuccess(final TransformAttachment attach) {
      // TODO: Should we be doing this on the async helper?
      if (attach == null) {
        updateBitmap(null);
        if (nextCallback != null) {
          nextCallback.onSuccess(null);
        }
      } else if (attach != savedAttachment && !stayDetached) {
        savedAttachment = attach;

        new QueueTask(DotsAsyncTask.Queue.DECODE_BITMAP) {
          @Override
          public void doInBackground() {
            // getBitmap runs on the background queue, so the decoding cost stays off the UI
            // thread.
            TransformAttachment.TransformedBitmap transformedBitmap = attach.getBitmap();
            Bitmap bitmap = transformedBitmap == null ? null : transformedBitmap.bitmap;
            updateBitmap(bitmap);
            if (nextCallback != null) {
              nextCallback.onSuccess(null);
            }
          }
        }.execute(view.asyncHelper);
      }
    }

    @Override
    public void onException(Throwable exception) {
      // Errors are forwarded, so a caller's callback sees both outcomes.
      super.onException(exception);
      if (nextCallback != null) {
        nextCallback.onException(exception);
      }
    }

    public abstract void updateBitmap(Bitmap bitmap);
  }
}
