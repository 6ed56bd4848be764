package com.brilario.android.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Base64Test {

    @Test
    public void encodesOnOneLineAndReadsWrappedText() {
        byte[] data = new byte[256];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        String text = new String(Base64.encode(data));
        assertEquals(344, text.length());
        assertEquals(-1, text.indexOf('\n'));
        assertEquals("AAECAw==", new String(Base64.encode(new byte[] {0, 1, 2, 3})));

        // a certificate stored as wrapped lines still decodes
        String wrapped = text.substring(0, 76) + "\r\n" + text.substring(76);
        assertArrayEquals(data, Base64.decode(wrapped));
    }
}
