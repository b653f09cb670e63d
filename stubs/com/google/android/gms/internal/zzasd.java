/*
 * Stand-in for the Play-services runtime's wire-format helpers that the tree's zzaf messages call.
 */
package com.google.android.gms.internal;

import com.google.protobuf.nano.WireFormatNano;

public final class zzasd {
    public static final int[] a = WireFormatNano.EMPTY_INT_ARRAY;

    private zzasd() {
    }

    /** Counts the run of entries with this tag, starting at the one just read. */
    public static int b(zzars in, int tag) {
        return in.repeatedLength(tag);
    }
}
