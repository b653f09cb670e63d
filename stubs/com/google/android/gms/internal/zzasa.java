/*
 * Stand-in for the Play-services runtime's base message class, as the tree's zzaf messages call it:
 * a cached size, a size method, a write method and a parse method, with the wire format handed on
 * to protobuf-javanano.
 */
package com.google.android.gms.internal;

import com.google.protobuf.nano.CodedInputByteBufferNano;

public abstract class zzasa {
    /** Cached serialized size; -1 until it is computed. */
    protected volatile int Q = -1;

    /** Size of the message's fields in wire format. */
    protected int a() {
        return 0;
    }

    /** Writes the message's fields. */
    public void a(zzart out) throws zzart$zza {
    }

    /** Reads fields into this message until the input ends. */
    public abstract zzasa a(zzars in);

    /** Parses data into msg; bad input throws IllegalArgumentException. */
    public static zzasa a(zzasa msg, byte[] data) {
        zzars in = new zzars(CodedInputByteBufferNano.newInstance(data));
        msg.a(in);
        in.end(0);
        return msg;
    }

    final int serializedSize() {
        int size = a();
        Q = size;
        return size;
    }
}
