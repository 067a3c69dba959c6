package com.google.android.ublib.animator;

/**
 * This evaluator can be used to perform type interpolation between integer
 * values that represent ARGB colors.
 */
public class ArgbEvaluator implements TypeEvaluator {
    
    /**
     * This function returns the calculated in-between value for a color
     * interpolation.  This will be called in-order, for any interpolation between
     * 2 values of the ARGB type.
     * @param fraction The fraction from the starting to the ending values
     * @param startValue A start value
     * @param endValue An end value
     * @return A value that lies between startValue and endValue, based on the
     * value of fraction.
     */
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // Both values must be Integer; any other type throws ClassCastException, and null throws
        // NullPointerException on unboxing.
        int startInt = (Integer)startValue;
        // Alpha is not masked, so it holds the signed top byte (-128..127); the shift by 24 below
        // keeps only its low 8 bits.
        int startA = (startInt >> 24);
        int startR = (startInt >> 16) & 0xff;
        int startG = (startInt >> 8) & 0xff;
        int startB = startInt & 0xff;

        int endInt = (Integer)endValue;
        int endA = (endInt >> 24);
        int endR = (endInt >> 16) & 0xff;
        int endG = (endInt >> 8) & 0xff;
        int endB = endInt & 0xff;

        // Each channel is start plus the truncated share of the difference; red 0 to 255 at
        // fraction 0.5 gives 127. Channels stay in 0..255 only for fraction in 0..1.
        return (int)((startA + (int)(fraction * (endA - startA))) << 24) |
                (int)((startR + (int)(fraction * (endR - startR))) << 16) |
                (int)((startG + (int)(fraction * (endG - startG))) << 8) |
                (int)((startB + (int)(fraction * (endB - startB))));
    }
}
