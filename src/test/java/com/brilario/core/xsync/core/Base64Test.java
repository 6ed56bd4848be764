/*
 * Checks the kxml Base64 codec against java.util.Base64 in both directions, including line-wrapped
 * input, and expects a character outside the alphabet to be refused.
 */
package com.brilario.core.xsync.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml.generator.runtime.Base64;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Binary fields of sync messages travel as Base64 text in the XML form. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Base64Test {

    @Test
    public void matchesRfcForEveryPadding() {
        Random random = new Random(1);
        // Lengths 0 to 6 give n mod 3 of 0, 1 and 2, so encodings with no, two and one padding
        // characters each appear, plus the empty array.
        for (int n = 0; n < 7; n++) {
            byte[] bytes = new byte[n];
            random.nextBytes(bytes);
            String text = java.util.Base64.getEncoder().encodeToString(bytes);
            assertEquals(text, new String(Base64.encode(bytes)));
            assertArrayEquals(bytes, Base64.decode(text));
        }
        byte[] bytes = new byte[100];
        random.nextBytes(bytes);
        // 100 bytes encode to 136 characters in lines of 16 joined by CRLF, so decode must step
        // over the line breaks.
        assertArrayEquals(bytes, Base64.decode(java.util.Base64.getMimeEncoder(16, "\r\n".getBytes()).encodeToString(bytes)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesCharacterOutsideAlphabet() {
        Base64.decode("QUJ*");
    }
}
