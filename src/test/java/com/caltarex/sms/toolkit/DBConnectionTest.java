/*
 * Checks that DBConnection.updateMessageInDB returns false, rather than throwing, when its
 * database cannot be reached.
 */
package com.caltarex.sms.toolkit;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.caltarex.sms.Rig;
import com.caltarex.sms.businessobjects.databeans.SMSSubmit;

/** The writes of the table 30 queue (job C7). */
public class DBConnectionTest {
    @Test
    public void anUpdateThatCannotReachTheDatabaseFails() throws Exception {
        SMSSubmit s = new SMSSubmit();
        s.setDestinationAddress("222");
        s.setUserData("queued");
        DBConnection db = new DBConnection("localhost", Rig.freePorts(1)[0], 30); // nothing listens there
        // The connection to a port with no listener fails, and the update must report that as
        // false.
        assertFalse(db.updateMessageInDB("chan-1".getBytes(), s));
    }
}
