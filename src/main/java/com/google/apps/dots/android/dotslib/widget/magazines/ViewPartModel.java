/*
 * Holds a part's visibility flag and applies it to whichever view is bound. Hide, show and toggle
 * events for the part id update the flag and fade the bound view, using an optional fadeMillis
 * query parameter. The flag survives unbinding, so a later bindTo shows the latest state without
 * animation.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.net.Uri;
import android.view.View;

import com.google.apps.dots.android.dotslib.util.AnimationUtil;
import com.google.apps.dots.android.dotslib.util.UriUtil;
import com.google.apps.dots.shared.EventCode;
import com.google.protos.dots.DotsNativeBody;

/**
 * Binds to part views and tracks their visibility, fading them on hide, show and toggle events.
 */
public class ViewPartModel extends PartModel {
  private View view;
  private boolean visible;

  public ViewPartModel(DotsNativeBody.NativeBodyPart part) {
    // The initial state comes from the part's appearance and is kept until an event changes it.
    visible = part.getAppearance().getVisible();
  }

  @Override
  public void bindTo(NativeBodyBuilder.PartContext partContext) {
    view = partContext.view;
    if (view != null) {
      // INVISIBLE keeps the view's layout space, so hiding a part does not reflow its siblings.
      view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
  }

  @Override
  public void unbindFrom(NativeBodyBuilder.PartContext partContext) {
    // Unbinding clears the view only if it is the one bound, so a late unbind for an older view
    // leaves a newer binding in place.
    if (view == partContext.view) {
      view = null;
    }
  }

  private int getFadeMillis(Uri event) {
    Integer fadeMillis = UriUtil.getIntQueryParameterQuietly(event, "fadeMillis");
    // A missing fadeMillis value gives 0.
    return fadeMillis == null ? 0 : fadeMillis;
  }

  private void fade(int millis) {
    // The fade direction follows the flag already updated by the caller; with no bound view only
    // the flag changes.
    int fadeMode = visible ? AnimationUtil.FADE_IN : AnimationUtil.FADE_OUT;
    if (view != null) {
      AnimationUtil.fade(view, millis, fadeMode, null);
    }
  }

  @Override
  public void onConfigureEvents(NativeBodyContext nbContext, EventDispatcher.EventScope eventScope,
      DotsNativeBody.NativeBodyPart part) {
    final String partId = part.getPartId();
    EventDispatcher eventDispatcher = nbContext.getEventDispatcher();
    // The callbacks are registered within the given event scope.
    eventDispatcher.addCallback(EventCode.APPEARANCE_VISIBILITY_DO_HIDE.forPart(partId), eventScope,
        new EventDispatcher.EventCallback() {
          @Override
          public void onEvent(Uri event) {
            visible = false;
            fade(getFadeMillis(event));
          }
        });
    eventDispatcher.addCallback(EventCode.APPEARANCE_VISIBILITY_DO_SHOW.forPart(partId), eventScope,
        new EventDispatcher.EventCallback() {
          @Override
          public void onEvent(Uri event) {
            visible = true;
            fade(getFadeMillis(event));
          }
        });
    eventDispatcher.addCallback(EventCode.APPEARANCE_VISIBILITY_DO_TOGGLE.forPart(partId), eventScope,
        new EventDispatcher.EventCallback() {
          @Override
          public void onEvent(Uri event) {
            visible = !visible;
            fade(getFadeMillis(event));
          }
        });
  }
}
