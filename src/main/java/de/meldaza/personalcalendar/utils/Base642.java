/*
 * Static Base64 helpers that size an output buffer up front, run an Encoder or Decoder over the
 * whole input in one pass, and return that coder's output array, trimmed when decoding fills less
 * than it reserved.
 */
package de.meldaza.personalcalendar.utils;

public class Base642 {

    private Base642() {}

    public static byte[] encode(byte[] input, int flags) {
        int input_len = input.length;
        Encoder encoder = new Encoder(2, null);
        // Each full 3-byte group becomes 4 characters; a 5-byte input gets 4 here, then 3 more
        // unpadded or 4 padded for the 2 leftover bytes.
        int result_len = (input_len / 3) * 4;

        if (!encoder.padding) {
            switch (input_len % 3) {
                case 0: break;
                case 1: result_len += 2; break;
                case 2: result_len += 3; break;
            }
        } else if (input_len % 3 > 0) {
            result_len += 4;
        }
        if (encoder.newline && input_len > 0) {
            int linesToWrite = (input_len - 1) / 57 + 1;
            result_len += linesToWrite * (encoder.useCrlf ? 2 : 1);
        }

        encoder.output = new byte[result_len];
        encoder.process(input, 0, input_len, true);
        assert encoder.op == result_len;

        return encoder.output;
    }

    public static byte[] decode(String str, int flags) {
        byte[] input = str.getBytes();

        int len = input.length;

        // Every 4 characters yield at most 3 bytes, so len*3/4 bounds the output; the copy below
        // trims it when fewer were written.
        Decoder decoder = new Decoder(0, new byte[len*3/4]);

        if (!decoder.process(input, 0, len, true)) {
            throw new IllegalArgumentException("bad base-64");
        }

        byte[] output;
        if (decoder.op == decoder.output.length) {
            output = decoder.output;
        } else {
            output = new byte[decoder.op];
            System.arraycopy(decoder.output, 0, output, 0, decoder.op);
        }

        return output;
    }
}
