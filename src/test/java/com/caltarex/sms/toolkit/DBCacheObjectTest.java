/*
 * Runs DBCacheObject's main and checks from its printout that the timestamp it writes into a byte
 * array is the one it reads back, and that it falls within the test's run.
 */
package com.caltarex.sms.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.caltarex.sms.Stdout;

public class DBCacheObjectTest {
    @Test
    public void mainPrintsTheTimestampItWroteAndReadBack() throws Exception {
        long before = System.currentTimeMillis();
        String[] lines = Stdout.of(() -> DBCacheObject.main(new String[0])).split("\\R");
        // The written value is the text after the "Setting now: " prefix; its first word is the
        // time in milliseconds, which is parsed below.
        String set = lines[0].substring("Setting now: ".length());
        // lines[11] holds the value main read back, so the written and read values must match as
        // text.
        assertEquals(set, lines[11].substring("Created long: ".length()));
        long now = Long.parseLong(set.substring(0, set.indexOf(' ')));
        // Bounding it by the clock before and after the run shows the value is the current time
        // and not a fixed one.
        assertTrue(now >= before && now <= System.currentTimeMillis());
        // the two bytes past the timestamp keep their 1
        assertEquals("b[8]=1", lines[9]);
        assertEquals("b[9]=1", lines[10]);
    }
}
