package com.pelbenix.util.util;

/**
 * Joins the appended parts with the separator, which goes only between parts.
 */
public class Stringer {
    private final String separator;
    private final StringBuilder builder = new StringBuilder();
    private boolean empty = true;

    public Stringer(String separator) {
        this.separator = separator;
    }

    public Stringer append(String part) {
        if (!empty) builder.append(separator);
        builder.append(part);
        empty = false;
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
