/*
 * Round-trips text through Base642.encode and decode, checks padding, the skipping of line breaks
 * and the refusal of malformed input, and checks Encoder's line wrapping directly.
 */
package de.meldaza.personalcalendar.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class Base642Test {

    @Test
    public void textEncodesAndDecodesBack() {
        String text = "Meeting at 10:30, room 4 ÷ ok?";
        String encoded = new String(Base642.encode(text.getBytes(), 0));
        assertEquals("TWVldGluZyBhdCAxMDozMCwgcm9vbSA0IMO3IG9rPw==", encoded);
        assertEquals(text, new String(Base642.decode(encoded, 0)));
    }

    @Test
    public void shortTailsArePadded() {
        assertEquals("YQ==", new String(Base642.encode("a".getBytes(), 0)));
        assertEquals("YWI=", new String(Base642.encode("ab".getBytes(), 0)));
        assertEquals("ab", new String(Base642.decode("YWI", 0)));
    }

    @Test
    public void decodeSkipsLineBreaks() {
        assertEquals("hello", new String(Base642.decode("aGVs\r\nbG8=\n", 0)));
    }

    @Test
    public void badInputIsRefused() {
        // In turn: input too short, incomplete padding, a character outside the alphabet, and data
        // after the padding.
        for (String bad : new String[] {"Y", "YQ=", "Y*Q=", "YQ==YQ=="}) {
            try {
                Base642.decode(bad, 0);
                fail(bad);
            } catch (IllegalArgumentException e) {
                assertEquals("bad base-64", e.getMessage());
            }
        }
    }

    @Test
    public void wrappedLinesBreakAfter76CharactersAndAtTheEnd() {
        // The buffer holds exactly the output: 58 zero bytes make 20 groups of 4, which is 80
        // characters, 76 on the first line and AA== on the second, plus two CR LF pairs, so 76 + 4
        // + 4 = 84.
        Encoder encoder = new Encoder(4, new byte[76 + 4 + 2 * 2]);
        encoder.process(new byte[58], 0, 58, true);
        String out = new String(encoder.output, 0, encoder.op);
        assertEquals("A".repeat(76) + "\r\nAA==\r\n", out);
        assertEquals(encoder.output.length, encoder.op);
    }
}
