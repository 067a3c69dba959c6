package com.google.android.ublib.animator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An interpolator where the rate of change starts out slowly and
 * and then accelerates.
 */
public class AccelerateInterpolator implements TimeInterpolator {
    private final float mFactor;
    /**
     * Cached as 2 * mFactor so getInterpolation does not recompute the exponent on every frame.
     */
    private final double mDoubleFactor;

    public AccelerateInterpolator() {
        mFactor = 1.0f;
        mDoubleFactor = 2.0;
    }

    /**
     * Constructor
     *
     * @param factor Degree to which the animation should be eased. Seting
     *        factor to 1.0f produces a y=x^2 parabola. Increasing factor above
     *        1.0f  exaggerates the ease-in effect (i.e., it starts even
     *        slower and ends evens faster)
     */
    public AccelerateInterpolator(float factor) {
        mFactor = factor;
        mDoubleFactor = 2 * mFactor;
    }

    /**
     * The attributes are not read; this always gives factor 1, the same as the no-argument
     * constructor.
     */
    public AccelerateInterpolator(Context context, AttributeSet attrs) {
        mFactor = 1.0f;
        mDoubleFactor = 2 * mFactor;
    }

    public float getInterpolation(float input) {
        // Factor 1 means exponent 2, so a plain multiply gives the same curve without Math.pow.
        if (mFactor == 1.0f) {
            return input * input;
        } else {
            // For example, factor 1.5 gives exponent 3, so input 0.5 maps to 0.125.
            return (float)Math.pow(input, mDoubleFactor);
        }
    }
}
