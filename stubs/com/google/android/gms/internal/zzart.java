/*
 * Stand-in for the Play-services runtime's wire-format writer and size helpers, handing each call
 * on to protobuf-javanano's CodedOutputByteBufferNano. A full buffer throws zzart$zza.
 */
package com.google.android.gms.internal;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import java.io.IOException;

public final class zzart {
    private final CodedOutputByteBufferNano out;

    public zzart(CodedOutputByteBufferNano out) {
        this.out = out;
    }

    public void a(int field, long value) throws zzart$zza {
        try {
            out.writeInt64(field, value);
        } catch (IOException e) {
            throw new zzart$zza(e);
        }
    }

    public void a(int field, int value) throws zzart$zza {
        try {
            out.writeInt32(field, value);
        } catch (IOException e) {
            throw new zzart$zza(e);
        }
    }

    public void a(int field, boolean value) throws zzart$zza {
        try {
            out.writeBool(field, value);
        } catch (IOException e) {
            throw new zzart$zza(e);
        }
    }

    public void a(int field, String value) throws zzart$zza {
        try {
            out.writeString(field, value);
        } catch (IOException e) {
            throw new zzart$zza(e);
        }
    }

    /** Writes msg as a length-delimited nested message. */
    public void a(int field, zzasa msg) throws zzart$zza {
        c(field, 2);
        try {
            out.writeRawVarint32(msg.serializedSize());
        } catch (IOException e) {
            throw new zzart$zza(e);
        }
        msg.a(this);
    }

    public void c(int field, int wireType) throws zzart$zza {
        try {
            out.writeTag(field, wireType);
        } catch (IOException e) {
            throw new zzart$zza(e);
        }
    }

    public void a(long value) throws zzart$zza {
        try {
            out.writeRawVarint64(value);
        } catch (IOException e) {
            throw new zzart$zza(e);
        }
    }

    void raw(byte[] bytes) throws zzart$zza {
        try {
            out.writeRawBytes(bytes);
        } catch (IOException e) {
            throw new zzart$zza(e);
        }
    }

    public static int c(int field, long value) {
        return CodedOutputByteBufferNano.computeInt64Size(field, value);
    }

    public static int b(int field, long value) {
        return CodedOutputByteBufferNano.computeUInt64Size(field, value);
    }

    public static int b(int field, int value) {
        return CodedOutputByteBufferNano.computeInt32Size(field, value);
    }

    public static int b(int field, boolean value) {
        return CodedOutputByteBufferNano.computeBoolSize(field, value);
    }

    public static int b(int field, String value) {
        return CodedOutputByteBufferNano.computeStringSize(field, value);
    }

    public static int c(int field, zzasa msg) {
        int size = msg.serializedSize();
        return CodedOutputByteBufferNano.computeTagSize(field)
                + CodedOutputByteBufferNano.computeRawVarint32Size(size) + size;
    }

    public static int a(int value) {
        return CodedOutputByteBufferNano.computeInt32SizeNoTag(value);
    }
}
