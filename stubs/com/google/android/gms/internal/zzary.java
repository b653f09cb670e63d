/*
 * Stand-in for the Play-services runtime's shared lock for lazily made defaults.
 */
package com.google.android.gms.internal;

import com.google.protobuf.nano.InternalNano;

public final class zzary {
    public static final Object b = InternalNano.LAZY_INIT_LOCK;

    private zzary() {
    }
}
