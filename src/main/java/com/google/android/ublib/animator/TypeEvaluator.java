package com.google.android.ublib.animator;

/**
 * Interface for performing custom evaluation of a value between a start and an end value,
 * for example a color or another property that changes during an animation.
 */
public interface TypeEvaluator<T> {

	/**
     * This function returns the in-between value for the given <code>fraction</code>,
     * which represents the proportion between the start and end values.
     *
     * @param fraction   The fraction from the starting to the ending values
     * @param startValue The start value
     * @param endValue   The end value
     * @return A value between the start and end values, given the
     *         <code>fraction</code> parameter.
     */
    public T evaluate(float fraction, T startValue, T endValue);
}
