/*
 * Holds five private optional fields, one of them a repeated int list, and reads, sizes and writes
 * them in wire format. Parsing accepts the list both as one value per tag and in packed form, and
 * appends either form to the values already held. Writing always uses the one-value-per-tag form.
 */
package com.google.android.gms.internal;

public final class zzaf$zzb extends zzaru {
    private Long a = null;
    private Integer b = null;
    private Boolean c = null;
    /**
     * Starts as zzasd.a instead of null, yet parsing, sizing and writing still allow for a null d.
     */
    private int[] d = zzasd.a;
    private Long e = null;

    @Override
    public final void a(zzart out) throws zzart$zza {
        if (this.a != null) {
            out.a(1, this.a.longValue());
        }
        if (this.b != null) {
            out.a(2, this.b.intValue());
        }
        if (this.c != null) {
            out.a(3, this.c.booleanValue());
        }
        // Each value goes out as its own field 4 entry, even if it arrived packed.
        if (this.d != null) {
            if (this.d.length > 0) {
                for (int i = 0; i < this.d.length; i++) {
                    out.a(4, this.d[i]);
                }
            }
        }
        if (this.e != null) {
            long value = this.e.longValue();
            // Field 5: tag followed by the raw varint value.
            out.c(5, 0);
            out.a(value);
        }
        super.a(out);
    }

    @Override
    public final zzasa a(zzars in) {
        while (true) {
            int t = in.a();
            switch (t) {
                case 0:
                    return this;
                case 8:
                    this.a = Long.valueOf(in.h());
                    break;
                case 16:
                    this.b = Integer.valueOf(in.g());
                    break;
                case 24:
                    this.c = Boolean.valueOf(in.d());
                    break;
                case 32:
                    // Tag 32 is field 4 unpacked. The count covers this value and those after it;
                    // in.a() between values consumes each repeated tag, and the last value leaves
                    // the next tag to the outer loop.
                    int length = zzasd.b(in, 32);
                    int index = this.d == null ? 0 : this.d.length;
                    int[] ints = new int[(index + length)];
                    if (index != 0) {
                        System.arraycopy(this.d, 0, ints, 0, index);
                    }
                    while (true) {
                        if (index < ints.length - 1) {
                            ints[index] = in.g();
                            in.a();
                            index++;
                        } else {
                            ints[index] = in.g();
                            this.d = ints;
                            break;
                        }
                    }
                    break;
                case 34:
                    // Packed encoding: count the values first, then read them into the grown array.
                    int limit = in.c(in.g());
                    // pos marks the start of the packed bytes so that in.e(pos) can rewind after
                    // counting, because the array must be sized before values are stored. Example:
                    // d holds 2 values and the run has 3, so ints2 has 5 slots and the new values
                    // land at 2, 3 and 4.
                    int pos = in.j();
                    int packedCount = 0;
                    while (in.i() > 0) {
                        in.g();
                        packedCount++;
                    }
                    in.e(pos);
                    int offset = this.d == null ? 0 : this.d.length;
                    int[] ints2 = new int[(offset + packedCount)];
                    if (offset != 0) {
                        System.arraycopy(this.d, 0, ints2, 0, offset);
                    }
                    while (offset < ints2.length) {
                        ints2[offset] = in.g();
                        offset++;
                    }
                    this.d = ints2;
                    // Restores the limit returned by in.c, so reading goes on past the packed run
                    // within the enclosing message.
                    in.d(limit);
                    break;
                case 40:
                    this.e = Long.valueOf(in.h());
                    break;
                default:
                    if (!super.a(in, t)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public zzaf$zzb() {
        this.Q = -1;
    }

    @Override
    protected final int a() {
        int size = super.a();
        if (this.a != null) {
            size += zzart.c(1, this.a.longValue());
        }
        if (this.b != null) {
            size += zzart.b(2, this.b.intValue());
        }
        if (this.c != null) {
            size += zzart.b(3, this.c.booleanValue());
        }
        // Each value costs zzart.a(code) bytes plus one tag byte, since the field 4 tag 32 fits in
        // one varint byte; example: 3 values add their data sizes plus 3.
        if (this.d != null && this.d.length > 0) {
            int dataSize = 0;
            for (int code : this.d) {
                dataSize += zzart.a(code);
            }
            size = (size + dataSize) + (this.d.length * 1);
        }
        // Field 5 is sized through zzart.b with its long value, and it is added only when e is
        // non-null.
        return this.e != null ? size + zzart.b(5, this.e.longValue()) : size;
    }
}
