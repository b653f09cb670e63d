/*
 * Stand-in for the one Guava check that the tree's own com.google.common.base.Objects calls.
 * Guava itself is left out of the app: its Objects would clash with the tree's.
 */
package com.google.common.base;

public final class Preconditions {

    private Preconditions() {
    }

    /** Returns the reference, or throws NullPointerException when it is null. */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
