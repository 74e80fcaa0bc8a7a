// Stand-in for the host's licensing (UPM) API: a value that may be absent.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/**
 * Here some(null) gives an empty option; UPM's Option rejects null.
 */
public final class Option<A> {
    private final A value;

    private Option(A value) {
        this.value = value;
    }

    public static <A> Option<A> some(A value) {
        return new Option<>(value);
    }

    public static <A> Option<A> none() {
        return new Option<>(null);
    }

    public boolean isDefined() {
        return value != null;
    }

    public A get() {
        if (value == null) {
            throw new NoSuchElementException();
        }
        return value;
    }

    public A getOrElse(A other) {
        return value != null ? value : other;
    }
}
