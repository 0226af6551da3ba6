package com.pelbenix.util.util;

/**
 * A vector of doubles. Methods named after an operator give a new vector; the doubled names
 * (timestimes, plusplus) change this one.
 */
public class MathVector {
    private final double[] values;
    /**
     * The values at the last setReference; null until then, which counts as the zero vector.
     */
    private double[] reference = null;

    public MathVector(double... values) {
        this.values = values.clone();
    }

    /**
     * The first size values of the array.
     */
    public MathVector(float[] values, int size) {
        this.values = new double[size];
        for (int i = 0; i < size; i++) this.values[i] = values[i];
    }

    public double getValue(int index) {
        return values[index];
    }

    public double getAbsValue(int index) {
        return Math.abs(values[index]);
    }

    /**
     * Takes over the given values, as many as this vector holds.
     */
    public void assign(float[] newValues) {
        for (int i = 0; i < values.length && i < newValues.length; i++) values[i] = newValues[i];
    }

    public double length() {
        return Math.sqrt(dotProduct(this));
    }

    public double dotProduct(MathVector other) {
        double sum = 0;
        for (int i = 0; i < values.length; i++) sum += values[i] * other.values[i];
        return sum;
    }

    /**
     * The same direction with length 1; a zero vector gives NaN values.
     */
    public MathVector unitVector() {
        return times(1.0 / length());
    }

    public MathVector times(double factor) {
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) result[i] = values[i] * factor;
        return new MathVector(result);
    }

    public MathVector minus(MathVector other) {
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) result[i] = values[i] - other.values[i];
        return new MathVector(result);
    }

    public void timestimes(double factor) {
        for (int i = 0; i < values.length; i++) values[i] *= factor;
    }

    public void plusplus(MathVector other) {
        for (int i = 0; i < values.length; i++) values[i] += other.values[i];
    }

    /**
     * Remembers the current values, which deltaLength measures against.
     */
    public void setReference() {
        reference = values.clone();
    }

    /**
     * The distance from the values at the last setReference, or the length before any.
     */
    public double deltaLength() {
        if (reference == null) return length();
        double sum = 0;
        for (int i = 0; i < values.length; i++) {
            double d = values[i] - reference[i];
            sum += d * d;
        }
        return Math.sqrt(sum);
    }
}
