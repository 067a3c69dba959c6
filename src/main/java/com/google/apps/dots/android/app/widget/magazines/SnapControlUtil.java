/*
 * Keeps an ordered list of snap controls and finds the recognized control nearest a center point,
 * either by straight-line distance or by the smallest positive distance along a forward direction.
 * Lookups answer only when the scale is within 0.1 of 1. A control counts only if its type is
 * UNZOOMED and it carries an unzoomed point. A static helper rescales control points by a
 * letterbox scale before they are stored with set.
 */
package com.google.apps.dots.android.app.widget.magazines;

import com.google.common.collect.Lists;
import com.google.protos.dots.DotsNativeBody.Point;
import com.google.protos.dots.DotsNativeBody.SnapControl;
import com.google.protos.dots.DotsNativeBody.SnapControl.Type;

import java.util.List;

/**
 * Holds an ordered list of SnapControls and provides some utility functions for dealing with them.
 */
public class SnapControlUtil {
  private final List<SnapControl> snapControls = Lists.newArrayList();

  public static List<SnapControl> adjustSnapControlsForLetterboxing(float letterboxScale,
      List<SnapControl> snapControlList) {
    List<SnapControl> adjusted = Lists.newArrayList();
    for (int i = 0; i < snapControlList.size(); i++) {
      SnapControl.Builder snapControl = SnapControl.newBuilder(snapControlList.get(i));
      // Points are scaled and rounded to whole pixels; for example, x 333 at scale 1.5 becomes
      // 500, since 499.5 rounds up.
      int unzoomedX = Math.round(snapControl.getUnzoomedPoint().getX() * letterboxScale);
      int unzoomedY = Math.round(snapControl.getUnzoomedPoint().getY() * letterboxScale);
      snapControl.setUnzoomedPoint(Point.newBuilder().setX(unzoomedX).setY(unzoomedY).build());
      adjusted.add(snapControl.build());
    }
    return adjusted;
  }

  public void set(List<SnapControl> snapControlList) {
    // Copies the elements into this list, so later additions or removals in the caller's list do
    // not affect lookups.
    snapControls.clear();
    snapControls.addAll(snapControlList);
  }

  public static boolean isRecognizedControl(SnapControl snapControl) {
    return snapControl.getType() == Type.UNZOOMED
        && snapControl.hasUnzoomedPoint();
  }

  public static boolean isUnzoomedScale(float scale) {
    // Example: a scale of 1.05 counts as unzoomed and 0.85 does not.
    return Math.abs(scale - 1) < SCALE_FUDGE;
  }

  public SnapControl getSnapControl(int i) {
    return snapControls.get(i);
  }

  public int getIndexOfSnapControl(SnapControl snapControl) {
    return snapControls.indexOf(snapControl);
  }

  public int getSnapControlCount() {
    return snapControls.size();
  }

  /**
   * Nearest recognized snap control by squared distance; null unless the scale is unzoomed.
   */
  public SnapControl getNearestSnapControlTo(float centerX, float centerY, float scale) {
    if (!isUnzoomedScale(scale)) {
      return null;
    }
    SnapControl nearestSnapControl = null;
    float distanceSq = Float.MAX_VALUE;
    for (int i = 0; i < snapControls.size(); i++) {
      SnapControl snapControl = snapControls.get(i);
      if (isRecognizedControl(snapControl)) {
        Point point = snapControl.getUnzoomedPoint();
        float dx = point.getX() - centerX;
        float dy = point.getY() - centerY;
        float snapControlDistanceSq = dx * dx + dy * dy;
        // Strict less-than keeps the earliest control when two are equally near.
        if (snapControlDistanceSq < distanceSq) {
          nearestSnapControl = snapControl;
          distanceSq = snapControlDistanceSq;
        }
      }
    }
    return nearestSnapControl;
  }

  /**
   * Distance along forward ray measurements for nearest-neighbor computations.
   */
  public SnapControl getNearestSnapControlTo(float centerX, float centerY, float scale,
      float forwardX, float forwardY) {
    if (!isUnzoomedScale(scale)) {
      return null;
    }
    SnapControl nearestSnapControl = null;
    float distance = Float.MAX_VALUE;
    for (int i = 0; i < snapControls.size(); i++) {
      SnapControl snapControl = snapControls.get(i);
      if (isRecognizedControl(snapControl)) {
        Point point = snapControl.getUnzoomedPoint();
        float dx = point.getX() - centerX;
        float dy = point.getY() - centerY;
        // This is the dot product of the offset with the forward vector, which equals true
        // distance along the ray only when that vector has unit length.
        float snapControlDistance = dx * forwardX + dy * forwardY;
        // Controls at or behind the center give a value of zero or less and are skipped. For
        // example, forward (1, 0) with center x 100 ignores controls at x 100 and 50 and picks x
        // 150 over x 300.
        if ((0 < snapControlDistance) && (snapControlDistance < distance)) {
          nearestSnapControl = snapControl;
          distance = snapControlDistance;
        }
      }
    }
    return nearestSnapControl;
  }

  /** Tolerance for treating a scale as unzoomed. */
  private static final float SCALE_FUDGE = 1e-1f;

}
