/*
 * Checks AlphabetTranslator's text encodings: what its main prints, the GSM 7-bit codes for an
 * escaped character and line breaks, and the UCS2 bytes of an empty text.
 */
package com.caltarex.sms.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.caltarex.sms.Stdout;

public class AlphabetTranslatorTest {
    @Test
    public void mainPrintsTheSameUcs2BytesAsTheJdk() throws Exception {
        // Stdout.of runs main and returns what it printed; splitting on \R accepts any line
        // separator, so the test does not depend on the platform's line ending.
        String[] lines = Stdout.of(() -> AlphabetTranslator.main(new String[0])).split("\\R");
        // Both printed lines must hold the same hex text, so the translator's own UCS2 conversion
        // matches the one main makes with the JDK.
        assertEquals("Found UCS2 value: 00610062006300648D708D71", lines[0]);
        assertEquals("Found new value: 00610062006300648D708D71", lines[1]);
    }

    @Test
    public void gsmCodesKeepTheEuroSignAndLineBreaks() {
        // euro: the escape 0x1B then 0x65; LF 0x0A and CR 0x0D are in the default alphabet
        assertArrayEquals(new byte[] { 0x35, 0x1B, 0x65, 0x0A, 0x62, 0x0D, 0x0A }, AlphabetTranslator.string2gsm7bit("5\u20ac\nb\r\n"));
        // Each '{' is an extension character and takes two codes, so 20 of them give 40 bytes.
        assertEquals(40, AlphabetTranslator.string2gsm7bit("{".repeat(20)).length);
    }

    @Test
    public void anEmptyTextGivesNoUcs2Bytes() {
        assertEquals(0, AlphabetTranslator.string2ucs2("").length);
    }
}
