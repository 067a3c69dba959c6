/*
 * A frame part view that reports scroll enter and exit events for an HTML5 part id through the
 * native body's event dispatcher. It forwards layout, visibility, window visibility and transform
 * callbacks to an ActivatorHelper once the superclass has handled them. The helper decides when
 * the part has crossed on or off screen, and each event is tagged with the part id through
 * forPart.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.google.apps.dots.shared.EventCode;
import com.google.common.base.Strings;
import com.google.protos.dots.DotsNativeBody;

public class ActivatorPartView extends FramePartView {
  private ActivatorHelper activatorHelper;

  public ActivatorPartView(Context context, NativeBodyContext nbContext, String html5PartId, DotsNativeBody.ActivatorDetails details) {
    // Takes both flags from the activator details.
    this(context, nbContext, html5PartId, details.getRespectBoundaries(), details.getRespectVisibility());
  }

  public ActivatorPartView(Context context, NativeBodyContext nbContext, String html5PartId, boolean respectBoundaries, boolean respectVisibility) {
    super(context, nbContext);
    // With a null or empty part id, no helper is made, the callbacks below only call the
    // superclass, and no events are dispatched.
    if (!Strings.isNullOrEmpty(html5PartId)) {
      activatorHelper = new ActivatorHelper(this, nativeWidgetHelper, respectBoundaries, respectVisibility) {
        @Override
        protected void onExitScreen() {
          nbContext.getEventDispatcher().dispatch(EventCode.SCROLL_ON_EXIT_SCREEN.forPart(html5PartId));
        }
        @Override
        protected void onEnterScreen() {
          nbContext.getEventDispatcher().dispatch(EventCode.SCROLL_ON_ENTER_SCREEN.forPart(html5PartId));
        }
      };
    }
  }

  @Override
  @SuppressLint("WrongCall")
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Each override below runs the superclass first and then schedules the helper's delayed check.
    super.onLayout(changed, l, t, r, b);
    if (activatorHelper != null) {
      activatorHelper.onLayout();
    }
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (activatorHelper != null) {
      activatorHelper.onVisibilityChanged();
    }
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (activatorHelper != null) {
      activatorHelper.onWindowVisibilityChanged();
    }
  }

  @Override
  public void onTransformChanged() {
    super.onTransformChanged();
    if (activatorHelper != null) {
      activatorHelper.onTransformChanged();
    }
  }
}
