/*
 * Holds twelve optional numeric fields and converts them to and from the protocol buffer wire
 * format. The parse method fills fields by tag. The size method adds up the encoded bytes of every
 * non-null field. The write method emits those same fields in ascending field number, followed by
 * the base class output. A null field means absent, so size and write skip it in step, and a
 * static shared empty array serves as the default for repeated fields of this type.
 */
package com.google.android.gms.internal;

public final class zzaf$zza$zza extends zzaru {
    /**
     * Zero-length array created on first use by b(); volatile so the double-checked test in b()
     * sees a fully published array.
     */
    private static volatile zzaf$zza$zza[] m;
    public Long a = null;
    public Long b = null;
    public Long c = null;
    public Long d = null;
    public Long e = null;
    public Long f = null;
    public Integer g = null;
    public Long h = null;
    public Long i = null;
    public Long j = null;
    public Integer k = null;
    public Long l = null;

    /**
     * Reads tags until tag 0, or until the base class declines an unknown tag. Each tag is the
     * field number times 8 plus the wire type, so 8 is field 1 and 96 is field 12, all wire type
     * 0. A field seen twice keeps the last value read.
     */
    @Override
    public final zzasa a(zzars in) {
        int tag;
        int val;
        while (true) {
            tag = in.a();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    this.a = Long.valueOf(in.h());
                    break;
                case 16:
                    this.b = Long.valueOf(in.h());
                    break;
                case 24:
                    this.c = Long.valueOf(in.h());
                    break;
                case 32:
                    this.d = Long.valueOf(in.h());
                    break;
                case 40:
                    this.e = Long.valueOf(in.h());
                    break;
                case 48:
                    this.f = Long.valueOf(in.h());
                    break;
                case 56:
                    val = in.g();
                    // Field 7 accepts only 0, 1, 2 and 1000; any other value is still consumed
                    // from the input but dropped, so g keeps what it held before, possibly null.
                    switch (val) {
                        case 0:
                        case 1:
                        case 2:
                        case 1000:
                            this.g = Integer.valueOf(val);
                            break;
                        default:
                            break;
                    }
                    break;
                case 64:
                    this.h = Long.valueOf(in.h());
                    break;
                case 72:
                    this.i = Long.valueOf(in.h());
                    break;
                case 80:
                    this.j = Long.valueOf(in.h());
                    break;
                case 88:
                    val = in.g();
                    // Same filter as field 7: k changes only for 0, 1, 2 or 1000.
                    switch (val) {
                        case 0:
                        case 1:
                        case 2:
                        case 1000:
                            this.k = Integer.valueOf(val);
                            break;
                        default:
                            break;
                    }
                    break;
                case 96:
                    this.l = Long.valueOf(in.h());
                    break;
                default:
                    // When the base class returns false for an unrecognized tag, parsing stops and
                    // the partly filled object is returned.
                    if (!super.a(in, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public zzaf$zza$zza() {
        this.Q = -1;
    }

    /**
     * Double-checked creation under the zzary.b lock, so every caller shares one array; it has no
     * slots, so sharing it carries no state between messages.
     */
    public static zzaf$zza$zza[] b() {
        if (m == null) {
            synchronized (zzary.b) {
                if (m == null) {
                    m = new zzaf$zza$zza[0];
                }
            }
        }
        return m;
    }

    @Override
    protected final int a() {
        // Starts from the base class size and adds the encoded length of each present field; a
        // null field adds nothing, matching the write method which skips it too. Fields 7 and 11
        // use the int overload zzart.b, the rest the long overload zzart.c.
        int size = super.a();
        if (this.a != null) {
            size += zzart.c(1, this.a.longValue());
        }
        if (this.b != null) {
            size += zzart.c(2, this.b.longValue());
        }
        if (this.c != null) {
            size += zzart.c(3, this.c.longValue());
        }
        if (this.d != null) {
            size += zzart.c(4, this.d.longValue());
        }
        if (this.e != null) {
            size += zzart.c(5, this.e.longValue());
        }
        if (this.f != null) {
            size += zzart.c(6, this.f.longValue());
        }
        if (this.g != null) {
            size += zzart.b(7, this.g.intValue());
        }
        if (this.h != null) {
            size += zzart.c(8, this.h.longValue());
        }
        if (this.i != null) {
            size += zzart.c(9, this.i.longValue());
        }
        if (this.j != null) {
            size += zzart.c(10, this.j.longValue());
        }
        if (this.k != null) {
            size += zzart.b(11, this.k.intValue());
        }
        if (this.l != null) {
            return size + zzart.c(12, this.l.longValue());
        }
        return size;
    }

    @Override
    public final void a(zzart out) throws zzart$zza {
        // Fields go out in ascending field number, each only when non-null.
        if (this.a != null) {
            out.a(1, this.a.longValue());
        }
        if (this.b != null) {
            out.a(2, this.b.longValue());
        }
        if (this.c != null) {
            out.a(3, this.c.longValue());
        }
        if (this.d != null) {
            out.a(4, this.d.longValue());
        }
        if (this.e != null) {
            out.a(5, this.e.longValue());
        }
        if (this.f != null) {
            out.a(6, this.f.longValue());
        }
        if (this.g != null) {
            out.a(7, this.g.intValue());
        }
        if (this.h != null) {
            out.a(8, this.h.longValue());
        }
        if (this.i != null) {
            out.a(9, this.i.longValue());
        }
        if (this.j != null) {
            out.a(10, this.j.longValue());
        }
        if (this.k != null) {
            out.a(11, this.k.intValue());
        }
        if (this.l != null) {
            out.a(12, this.l.longValue());
        }
        // Base class output is written last, after all known fields.
        super.a(out);
    }
}
