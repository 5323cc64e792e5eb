/*
 * Drives premium submits through SMSCClient.handleMessage, using a client whose send step records
 * parts instead of using a link. A text with <br> separators is cut into numbered parts of the
 * form "(i/n) text". Each call sends at most NxPremium.maxSmsBeforeNext parts, and
 * PremiumMsgHandler keeps the whole message in an entry looked up by destination, brand and
 * filter, whose CURRENT_PART moves forward until the last part clears the entry. The tests check
 * that stored text, the parts sent, the case with no part limit, and resuming after a failed send.
 */
package com.caltarex.sms.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.sms.businessobjects.databeans.SMSSubmit;
import com.caltarex.sms.businessobjects.processes.SMSCClient;

/** Premium submits go through SMSCClient.handleMessage, as a client's send path takes them. */
public class PremiumMsgHandlerTest {
    /** An SMSC client whose link records each part it sends, and fails once on the part failOn. */
    static class Client extends SMSCClient {
        /**
         * The parts in the order sendToSMSC received them.
         */
        final List<String> sent = new ArrayList<>();
        /**
         * The first send of a part equal to this fails and clears the field, so a retry of that
         * part succeeds.
         */
        String failOn;

        Client() {
            setProperties(new Config());
        }

        /**
         * Left empty so no link is opened; every send goes to sendToSMSC below.
         */
        public void start() {
        }

        public void reload() {
        }

        public String getName() {
            return "premium";
        }

        /**
         * A recorded part returns true, because List.add returns true.
         */
        protected boolean sendToSMSC(SubmitMessage req, String part, int partNo, int totalPart) {
            if (part.equals(failOn)) {
                failOn = null;
                return false;
            }
            return sent.add(part);
        }

        protected void handleReceivedMessage(ShortMessage message) {
        }
    }

    private static SMSSubmit premium(String text, int maxSmsBeforeNext) {
        SMSSubmit m = new SMSSubmit();
        m.setType(1);
        m.setSourceAddress("111");
        // A destination made from System.nanoTime keeps each test's stored entry apart from the
        // others.
        m.setDestinationAddress("d" + System.nanoTime());
        m.setUserData(text);
        m.setMaxPartsToSend(5);
        m.setAttribute("NxPremium.isPremiumSms", Boolean.TRUE);
        // Marks the first call; the tests remove it before later calls so the handler carries on
        // from the stored entry.
        m.setAttribute("NxPremium.firstPremiumResponse", Boolean.TRUE);
        m.setAttribute("NxPremium.brandName", "brand");
        m.setAttribute("NxPremium.filterName", "filter");
        m.setAttribute("NxPremium.maxSmsBeforeNext", maxSmsBeforeNext);
        m.setAttribute("originalContent", "hi");
        return m;
    }

    private static String stored(SMSSubmit m) throws Exception {
        // Reads the stored entry, which is null once every part has been sent.
        return new PremiumMsgHandler().getMessage(m.getDestinationAddress(), "brand", "filter", m);
    }

    @Test
    public void aSplitMessageIsHandedOutMaxSmsBeforeNextPartsPerCallUntilItsEntryIsGone() throws Exception {
        Client client = new Client();
        SMSSubmit m = premium("a<br>b<br>c<br>d<br>e", 2);
        assertTrue(client.handleMessage(m));
        // With maxSmsBeforeNext at 2, the first call sends parts 1 and 2 and stores all five with
        // CURRENT_PART=3, the next part to send.
        assertEquals(List.of("(1/5) a", "(2/5) b"), client.sent);
        assertEquals("NB_PARTS=5;CURRENT_PART=3[#####]a[#####]b[#####]c[#####]d[#####]e", stored(m));
        m.removeAttribute("NxPremium.firstPremiumResponse");
        assertTrue(client.handleMessage(m));
        // The second call sends parts 3 and 4 and moves CURRENT_PART to 5; the third call sends
        // part 5 and removes the entry.
        assertEquals("NB_PARTS=5;CURRENT_PART=5[#####]a[#####]b[#####]c[#####]d[#####]e", stored(m));
        assertTrue(client.handleMessage(m));
        assertEquals(List.of("(1/5) a", "(2/5) b", "(3/5) c", "(4/5) d", "(5/5) e"), client.sent);
        assertNull(stored(m));
    }

    @Test
    public void withNoPartLimitOfItsOwnTheMessageIsStillHandedOut() throws Exception {
        Client client = new Client();
        SMSSubmit m = premium("a<br>b<br>c", 2);
        m.setMaxPartsToSend(-1); // unlimited
        assertTrue(client.handleMessage(m));
        // A part limit of -1 still leaves maxSmsBeforeNext at 2, so only two of the three parts go
        // out on the first call.
        assertEquals(List.of("(1/3) a", "(2/3) b"), client.sent);
        m.removeAttribute("NxPremium.firstPremiumResponse");
        m.removeAttribute("NxPremium.maxSmsBeforeNext");
        m.setMaxPartsToSend(0); // default
        // With the per-call limit removed and the part limit at 0, the rest of the message (part
        // 3) is sent and the entry is removed.
        assertTrue(client.handleMessage(m));
        assertEquals(List.of("(1/3) a", "(2/3) b", "(3/3) c"), client.sent);
        assertNull(stored(m));
    }

    @Test
    public void aFailedSendResumesAtTheFailedPartOnTheNextCall() throws Exception {
        Client client = new Client();
        client.failOn = "(2/3) b";
        SMSSubmit m = premium("a<br>b<br>c", 2);
        // Part 2 fails, so handleMessage returns false after only part 1 has gone out.
        assertFalse(client.handleMessage(m));
        assertEquals(List.of("(1/3) a"), client.sent);
        m.removeAttribute("NxPremium.firstPremiumResponse");
        // The next call starts again at part 2 and sends parts 2 and 3, since failOn was cleared.
        assertTrue(client.handleMessage(m));
        assertEquals(List.of("(1/3) a", "(2/3) b", "(3/3) c"), client.sent);
        assertNull(stored(m));
    }
}
