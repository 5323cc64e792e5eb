package com.caltarex.sms.toolkit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.caltarex.sms.Stdout;

public class AlphabetTranslatorTest {
    @Test
    public void mainPrintsTheSameUcs2BytesAsTheJdk() throws Exception {
        String[] lines = Stdout.of(() -> AlphabetTranslator.main(new String[0])).split("\\R");
        assertEquals("Found UCS2 value: 00610062006300648D708D71", lines[0]);
        assertEquals("Found new value: 00610062006300648D708D71", lines[1]);
    }
}
