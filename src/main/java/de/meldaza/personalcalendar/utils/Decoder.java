package de.meldaza.personalcalendar.utils;

/**
 * Base64 decoder for {@link Base642}. Spaces, tabs and line breaks (LF or CRLF) are skipped; '='
 * padding may only fill the last one or two places of the final group. process returns false
 * for bad input. Input may come in several calls; the last one passes finish.
 */
class Decoder extends Coder {
    private int bits;
    /** Characters of the current group read so far. */
    private int count;
    /** '=' characters seen; after one, only more padding may follow. */
    private int pads;

    /** No flag changes how input is read. */
    Decoder(int flags, byte[] output) {
        this.output = output;
    }

    boolean process(byte[] input, int offset, int len, boolean finish) {
        for (int p = offset; p < offset + len; p++) {
            int c = input[p];
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                continue;
            }
            if (c == '=') {
                if (count + pads < 2 || count + pads >= 4) {
                    return false;
                }
                pads++;
                continue;
            }
            int d = value(c);
            if (d < 0 || pads > 0) {
                return false;
            }
            bits = bits << 6 | d;
            if (++count == 4) {
                output[op++] = (byte) (bits >> 16);
                output[op++] = (byte) (bits >> 8);
                output[op++] = (byte) bits;
                bits = 0;
                count = 0;
            }
        }
        if (!finish) {
            return true;
        }
        if (count == 1 || (pads > 0 && count + pads != 4)) {
            return false;
        }
        if (count == 2) {
            output[op++] = (byte) (bits >> 4);
        } else if (count == 3) {
            output[op++] = (byte) (bits >> 10);
            output[op++] = (byte) (bits >> 2);
        }
        return true;
    }

    private static int value(int c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        }
        if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        }
        if (c == '+') {
            return 62;
        }
        return c == '/' ? 63 : -1;
    }
}
