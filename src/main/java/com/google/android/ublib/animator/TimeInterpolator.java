package com.google.android.ublib.animator;

/**
 * An interface to be implemented by objects that define time interpolation curves.
 */
public interface TimeInterpolator {

    /**
     * Map a fraction that represents a proportion of time into an interpolated value.
     * @param fraction The fraction of the interpolation. Valid values are from
     *        from 0 to 1, inclusive.
     * @return The interpolated value.
     */
    float getInterpolation(float fraction);
}
