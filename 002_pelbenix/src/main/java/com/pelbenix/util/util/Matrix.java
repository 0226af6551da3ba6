package com.pelbenix.util.util;

/**
 * A square matrix, the identity when built.
 */
public class Matrix {
    private final double[][] values;

    public Matrix(int size) {
        values = new double[size][size];
        for (int i = 0; i < size; i++) values[i][i] = 1.0;
    }

    /**
     * Makes this the counter-clockwise rotation by angle (radians) in the plane of the first two
     * axes, leaving the other axes alone: with π/2, (1, 0, 0) becomes (0, 1, 0).
     */
    public void setRotationXY(double angle) {
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < values.length; j++) values[i][j] = i == j ? 1.0 : 0.0;
        }
        double cos = Math.cos(angle), sin = Math.sin(angle);
        values[0][0] = cos;
        values[0][1] = -sin;
        values[1][0] = sin;
        values[1][1] = cos;
    }

    /**
     * This matrix times the vector.
     */
    public MathVector product(MathVector vector) {
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            double sum = 0;
            for (int j = 0; j < values.length; j++) sum += values[i][j] * vector.getValue(j);
            result[i] = sum;
        }
        return new MathVector(result);
    }
}
