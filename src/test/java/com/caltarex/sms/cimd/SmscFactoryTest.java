/*
 * Checks that a SmscFactory built with "smsc" turns the alias kannel into a SmscKannel that
 * returns a sent message on receive, and that an unknown alias raises SmsException.
 */
package com.caltarex.sms.cimd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SmscFactoryTest {
    @Test
    public void createBuildsTheAliasSmscAndRefusesAMissingAlias() throws Exception {
        SmscFactory factory = new SmscFactory("smsc");
        Smsc smsc = factory.create("kannel");
        assertTrue(smsc instanceof SmscKannel);
        try {
            SmsMessage sent = new SmsMessage("111", "222", "hello".getBytes(), false);
            smsc.sendSms(sent);
            assertEquals(sent.toString(), smsc.receiveSms().toString());
        } finally {
            // Disconnecting in finally releases the link even when the round-trip assertion fails.
            smsc.disconnect();
        }
        try {
            factory.create("nosuch");
            fail();
        } catch (SmsException e) {
            assertEquals("could not create smsc nosuch", e.getMessage());
        }
    }
}
