/*
 * Stand-in for the Play-services runtime's "output buffer full" exception.
 */
package com.google.android.gms.internal;

import java.io.IOException;

public final class zzart$zza extends IOException {
    zzart$zza(IOException cause) {
        super(cause.getMessage(), cause);
    }
}
