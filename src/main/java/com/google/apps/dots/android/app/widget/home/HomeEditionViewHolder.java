/*
 * Fills a title view and an icon view for one edition entry, and decides what happens when that
 * entry is clicked. Callers supply the views through setView, setTitle and setIcon, and the id
 * through setAppId, before calling getView(name, iconId, resId) or click. The icon is picked in
 * this priority: a remote attachment, then a drawable resource, then a grey bitmap drawn with the
 * name's first character. The click opens the edition's table of contents, unless the edition has
 * never synced and the device is offline.
 */
package com.google.apps.dots.android.app.widget.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.currents.R;
import com.google.apps.dots.android.app.DotsDepend;
import com.google.apps.dots.android.app.store.Transform;
import com.google.apps.dots.android.app.util.AndroidUtil;
import com.google.apps.dots.android.app.util.DotsConnectivityManager;
import com.google.apps.dots.android.app.util.Navigator;
import com.google.apps.dots.android.app.util.RetryWithGC;
import com.google.apps.dots.android.app.util.SyncManager;
import com.google.apps.dots.android.app.widget.CacheableAttachmentView;
import com.google.apps.dots.android.app.widget.DotsImageView;
import com.google.common.base.Strings;

public class HomeEditionViewHolder {
  private final Context context;
  private final Transform iconTransform;
  private final SyncManager syncManager;
  private final AndroidUtil util = DotsDepend.getInstance(AndroidUtil.class);

  private String appId;
  private TextView title;
  private CacheableAttachmentView icon;
  private View view;

  public HomeEditionViewHolder(Context context, int pixelSize) {
    this.context = context;
    // Square transform, pixelSize by pixelSize, used both for loading attachment icons and as the
    // size of the generated letter bitmap.
    this.iconTransform = new Transform.Builder().dimensions(pixelSize, pixelSize).build();
    this.syncManager = DotsDepend.getInstance(SyncManager.class);
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public View getView() {
    return this.view;
  }

  public void setView(View view) {
    this.view = view;
  }

  public void giveIconHighlight() {
    final View iconFrame = view.findViewById(R.id.icon_frame);
    if (iconFrame != null) {
      iconFrame.setBackgroundResource(R.drawable.app_icon_background_selector);
    }
  }

  public void setTitle(TextView title) {
    this.title = title;
  }

  public void setIcon(CacheableAttachmentView icon) {
    this.icon = icon;
    this.icon.setFadeIn(DotsImageView.FadeInType.IF_SLOW_LOAD);
  }

  /** Fills the view with the given title and icon. */
  public View getView(final String appName, final String appIconId, final int resourceId) {
    // The text is written only when the name differs from the current text; a null name always
    // reaches setText, which clears the title.
    if (appName == null || !appName.equals(title.getText())) {
      title.setText(appName);
    }
    setIcon(appName, appIconId, resourceId);

    return view;
  }

  protected void setIcon(final String appName, final String appIconId, final int resourceId) {
    // The first usable source wins: a non-empty attachment id, then a positive resource id, then a
    // non-empty name.
    if (!Strings.isNullOrEmpty(appIconId)) {
      // first branch into app driven icon
      icon.setAttachmentId(appIconId, iconTransform);
    } else if (resourceId > 0) {
      // second branch into client driven resource
      icon.setImageResource(resourceId);
      // if the above fails, create a bitmap on the spot from appName
    } else if (!Strings.isNullOrEmpty(appName)) {
      // Every '#' is removed and the result trimmed before taking the first character, so "#News"
      // and " #News" both yield "N".
      final String appName1stChar = String.valueOf(appName.replace("#", "").trim().charAt(0));
      // The generated letter goes in as the background drawable, not through the image source that
      // the other two branches set.
      icon.setBackgroundDrawable(
          makeDrawableFromString(appName1stChar, iconTransform.getWidth(), iconTransform.getHeight()));
    }
  }

  private Drawable makeDrawableFromString(final String chars, final int width, final int height) {
    return new RetryWithGC<Drawable>() {
      @Override
      protected Drawable work() {
        Bitmap thumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumb);
        // Opaque mid-grey fill under white text.
        canvas.drawARGB(255, 153, 153, 153);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#FFFFFF"));
        paint.setTextSize(util.getPixelSize(R.attr.textEditionName, context));
        paint.setTypeface(Typeface.SANS_SERIF);
        Rect bounds = new Rect();
        // Draws H so the bounds are loosely tied to the pixelSize
        paint.getTextBounds("H", 0, 1, bounds);
        int textHeight = bounds.height();
        int textWidth = bounds.width();
        // making a best effort to center the char within the enclosing drawable
        int x = (width / 2) - (int) (textWidth / 1.75);
        // y is the text baseline: height 100 and textHeight 20 give y = 60, which puts the cap
        // height between 40 and 60.
        int y = (height + textHeight) / 2;
        canvas.drawText(chars, x, y, paint);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), thumb);
        drawable.setGravity(Gravity.CENTER);
        drawable.setTargetDensity(util.getDensityDpi());
        return drawable;
      }
    }.run();
  }

  public void click(String appName, final Navigator navigator) {
    DotsConnectivityManager connectivityManager = DotsDepend.getInstance(DotsConnectivityManager.class);
    // Uses the appId field from setAppId, not the appName argument; the offline toast appears only
    // when both conditions hold.
    if ((!syncManager.getAppSyncState(appId).isAppSyncedOnce) && !connectivityManager.isConnected()) {
      Toast.makeText(context, R.string.edition_not_available_offline, Toast.LENGTH_SHORT).show();
    } else {
      navigator.showToc(context, appId, true);
    }
  }
}
