package org.kxml.generator.runtime;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * <p>
 * Base64 (RFC 4648 alphabet, '=' padding) for binary values carried as xml text.
 * </p>
 */
public class Base64 {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private static final int[] VALUES = new int[128];

    static {
        Arrays.fill(VALUES, -1);
        for (int i = 0; i < ALPHABET.length; i++) {
            VALUES[ALPHABET[i]] = i;
        }
    }

    /**
     * Encodes on a single line, padded to a multiple of four characters.
     */
    public static char[] encode(byte[] data) {
        char[] out = new char[(data.length + 2) / 3 * 4];
        for (int i = 0, o = 0; i < data.length; i += 3) {
            int rest = data.length - i;
            int bits = (data[i] & 0xff) << 16
                    | (rest > 1 ? (data[i + 1] & 0xff) << 8 : 0)
                    | (rest > 2 ? data[i + 2] & 0xff : 0);
            out[o++] = ALPHABET[bits >> 18 & 63];
            out[o++] = ALPHABET[bits >> 12 & 63];
            out[o++] = rest > 1 ? ALPHABET[bits >> 6 & 63] : '=';
            out[o++] = rest > 2 ? ALPHABET[bits & 63] : '=';
        }
        return out;
    }

    /**
     * Decodes text that may be split over lines: whitespace is skipped and the first '=' ends the
     * data. Any other character outside the alphabet, or a dangling single character, throws
     * IllegalArgumentException.
     */
    public static byte[] decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
        int bits = 0;
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=') {
                break;
            }
            if (Character.isWhitespace(c)) {
                continue;
            }
            int v = c < 128 ? VALUES[c] : -1;
            if (v < 0) {
                throw new IllegalArgumentException("Illegal Base64 character '" + c + "' at " + i);
            }
            bits = bits << 6 | v;
            if (++n % 4 == 0) {
                out.write(bits >> 16);
                out.write(bits >> 8);
                out.write(bits);
            }
        }
        switch (n % 4) {
            case 1:
                throw new IllegalArgumentException("Truncated Base64 text");
            case 2:
                out.write(bits >> 4);
                break;
            case 3:
                out.write(bits >> 10);
                out.write(bits >> 2);
                break;
        }
        return out.toByteArray();
    }
}
