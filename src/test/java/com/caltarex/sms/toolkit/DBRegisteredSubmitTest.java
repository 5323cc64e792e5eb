/*
 * Runs DBRegisteredSubmit against the GWUtils database on table 32, with a unique key in each
 * test. The tests cover storing, overwriting and removing SMSSubmit objects, refusing an object
 * that cannot be serialized, the expiry event raised after the max age, dropping stale entries at
 * construction, and the end of the listener thread when finalize is called. Stored values use
 * DBCacheObject's serialized-with-date form, which the expiry and construction tests build and
 * read directly.
 */
package com.caltarex.sms.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;

import alcatel.tess.hometop.gateways.GWUtils;

import com.caltarex.dbase.api.DbaseEvent;
import com.caltarex.dbase.api.DbaseException;
import com.caltarex.dbase.api.DbaseLibSafe;
import com.caltarex.sms.businessobjects.databeans.SMSSubmit;

public class DBRegisteredSubmitTest {
    private static final String HOST = GWUtils.getDbaseAddress();
    private static final int PORT = GWUtils.getDbasePort();

    /**
     * Builds a minimal submit; its user data text is the only part the tests compare.
     */
    private static SMSSubmit submit(String text) {
        SMSSubmit s = new SMSSubmit();
        s.setSourceAddress("111");
        s.setDestinationAddress("222");
        s.setUserData(text);
        return s;
    }

    /**
     * The cast is needed because getObject and the event payload are typed as Object.
     */
    private static String text(Object submit) {
        return ((SMSSubmit) submit).getUserDataAsString();
    }

    // a message id and system id, as FullCommand keys them, made unique
    private static String key() {
        // The random UUID keeps tests and runs from sharing entries in the shared table.
        return UUID.randomUUID() + "/sys1";
    }

    @Test
    public void aSubmitIsStoredReadBackAndRemoved() throws Exception {
        // The arguments are port, host, table 32 and a max age of 3600 s, which is long enough
        // that nothing expires during the test.
        DBRegisteredSubmit cache = new DBRegisteredSubmit(PORT, HOST, 32, 3600, null);
        String key = key();
        cache.putObject(key, submit("waiting"));
        assertEquals("waiting", text(cache.getObject(key)));
        cache.remove(key);
        // getObject returns null for a missing key, whereas DBCache.get throws for one.
        assertNull(cache.getObject(key));
    }

    @Test
    public void anExistingKeyIsOverwrittenAndAMissingOneCountsAsGone() throws Exception {
        DBRegisteredSubmit cache = new DBRegisteredSubmit(PORT, HOST, 32, 3600, null);
        String key = key();
        cache.putObject(key, submit("first"));
        cache.putObject(key, submit("second")); // -14, then update
        assertEquals("second", text(cache.getObject(key)));
        // A null value deletes the entry, as the null read below shows.
        cache.putObject(key, null);
        cache.putObject(key, null); // -13 is no error here
        assertNull(cache.getObject(key));
        // Unlike getObject, remove reports a missing key as a DbaseException with status -13.
        try {
            cache.remove(key);
            fail("a missing entry was removed");
        } catch (DbaseException e) {
            assertEquals(-13, e.getStatus());
        }
    }

    @Test
    public void anObjectThatCannotBeSerializedIsRefusedAndNotStored() throws Exception {
        DBRegisteredSubmit cache = new DBRegisteredSubmit(PORT, HOST, 32, 3600, null);
        String key = key();
        try {
            // A plain Object is not Serializable, so putObject throws IOException; the null read
            // and the -13 on remove confirm that nothing was written.
            cache.putObject(key, new Object());
            fail("stored");
        } catch (IOException e) {
        }
        assertNull(cache.getObject(key));
        try {
            cache.remove(key);
            fail("an entry was stored");
        } catch (DbaseException e) {
            assertEquals(-13, e.getStatus());
        }
    }

    @Test(timeout = 30000)
    public void finalizeStopsTheListenerThread() throws Exception {
        // Threads alive before construction are recorded so the new listener thread can be told
        // apart from them.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        DBRegisteredSubmit cache = new DBRegisteredSubmit(PORT, HOST, 32, 3600, null);
        Thread listener = null;
        while (listener == null) { // the new thread, once it waits for events (after its 10 s pause)
            Thread.sleep(200);
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // The listener is taken to be a new thread whose stack contains getEvent, meaning
                // it is blocked waiting for a database event.
                if (!before.contains(t) && java.util.Arrays.toString(t.getStackTrace()).contains("getEvent")) {
                    listener = t;
                }
            }
        }
        // finalize is called directly; the listener must leave its getEvent wait and end within
        // the 5 s join.
        cache.finalize();
        listener.join(5000);
        assertFalse(listener.isAlive());
    }

    @Test(timeout = 10000)
    public void anEntryPastItsMaxAgeRaisesTheExpiryEventWithItsValue() throws Exception {
        // A max age of 1 s makes the entry expire about a second after the put.
        DBRegisteredSubmit cache = new DBRegisteredSubmit(PORT, HOST, 32, 1, null);
        // a connection listening as RegisteredSubmitListener's does (its own starts after 10 s)
        DbaseLibSafe listener = new DbaseLibSafe(HOST, PORT, 32, 0);
        // The test's own connection listens for event 16, the code asserted below, so it does not
        // have to wait for the cache's listener.
        listener.listen(16);
        String key = key();
        long before = System.currentTimeMillis();
        cache.putObject(key, submit("expiring"));
        DbaseEvent event;
        // Events for other keys in the shared table are skipped until the one for this key
        // arrives.
        do {
            event = listener.getEvent();
        } while (!key.equals(new String(event.getKey())));
        // At least 900 ms must pass, close to the 1 s max age, so the event cannot have come
        // straight after the put.
        assertTrue(System.currentTimeMillis() - before >= 900);
        assertEquals(16, event.getEvent());
        // The event value is the stored bytes: the submit serialized together with its write date,
        // read back here by deserializeWithDate and getDate.
        assertEquals("expiring", text(DBCacheObject.deserializeWithDate(event.getValue())));
        long stored = DBCacheObject.getDate(event.getValue());
        assertTrue(stored >= before && stored <= System.currentTimeMillis());
        cache.remove(key);
        listener.disconnect();
    }

    @Test
    public void constructionDropsEntriesOlderThanTheDelayAndKeepsFreshOnes() throws Exception {
        String old = key();
        String fresh = key();
        // The old entry is dated 120 s back and written raw through DBCache, which makes it older
        // than the 60 s delay of the cache built below; the fresh entry goes through DBCacheObject
        // with the current time.
        byte[] value = DBCacheObject.serializeWithDate(submit("old"));
        DBCacheObject.setDate(value, System.currentTimeMillis() - 120 * 1000L);
        new DBCache(PORT, HOST, 32).put(old, value);
        new DBCacheObject(PORT, HOST, 32, 3600).putObject(fresh, submit("fresh"));
        // Construction with a delay of 60 removes entries whose stored date is over 60 s old and
        // keeps newer ones.
        DBRegisteredSubmit cache = new DBRegisteredSubmit(PORT, HOST, 32, 60, null);
        assertNull(cache.getObject(old));
        assertNotNull(cache.getObject(fresh));
        cache.remove(fresh);
    }
}
