/*
 * Holds two values, possibly of different types, fixed at construction and read through t1() and
 * t2().
 */
package com.pelbenix.util.util;

/**
 * An immutable pair.
 */
public class Tuple<A, B> {
    private final A t1;
    private final B t2;

    public Tuple(A t1, B t2) {
        this.t1 = t1;
        this.t2 = t2;
    }

    public A t1() {
        return t1;
    }

    public B t2() {
        return t2;
    }
}
