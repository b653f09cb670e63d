package de.meldaza.personalcalendar.utils;

/**
 * Base64 encoder for {@link Base642}. Flags: 1 leaves out the '=' padding, 2 leaves out the line
 * breaks (one after every 76 characters and one at the end), 4 ends lines with CRLF instead of LF.
 * Input may come in several calls; the last one passes finish.
 */
class Encoder extends Coder {
    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    /** Four-character groups per line: 76 characters. */
    private static final int LINE_GROUPS = 19;

    final boolean padding;
    final boolean newline;
    final boolean useCrlf;

    /** Bytes of a group not yet complete, kept for the next call. */
    private final byte[] tail = new byte[3];
    private int tailLen;
    private int lineGroups;

    Encoder(int flags, byte[] output) {
        this.output = output;
        padding = (flags & 1) == 0;
        newline = (flags & 2) == 0;
        useCrlf = (flags & 4) != 0;
    }

    void process(byte[] input, int offset, int len, boolean finish) {
        int end = offset + len;
        int p = offset;
        while (tailLen > 0 && tailLen < 3 && p < end) {
            tail[tailLen++] = input[p++];
        }
        if (tailLen == 3) {
            group(tail[0], tail[1], tail[2]);
            tailLen = 0;
        }
        for (; end - p >= 3; p += 3) {
            group(input[p], input[p + 1], input[p + 2]);
        }
        while (p < end) {
            tail[tailLen++] = input[p++];
        }
        if (!finish) {
            return;
        }
        if (tailLen > 0) {
            int bits = (tail[0] & 0xff) << 16 | (tailLen == 2 ? (tail[1] & 0xff) << 8 : 0);
            put(bits >> 18);
            put(bits >> 12);
            if (tailLen == 2) {
                put(bits >> 6);
            }
            if (padding) {
                for (int i = tailLen; i < 3; i++) {
                    output[op++] = '=';
                }
            }
            tailLen = 0;
            lineGroups++;
        }
        if (newline && lineGroups > 0) {
            lineBreak();
        }
    }

    private void group(byte b0, byte b1, byte b2) {
        int bits = (b0 & 0xff) << 16 | (b1 & 0xff) << 8 | (b2 & 0xff);
        put(bits >> 18);
        put(bits >> 12);
        put(bits >> 6);
        put(bits);
        if (newline && ++lineGroups == LINE_GROUPS) {
            lineBreak();
        }
    }

    private void put(int sixBits) {
        output[op++] = ALPHABET[sixBits & 0x3f];
    }

    private void lineBreak() {
        if (useCrlf) {
            output[op++] = '\r';
        }
        output[op++] = '\n';
        lineGroups = 0;
    }
}
