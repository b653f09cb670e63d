/*
 * Carries a large record of optional strings, numbers, enum-like integers, a boolean, nested
 * messages and one repeated message, and moves it between objects and wire format. The parse
 * method sends each tag to the field it names. The size method totals the encoded length of every
 * present field, and the write method emits those fields in ascending field number with base class
 * output last. Nested messages of types zzaf$zzb, zzaf$zza$zza, zzaf$zza$zzb and zzaf$zze are
 * created only when their tag appears, and their own methods handle their fields. Private fields
 * are parsed and written like public ones, so they survive a read-then-write round trip.
 */
package com.google.android.gms.internal;

public final class zzaf$zza extends zzaru {
    /**
     * Field 38 nested message; stays null until tag 306 is parsed.
     */
    private zzaf$zzb aa;
    /**
     * Field 201, the highest field number here; its tag 1610 is 201 times 8 plus wire type 2.
     */
    private zzaf$zze ah;
    public String a = null;
    public String b = null;
    public Long c = null;
    /**
     * Private fields such as R fill the field numbers between the public ones; R is field 4,
     * between c at 3 and d at 5.
     */
    private Long R = null;
    public Long d = null;
    public Long e = null;
    private Long S = null;
    private Long T = null;
    private Long U = null;
    private Long V = null;
    private Long W = null;
    public Long f = null;
    private String X = null;
    public Long g = null;
    public Long h = null;
    public Long i = null;
    public Long j = null;
    private Long Y = null;
    private Long Z = null;
    public Long k = null;
    public Long l = null;
    public Long m = null;
    public String n = null;
    public String o = null;
    public Long p = null;
    public Long q = null;
    public Long r = null;
    public String s = null;
    public Long t = null;
    public Long u = null;
    public Long v = null;
    public Long w = null;
    public Long x = null;
    public Long y = null;
    public Long z = null;
    public Long A = null;
    public Long B = null;
    public String C = null;
    public String D = null;
    /**
     * When set by parsing, E, ab and H hold only 0, 1, 2 or 1000, and M holds only 0 to 6.
     */
    public Integer E = null;
    private Integer ab = null;
    public Long F = null;
    public Long G = null;
    private Long ac = null;
    private Long ad = null;
    private Long ae = null;
    public Integer H = null;
    /**
     * Starts as the shared empty array from zzaf$zza$zza.b(); parsing never writes into it,
     * because appending always builds a new array and copies.
     */
    public zzaf$zza$zza[] J = zzaf$zza$zza.b();
    private Long af = null;
    public String L = null;
    public Integer M = null;
    public Boolean N = null;
    /**
     * ag is field 30, a private string read from tag 242.
     */
    private String ag = null;
    public Long O = null;
    /**
     * Field 50, a single nested message of the same type as the elements of J.
     */
    public zzaf$zza$zza I;
    public zzaf$zza$zzb K;

    /**
     * Each tag is the field number times 8 plus the wire type. Wire type 0 is used for numbers,
     * enum-like values and the boolean, and wire type 2 for strings and messages. So 10 is field 1
     * as a string and 24 is field 3 as a number. Tags not listed fall to the base class.
     */
    @Override
    public final zzasa a(zzars in) {
        int val;
        while (true) {
            int t = in.a();
            switch (t) {
                case 0:
                    return this;
                case 10:
                    // Strings are read through in.e(); a repeated tag replaces the previous value.
                    this.a = in.e();
                    break;
                case 18:
                    this.b = in.e();
                    break;
                case 24:
                    this.c = Long.valueOf(in.h());
                    break;
                case 32:
                    this.R = Long.valueOf(in.h());
                    break;
                case 40:
                    this.d = Long.valueOf(in.h());
                    break;
                case 48:
                    this.e = Long.valueOf(in.h());
                    break;
                case 56:
                    this.S = Long.valueOf(in.h());
                    break;
                case 64:
                    this.T = Long.valueOf(in.h());
                    break;
                case 72:
                    this.U = Long.valueOf(in.h());
                    break;
                case 80:
                    this.V = Long.valueOf(in.h());
                    break;
                case 88:
                    this.W = Long.valueOf(in.h());
                    break;
                case 96:
                    this.f = Long.valueOf(in.h());
                    break;
                case 106:
                    this.X = in.e();
                    break;
                case 112:
                    this.g = Long.valueOf(in.h());
                    break;
                case 120:
                    this.h = Long.valueOf(in.h());
                    break;
                case 128:
                    this.i = Long.valueOf(in.h());
                    break;
                case 136:
                    this.j = Long.valueOf(in.h());
                    break;
                case 144:
                    this.Y = Long.valueOf(in.h());
                    break;
                case 152:
                    this.Z = Long.valueOf(in.h());
                    break;
                case 160:
                    this.k = Long.valueOf(in.h());
                    break;
                // Tag 168 is field 21 and fills the private af, which sits between k at 20 and l
                // at 22, so field numbers do not follow field names.
                case 168:
                    this.af = Long.valueOf(in.h());
                    break;
                case 176:
                    this.l = Long.valueOf(in.h());
                    break;
                case 184:
                    this.m = Long.valueOf(in.h());
                    break;
                // Field 24 lands in L and field 25 in O, both declared near the end of the field
                // list, so declaration order is no guide to tag order.
                case 194:
                    this.L = in.e();
                    break;
                case 200:
                    this.O = Long.valueOf(in.h());
                    break;
                case 208:
                    // Field 26 accepts only 0 to 6; other values are consumed and dropped, leaving
                    // M unchanged.
                    val = in.g();
                    switch (val) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            this.M = Integer.valueOf(val);
                            break;
                        default:
                            break;
                    }
                    break;
                case 218:
                    this.n = in.e();
                    break;
                case 224:
                    // Field 28 is the only boolean, read through in.d().
                    this.N = Boolean.valueOf(in.d());
                    break;
                case 234:
                    this.o = in.e();
                    break;
                case 242:
                    this.ag = in.e();
                    break;
                case 248:
                    this.p = Long.valueOf(in.h());
                    break;
                case 256:
                    this.q = Long.valueOf(in.h());
                    break;
                case 264:
                    this.r = Long.valueOf(in.h());
                    break;
                case 274:
                    this.s = in.e();
                    break;
                case 280:
                    this.t = Long.valueOf(in.h());
                    break;
                case 288:
                    this.u = Long.valueOf(in.h());
                    break;
                case 296:
                    this.v = Long.valueOf(in.h());
                    break;
                // Tag 306 is field 38 as a message. The nested object is created once and reused,
                // so a second occurrence of the tag is read into the same instance instead of
                // replacing it.
                case 306:
                    if (this.aa == null) {
                        this.aa = new zzaf$zzb();
                    }
                    in.a(this.aa);
                    break;
                case 312:
                    this.w = Long.valueOf(in.h());
                    break;
                case 320:
                    this.x = Long.valueOf(in.h());
                    break;
                case 328:
                    this.y = Long.valueOf(in.h());
                    break;
                case 336:
                    this.z = Long.valueOf(in.h());
                    break;
                case 346:
                    // Repeated message: append all consecutive entries to the existing array.
                    int length = zzasd.b(in, 346);
                    // A null J counts as empty, so the new array then holds only the new entries.
                    int index = this.J == null ? 0 : this.J.length;
                    zzaf$zza$zza[] rcs = new zzaf$zza$zza[(index + length)];
                    if (index != 0) {
                        System.arraycopy(this.J, 0, rcs, 0, index);
                    }
                    while (true) {
                        // Every entry but the last is followed by in.a(), which consumes the
                        // repeated tag in front of the next entry.
                        if (index < rcs.length - 1) {
                            rcs[index] = new zzaf$zza$zza();
                            in.a(rcs[index]);
                            in.a();
                            index++;
                        } else {
                            // The last entry is read without consuming a following tag, which
                            // leaves that to the outer loop; J is replaced only here, after every
                            // entry has been read.
                            rcs[index] = new zzaf$zza$zza();
                            in.a(rcs[index]);
                            this.J = rcs;
                            break;
                        }
                    }
                    break;
                case 352:
                    this.A = Long.valueOf(in.h());
                    break;
                case 360:
                    this.B = Long.valueOf(in.h());
                    break;
                case 370:
                    this.C = in.e();
                    break;
                case 378:
                    this.D = in.e();
                    break;
                case 384:
                    // Fields 48, 49 and 56 (E, ab and H) share one filter: only 0, 1, 2 and 1000
                    // are kept, and anything else is consumed and dropped.
                    val = in.g();
                    switch (val) {
                        case 0:
                        case 1:
                        case 2:
                        case 1000:
                            this.E = Integer.valueOf(val);
                            break;
                        default:
                            break;
                    }
                    break;
                case 392:
                    val = in.g();
                    switch (val) {
                        case 0:
                        case 1:
                        case 2:
                        case 1000:
                            this.ab = Integer.valueOf(val);
                            break;
                        default:
                            break;
                    }
                    break;
                // Field 50 gets the same create-once-then-read-into handling as field 38, as do
                // fields 57 and 201 below.
                case 402:
                    if (this.I == null) {
                        this.I = new zzaf$zza$zza();
                    }
                    in.a(this.I);
                    break;
                case 408:
                    this.F = Long.valueOf(in.h());
                    break;
                case 416:
                    this.G = Long.valueOf(in.h());
                    break;
                case 424:
                    this.ac = Long.valueOf(in.h());
                    break;
                case 432:
                    this.ad = Long.valueOf(in.h());
                    break;
                case 440:
                    this.ae = Long.valueOf(in.h());
                    break;
                case 448:
                    val = in.g();
                    switch (val) {
                        case 0:
                        case 1:
                        case 2:
                        case 1000:
                            this.H = Integer.valueOf(val);
                            break;
                        default:
                            break;
                    }
                    break;
                case 458:
                    if (this.K == null) {
                        this.K = new zzaf$zza$zzb();
                    }
                    in.a(this.K);
                    break;
                // Tag 1610 is field 201 with wire type 2.
                case 1610:
                    if (this.ah == null) {
                        this.ah = new zzaf$zze();
                    }
                    in.a(this.ah);
                    break;
                default:
                    // Any other tag, including a known field number arriving with a different wire
                    // type, goes to the base class; when it returns false the object is returned
                    // as parsed so far.
                    if (!super.a(in, t)) {
                        return this;
                    }
                    break;
            }
        }
    }

    public zzaf$zza() {
        this.Q = -1;
    }

    /**
     * Hands a new empty instance and the bytes to zzasa.a and casts the result back, giving
     * callers a zzaf$zza built from data.
     */
    public static zzaf$zza a(byte[] data) {
        return (zzaf$zza) zzasa.a(new zzaf$zza(), data);
    }

    @Override
    protected final int a() {
        // Adds the base class size, then each present field in the same order and with the same
        // field numbers the write method uses. Strings go through the String overload of zzart.b,
        // enum-like values and the boolean through other zzart.b overloads, numbers through
        // zzart.c(int, long) and nested messages through zzart.c with the message. A field added
        // to parsing must also be added here and to the write method with the same number, so that
        // the computed size matches the bytes written.
        int size = super.a();
        if (this.a != null) {
            size += zzart.b(1, this.a);
        }
        if (this.b != null) {
            size += zzart.b(2, this.b);
        }
        if (this.c != null) {
            size += zzart.c(3, this.c.longValue());
        }
        if (this.R != null) {
            size += zzart.c(4, this.R.longValue());
        }
        if (this.d != null) {
            size += zzart.c(5, this.d.longValue());
        }
        if (this.e != null) {
            size += zzart.c(6, this.e.longValue());
        }
        if (this.S != null) {
            size += zzart.c(7, this.S.longValue());
        }
        if (this.T != null) {
            size += zzart.c(8, this.T.longValue());
        }
        if (this.U != null) {
            size += zzart.c(9, this.U.longValue());
        }
        if (this.V != null) {
            size += zzart.c(10, this.V.longValue());
        }
        if (this.W != null) {
            size += zzart.c(11, this.W.longValue());
        }
        if (this.f != null) {
            size += zzart.c(12, this.f.longValue());
        }
        if (this.X != null) {
            size += zzart.b(13, this.X);
        }
        if (this.g != null) {
            size += zzart.c(14, this.g.longValue());
        }
        if (this.h != null) {
            size += zzart.c(15, this.h.longValue());
        }
        if (this.i != null) {
            size += zzart.c(16, this.i.longValue());
        }
        if (this.j != null) {
            size += zzart.c(17, this.j.longValue());
        }
        if (this.Y != null) {
            size += zzart.c(18, this.Y.longValue());
        }
        if (this.Z != null) {
            size += zzart.c(19, this.Z.longValue());
        }
        if (this.k != null) {
            size += zzart.c(20, this.k.longValue());
        }
        if (this.af != null) {
            size += zzart.c(21, this.af.longValue());
        }
        if (this.l != null) {
            size += zzart.c(22, this.l.longValue());
        }
        if (this.m != null) {
            size += zzart.c(23, this.m.longValue());
        }
        if (this.L != null) {
            size += zzart.b(24, this.L);
        }
        if (this.O != null) {
            size += zzart.c(25, this.O.longValue());
        }
        if (this.M != null) {
            // Field 26 is sized as an int through zzart.b, like the other enum-like fields 48, 49
            // and 56.
            size += zzart.b(26, this.M.intValue());
        }
        if (this.n != null) {
            size += zzart.b(27, this.n);
        }
        if (this.N != null) {
            // The boolean at field 28 has its own zzart.b overload.
            size += zzart.b(28, this.N.booleanValue());
        }
        if (this.o != null) {
            size += zzart.b(29, this.o);
        }
        if (this.ag != null) {
            size += zzart.b(30, this.ag);
        }
        if (this.p != null) {
            size += zzart.c(31, this.p.longValue());
        }
        if (this.q != null) {
            size += zzart.c(32, this.q.longValue());
        }
        if (this.r != null) {
            size += zzart.c(33, this.r.longValue());
        }
        if (this.s != null) {
            size += zzart.b(34, this.s);
        }
        if (this.t != null) {
            size += zzart.c(35, this.t.longValue());
        }
        if (this.u != null) {
            size += zzart.c(36, this.u.longValue());
        }
        if (this.v != null) {
            size += zzart.c(37, this.v.longValue());
        }
        if (this.aa != null) {
            // Nested messages aa, I, K and ah are sized by passing the message itself to zzart.c,
            // at fields 38, 50, 57 and 201.
            size += zzart.c(38, this.aa);
        }
        if (this.w != null) {
            size += zzart.c(39, this.w.longValue());
        }
        if (this.x != null) {
            size += zzart.c(40, this.x.longValue());
        }
        if (this.y != null) {
            size += zzart.c(41, this.y.longValue());
        }
        if (this.z != null) {
            size += zzart.c(42, this.z.longValue());
        }
        // Each non-null element of J adds its own field 43 entry; null slots are skipped here just
        // as the write method skips them, and an empty array adds nothing.
        if (this.J != null) {
            if (this.J.length > 0) {
                int i = 0;
                while (true) {
                    int i2 = i;
                    if (i2 >= this.J.length) {
                        break;
                    }
                    zzaf$zza$zza element = this.J[i2];
                    if (element != null) {
                        size += zzart.c(43, element);
                    }
                    i = i2 + 1;
                }
            }
        }
        if (this.A != null) {
            size += zzart.c(44, this.A.longValue());
        }
        if (this.B != null) {
            size += zzart.c(45, this.B.longValue());
        }
        if (this.C != null) {
            size += zzart.b(46, this.C);
        }
        if (this.D != null) {
            size += zzart.b(47, this.D);
        }
        if (this.E != null) {
            size += zzart.b(48, this.E.intValue());
        }
        if (this.ab != null) {
            size += zzart.b(49, this.ab.intValue());
        }
        if (this.I != null) {
            size += zzart.c(50, this.I);
        }
        if (this.F != null) {
            size += zzart.c(51, this.F.longValue());
        }
        if (this.G != null) {
            size += zzart.c(52, this.G.longValue());
        }
        if (this.ac != null) {
            size += zzart.c(53, this.ac.longValue());
        }
        if (this.ad != null) {
            size += zzart.c(54, this.ad.longValue());
        }
        if (this.ae != null) {
            size += zzart.c(55, this.ae.longValue());
        }
        if (this.H != null) {
            size += zzart.b(56, this.H.intValue());
        }
        if (this.K != null) {
            size += zzart.c(57, this.K);
        }
        if (this.ah != null) {
            // Field 201 is counted last because it is written last, just before the base class
            // output.
            return size + zzart.c(201, this.ah);
        }
        return size;
    }

    @Override
    public final void a(zzart out) throws zzart$zza {
        // Writes present fields in ascending field number, 1 through 57 and then 201; null fields
        // produce no bytes.
        if (this.a != null) {
            out.a(1, this.a);
        }
        if (this.b != null) {
            out.a(2, this.b);
        }
        if (this.c != null) {
            out.a(3, this.c.longValue());
        }
        if (this.R != null) {
            out.a(4, this.R.longValue());
        }
        if (this.d != null) {
            out.a(5, this.d.longValue());
        }
        if (this.e != null) {
            out.a(6, this.e.longValue());
        }
        if (this.S != null) {
            out.a(7, this.S.longValue());
        }
        if (this.T != null) {
            out.a(8, this.T.longValue());
        }
        if (this.U != null) {
            out.a(9, this.U.longValue());
        }
        if (this.V != null) {
            out.a(10, this.V.longValue());
        }
        if (this.W != null) {
            out.a(11, this.W.longValue());
        }
        if (this.f != null) {
            out.a(12, this.f.longValue());
        }
        if (this.X != null) {
            out.a(13, this.X);
        }
        if (this.g != null) {
            out.a(14, this.g.longValue());
        }
        if (this.h != null) {
            out.a(15, this.h.longValue());
        }
        if (this.i != null) {
            out.a(16, this.i.longValue());
        }
        if (this.j != null) {
            out.a(17, this.j.longValue());
        }
        if (this.Y != null) {
            out.a(18, this.Y.longValue());
        }
        if (this.Z != null) {
            out.a(19, this.Z.longValue());
        }
        if (this.k != null) {
            out.a(20, this.k.longValue());
        }
        if (this.af != null) {
            out.a(21, this.af.longValue());
        }
        if (this.l != null) {
            out.a(22, this.l.longValue());
        }
        if (this.m != null) {
            out.a(23, this.m.longValue());
        }
        if (this.L != null) {
            out.a(24, this.L);
        }
        if (this.O != null) {
            out.a(25, this.O.longValue());
        }
        if (this.M != null) {
            // Enum-like values are written as stored; the parser's filter does not run here, so a
            // value set directly on M is written even if parsing would have dropped it.
            out.a(26, this.M.intValue());
        }
        if (this.n != null) {
            out.a(27, this.n);
        }
        if (this.N != null) {
            out.a(28, this.N.booleanValue());
        }
        if (this.o != null) {
            out.a(29, this.o);
        }
        if (this.ag != null) {
            out.a(30, this.ag);
        }
        if (this.p != null) {
            out.a(31, this.p.longValue());
        }
        if (this.q != null) {
            out.a(32, this.q.longValue());
        }
        if (this.r != null) {
            out.a(33, this.r.longValue());
        }
        if (this.s != null) {
            out.a(34, this.s);
        }
        if (this.t != null) {
            out.a(35, this.t.longValue());
        }
        if (this.u != null) {
            out.a(36, this.u.longValue());
        }
        if (this.v != null) {
            out.a(37, this.v.longValue());
        }
        if (this.aa != null) {
            // Nested messages go out through out.a with the message object; null ones are skipped.
            out.a(38, this.aa);
        }
        if (this.w != null) {
            out.a(39, this.w.longValue());
        }
        if (this.x != null) {
            out.a(40, this.x.longValue());
        }
        if (this.y != null) {
            out.a(41, this.y.longValue());
        }
        if (this.z != null) {
            out.a(42, this.z.longValue());
        }
        // Repeated field 43 is written as one message entry per non-null element, in array order,
        // which is the form the parser's repeated case reads back.
        if (this.J != null) {
            if (this.J.length > 0) {
                for (int i = 0; i < this.J.length; i++) {
                    zzaf$zza$zza element = this.J[i];
                    if (element != null) {
                        out.a(43, element);
                    }
                }
            }
        }
        if (this.A != null) {
            out.a(44, this.A.longValue());
        }
        if (this.B != null) {
            out.a(45, this.B.longValue());
        }
        if (this.C != null) {
            out.a(46, this.C);
        }
        if (this.D != null) {
            out.a(47, this.D);
        }
        if (this.E != null) {
            out.a(48, this.E.intValue());
        }
        if (this.ab != null) {
            out.a(49, this.ab.intValue());
        }
        if (this.I != null) {
            out.a(50, this.I);
        }
        if (this.F != null) {
            out.a(51, this.F.longValue());
        }
        if (this.G != null) {
            out.a(52, this.G.longValue());
        }
        if (this.ac != null) {
            out.a(53, this.ac.longValue());
        }
        if (this.ad != null) {
            out.a(54, this.ad.longValue());
        }
        if (this.ae != null) {
            out.a(55, this.ae.longValue());
        }
        if (this.H != null) {
            out.a(56, this.H.intValue());
        }
        if (this.K != null) {
            out.a(57, this.K);
        }
        if (this.ah != null) {
            out.a(201, this.ah);
        }
        // Base class output follows all known fields.
        super.a(out);
    }
}
