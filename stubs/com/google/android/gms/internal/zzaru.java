/*
 * Stand-in for the Play-services runtime's extendable message base class: fields the message does
 * not know are kept as they came and written back after its own.
 */
package com.google.android.gms.internal;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.ByteArrayOutputStream;

public abstract class zzaru extends zzasa {
    private ByteArrayOutputStream unknown;

    @Override
    protected int a() {
        return unknown == null ? 0 : unknown.size();
    }

    @Override
    public void a(zzart out) throws zzart$zza {
        if (unknown != null) {
            out.raw(unknown.toByteArray());
        }
    }

    /** Keeps the unknown field that tag starts; false when the tag ends a group. */
    protected final boolean a(zzars in, int tag) {
        int start = in.j() - CodedOutputByteBufferNano.computeRawVarint32Size(tag);
        if (!in.skip(tag)) {
            return false;
        }
        if (unknown == null) {
            unknown = new ByteArrayOutputStream();
        }
        byte[] field = in.bytes(start, in.j() - start);
        unknown.write(field, 0, field.length);
        return true;
    }
}
