/*
 * Checks that Reloader.retryReload gives up at once when the calling thread is already
 * interrupted, and that it leaves the interrupt flag set.
 */
package com.caltarex.sms.toolkit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReloaderTest {
    @Test(timeout = 5000)
    public void anInterruptEndsTheRetriesAndStaysSet() {
        // The reload always throws, so only the interrupt can end the retries within the 5 s
        // timeout.
        Reloader reloader = new Reloader(3, 4000, new Reloadable() {
            public String getName() {
                return "link";
            }

            public void reload() throws Exception {
                throw new Exception("down");
            }
        });
        Thread.currentThread().interrupt(); // e.g. a shutdown
        assertFalse(reloader.retryReload());
        // Thread.interrupted both checks the flag and clears it, so the next test starts on an
        // uninterrupted thread.
        assertTrue(Thread.interrupted());
    }
}
