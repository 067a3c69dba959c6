/*
 * Keeps a list of SnapControl protos and picks the one nearest to a scroll position. Picking works
 * only at a scale close to 1, and only on UNZOOMED controls that have an unzoomed point. A static
 * helper rescales those points for letterboxing before they are passed to set.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import com.google.common.collect.Lists;
import com.google.protos.dots.DotsNativeBody.Point;
import com.google.protos.dots.DotsNativeBody.SnapControl;

import java.util.List;

/**
 * Helper class to contains a collection of snap controls, along with basic information and
 * transformations on those snap controls.
 */
public class SnapControlUtil {

  private final List<SnapControl> snapControls = Lists.newArrayList();

  /**
   * Returns a new list with each point multiplied by the scale and rounded, e.g. (101, 50) at 0.5
   * becomes (51, 25); other fields are kept.
   */
  public static List<SnapControl> adjustSnapControlsForLetterboxing(float letterboxScale, List<SnapControl> snapControls) {
    List<SnapControl> newSnapControls = Lists.newArrayList();
    for (int i = 0; i < snapControls.size(); i++) {
      SnapControl.Builder builder = SnapControl.newBuilder(snapControls.get(i));
      int x = Math.round(builder.getUnzoomedPoint().getX() * letterboxScale);
      int y = Math.round(builder.getUnzoomedPoint().getY() * letterboxScale);
      builder.setUnzoomedPoint(Point.newBuilder().setX(x).setY(y).build());
      newSnapControls.add(builder.build());
    }
    return newSnapControls;
  }

  public void set(List<SnapControl> snapControls) {
    this.snapControls.clear();
    // Replaces all held controls, keeping the order of the given list.
    this.snapControls.addAll(snapControls);
  }

  public static boolean isRecognizedControl(SnapControl control) {
    return control.getType() == SnapControl.Type.UNZOOMED && control.hasUnzoomedPoint();
  }

  public static boolean isUnzoomedScale(float scale) {
    // Within 0.1 of 1, e.g. 1.09 counts as unzoomed and 1.2 does not.
    return Math.abs(scale - 1.0f) < 0.1f;
  }

  public SnapControl getSnapControl(int index) {
    return snapControls.get(index);
  }

  public int getIndexOfSnapControl(SnapControl control) {
    // Matches by proto equality and returns -1 when absent.
    return snapControls.indexOf(control);
  }

  public int getSnapControlCount() {
    return snapControls.size();
  }

  /**
   * Returns null when zoomed, when the list is empty or when no control is recognized.
   */
  public SnapControl getNearestSnapControlTo(float dx, float dy, float scale) {
    if (!isUnzoomedScale(scale)) {
      return null;
    }
    float bestDistance = Float.MAX_VALUE;
    SnapControl bestControl = null;
    for (int i = 0; i < snapControls.size(); i++) {
      SnapControl control = snapControls.get(i);
      if (!isRecognizedControl(control)) {
        continue;
      }
      Point point = control.getUnzoomedPoint();
      float x = point.getX() - dx;
      float y = point.getY() - dy;
      // Squared distance is enough for comparing; on a tie the earlier control is kept.
      float distance = x * x + y * y;
      if (distance < bestDistance) {
        bestDistance = distance;
        bestControl = control;
      }
    }
    return bestControl;
  }

  /**
   * Finds the control closest to the center of a viewer at scroll position ({@code offsetX},
   * {@code offsetY} along a vector heading in direction ({@code headingX}, {@code headingY}),
   * given the viewer's scale of {@code scale}.
   * 
   * Assumes that the vector is not zero.
   */
  public SnapControl getNearestSnapControlTo(float offsetX, float offsetY, float scale,
      float headingX, float headingY) {
    if (!isUnzoomedScale(scale)) {
      return null;
    }
    float bestDistance = Float.MAX_VALUE;
    SnapControl bestControl = null;
    for (int i = 0; i < snapControls.size(); i++) {
      SnapControl control = snapControls.get(i);
      if (!isRecognizedControl(control)) {
        continue;
      }
      Point point = control.getUnzoomedPoint();
      float x = point.getX() - offsetX;
      float y = point.getY() - offsetY;
      // Projection onto the heading: from (0, 0) heading (1, 0), a control at (100, 500) scores
      // 100 and beats one at (200, 0), so sideways offset is ignored.
      float distance = x * headingX + y * headingY;
      // Only controls strictly ahead count; null is returned when none are ahead.
      if (0 < distance && distance < bestDistance) {
        bestDistance = distance;
        bestControl = control;
      }
    }
    return bestControl;
  }
}
