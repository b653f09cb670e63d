/*
 * Stand-in for the Play-services message at field 201 of zzaf$zza, whose fields are not known:
 * every field it is given is kept as it came and written back.
 */
package com.google.android.gms.internal;

public final class zzaf$zze extends zzaru {
    public zzaf$zze() {
        this.Q = -1;
    }

    @Override
    public final zzasa a(zzars in) {
        while (true) {
            int t = in.a();
            if (t == 0 || !super.a(in, t)) {
                return this;
            }
        }
    }
}
