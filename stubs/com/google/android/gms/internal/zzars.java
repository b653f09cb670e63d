/*
 * Stand-in for the Play-services runtime's wire-format reader, handing each call on to
 * protobuf-javanano's CodedInputByteBufferNano. Bad input throws IllegalArgumentException.
 */
package com.google.android.gms.internal;

import com.google.protobuf.nano.CodedInputByteBufferNano;

import java.io.IOException;

public final class zzars {
    private final CodedInputByteBufferNano in;

    public zzars(CodedInputByteBufferNano in) {
        this.in = in;
    }

    /** Reads a tag; 0 at the end of the input or limit. */
    public int a() {
        try {
            return in.readTag();
        } catch (IOException e) {
            throw bad(e);
        }
    }

    public long h() {
        try {
            return in.readInt64();
        } catch (IOException e) {
            throw bad(e);
        }
    }

    public int g() {
        try {
            return in.readInt32();
        } catch (IOException e) {
            throw bad(e);
        }
    }

    public boolean d() {
        try {
            return in.readBool();
        } catch (IOException e) {
            throw bad(e);
        }
    }

    public String e() {
        try {
            return in.readString();
        } catch (IOException e) {
            throw bad(e);
        }
    }

    /** Reads a length-delimited nested message into msg. */
    public void a(zzasa msg) {
        int old;
        try {
            old = in.pushLimit(in.readRawVarint32());
        } catch (IOException e) {
            throw bad(e);
        }
        // No nesting depth is counted here, unlike protobuf-javanano's own readMessage, which
        // throws once its recursion limit is reached.
        msg.a(this);
        end(0);
        in.popLimit(old);
    }

    /** Limits reading to the next length bytes; returns the limit to restore. */
    public int c(int length) {
        try {
            return in.pushLimit(length);
        } catch (IOException e) {
            throw bad(e);
        }
    }

    public void d(int oldLimit) {
        in.popLimit(oldLimit);
    }

    public int i() {
        return in.getBytesUntilLimit();
    }

    public int j() {
        return in.getPosition();
    }

    public void e(int position) {
        in.rewindToPosition(position);
    }

    void end(int tag) {
        try {
            in.checkLastTagWas(tag);
        } catch (IOException e) {
            throw bad(e);
        }
    }

    boolean skip(int tag) {
        try {
            return in.skipField(tag);
        } catch (IOException e) {
            throw bad(e);
        }
    }

    byte[] bytes(int offset, int length) {
        return in.getData(offset, length);
    }

    int repeatedLength(int tag) {
        try {
            return com.google.protobuf.nano.WireFormatNano.getRepeatedFieldArrayLength(in, tag);
        } catch (IOException e) {
            throw bad(e);
        }
    }

    private static IllegalArgumentException bad(IOException e) {
        return new IllegalArgumentException(e.getMessage(), e);
    }
}
