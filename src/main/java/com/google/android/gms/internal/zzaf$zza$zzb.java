/*
 * Holds three optional numbers under fields 1 to 3 and reads, sizes and writes them in wire format
 * the same way as its sibling message types.
 */
package com.google.android.gms.internal;

public final class zzaf$zza$zzb extends zzaru {
    private Long b = null;
    private Long c = null;
    public Long a = null;

    @Override
    public final zzasa a(zzars in) {
        // Tags 8, 16 and 24 are fields 1, 2 and 3 with wire type 0; tag 0, or a tag the base class
        // rejects, ends the loop.
        while (true) {
            int t = in.a();
            switch (t) {
                case 0:
                    return this;
                case 8:
                    this.b = Long.valueOf(in.h());
                    break;
                case 16:
                    this.c = Long.valueOf(in.h());
                    break;
                case 24:
                    this.a = Long.valueOf(in.h());
                    break;
                default:
                    if (!super.a(in, t)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public zzaf$zza$zzb() {
        this.Q = -1;
    }

    @Override
    protected final int a() {
        int size = super.a();
        if (this.b != null) {
            size += zzart.c(1, this.b.longValue());
        }
        if (this.c != null) {
            size += zzart.c(2, this.c.longValue());
        }
        if (this.a != null) {
            return size + zzart.c(3, this.a.longValue());
        }
        return size;
    }

    @Override
    public final void a(zzart out) throws zzart$zza {
        // The private b and c carry field numbers 1 and 2, so they are written before the public a
        // at field 3.
        if (this.b != null) {
            out.a(1, this.b.longValue());
        }
        if (this.c != null) {
            out.a(2, this.c.longValue());
        }
        if (this.a != null) {
            out.a(3, this.a.longValue());
        }
        super.a(out);
    }
}
