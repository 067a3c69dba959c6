package com.google.android.ublib.animator;

/**
 * An interpolator where the rate of change starts out quickly and
 * and then decelerates.
 */
public class DecelerateInterpolator implements TimeInterpolator {
    /**
     * Defaults to 1, so the no-argument constructor gives the quadratic curve.
     */
    private float mFactor = 1.0f;

    public DecelerateInterpolator() {
    }

    /**
     * Constructor
     *
     * @param factor Degree to which the animation should be eased. Seting
     * factor to 1.0f produces a y=x^2 parabola. Increasing factor above
     * 1.0f exaggerates the ease-out effect (i.e., it starts even
     * faster and ends evens slower)
     */
    public DecelerateInterpolator(float factor) {
        mFactor = factor;
    }

    public float getInterpolation(float input) {
        if (mFactor == 1.0f) {
            // Mirror of the accelerate curve: 0.5 maps to 1 - 0.25 = 0.75.
            return 1.0f - (1.0f - input) * (1.0f - input);
        } else {
            // The exponent is 2 * mFactor; factor 2 maps 0.5 to 1 - 0.0625 = 0.9375.
            return (float)(1.0f - Math.pow((1.0f - input), 2 * mFactor));
        }
    }
}
