/*
 * Checks the zzaf$zza message family by writing messages with CodedOutputByteBufferNano into
 * exactly sized arrays and reading the bytes back through the static a methods. Each test builds a
 * message or hand-writes bytes, parses them, and then compares fields or the re-written bytes.
 * write() is the shared way out, so every array a test writes is also checked to be filled.
 */
package com.google.android.gms.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import org.junit.Test;

public class ZzafMessageTest {

    /** Writes msg into a buffer of exactly its computed size and checks that it filled it. */
    private static byte[] write(zzasa msg) throws Exception {
        byte[] bytes = new byte[msg.a()];
        CodedOutputByteBufferNano out = CodedOutputByteBufferNano.newInstance(bytes);
        msg.a(new zzart(out));
        assertEquals(0, out.spaceLeft());
        return bytes;
    }

    @Test
    public void messageWrittenAndParsedBackIsTheSame() throws Exception {
        zzaf$zza m = new zzaf$zza();
        m.a = "com.example";
        m.c = -5L;
        m.N = Boolean.TRUE;
        m.M = 6;
        m.E = 1000;
        zzaf$zza$zza entry = new zzaf$zza$zza();
        entry.a = 1L << 40;
        entry.g = 2;
        // J holds a null between two entries. The parsed J has two elements with the first entry
        // still first, so the null element does not come back.
        m.J = new zzaf$zza$zza[] {entry, null, new zzaf$zza$zza()};
        m.I = new zzaf$zza$zza();
        m.I.l = 7L;
        m.K = new zzaf$zza$zzb();
        m.K.a = 3L;
        byte[] bytes = write(m);

        zzaf$zza back = zzaf$zza.a(bytes);
        // Writing the parsed message again must give the very same bytes, which checks field order
        // and encoding as well as the values.
        assertArrayEquals(bytes, write(back));
        assertEquals("com.example", back.a);
        assertEquals(Long.valueOf(-5), back.c);
        assertEquals(Integer.valueOf(1000), back.E);
        assertEquals(2, back.J.length);
        assertEquals(Long.valueOf(1L << 40), back.J[0].a);
        assertEquals(Long.valueOf(7), back.I.l);
        assertEquals(Long.valueOf(3), back.K.a);
    }

    @Test
    public void enumLikeValueOutsideItsSetIsDroppedOnParse() throws Exception {
        zzaf$zza m = new zzaf$zza();
        m.H = 7;
        m.M = 7;
        zzaf$zza back = zzaf$zza.a(write(m));
        assertNull(back.H);
        assertNull(back.M);
    }

    @Test
    public void packedAndPlainListsAreBothReadAndAppended() throws Exception {
        // field 4 plain: 1, 2; then packed: 3, 300
        byte[] bytes = {32, 1, 32, 2, 34, 3, 3, (byte) 0xAC, 2};
        zzaf$zzb b = new zzaf$zzb();
        zzasa.a(b, bytes);
        assertArrayEquals(new byte[] {32, 1, 32, 2, 32, 3, 32, (byte) 0xAC, 2}, write(b));
    }
}
