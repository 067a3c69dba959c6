package com.google.android.ublib.animator;

/**
 * This evaluator can be used to perform type interpolation between float values.
 */
public class FloatEvaluator implements TypeEvaluator<Number> {

    /**
     * This function returns the result of linearly interpolating the start and end values, with
     * <code>fraction</code> representing the proportion between the start and end values. The
     * calculation is a simple parametric calculation: <code>result = x0 + t * (x1 - x0)</code>,
     * where <code>x0</code> is <code>startValue</code>, <code>x1</code> is <code>endValue</code>,
     * and <code>t</code> is <code>fraction</code>.
     *
     * @param fraction   The fraction from the starting to the ending values
     * @param startValue The start value; should be of type <code>float</code> or
     *                   <code>Float</code>
     * @param endValue   The end value; should be of type <code>float</code> or <code>Float</code>
     * @return A linear interpolation between the start and end values, given the
     *         <code>fraction</code> parameter.
     */
    public Float evaluate(float fraction, Number startValue, Number endValue) {
        // Any Number is accepted and converted with floatValue, so Integer and Double work too,
        // Double losing precision. A null value throws NullPointerException.
        float startFloat = startValue.floatValue();
        // Start 10, end 20, fraction 0.25 gives 12.5. A fraction outside 0..1 extrapolates past
        // the ends.
        return startFloat + fraction * (endValue.floatValue() - startFloat);
    }
}
