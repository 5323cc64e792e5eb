/*
 * Exercises DBCache against the database given by GWUtils' port and address, on table 31: a put,
 * an overwriting put, a read and a remove on one key.
 */
package com.caltarex.sms.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.UUID;

import org.junit.Test;

import alcatel.tess.hometop.gateways.GWUtils;

import com.caltarex.dbase.api.DbaseException;

public class DBCacheTest {
    @Test
    public void anEntryIsStoredOverwrittenReadBackAndRemoved() throws Exception {
        DBCache cache = new DBCache(GWUtils.getDbasePort(), GWUtils.getDbaseAddress(), 31);
        // A random key keeps this run from meeting an entry left in the same table by another run.
        String key = "cache-" + UUID.randomUUID();
        cache.put(key, "first".getBytes());
        // The second put on the same key must replace the value, not fail or keep the first one.
        cache.put(key, "second".getBytes());
        assertEquals("second", new String(cache.get(key)));
        cache.remove(key);
        try {
            cache.get(key);
            fail("a removed entry was read");
        } catch (DbaseException e) {
            // After remove, get throws a DbaseException with status -13, the status these tests
            // get for a missing key.
            assertEquals(-13, e.getStatus());
        }
    }
}
