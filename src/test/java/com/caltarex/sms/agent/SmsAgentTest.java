package com.caltarex.sms.agent;

import static com.caltarex.sms.Rig.await;
import static com.caltarex.sms.Rig.freePorts;
import static com.caltarex.sms.agent.AgentRig.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.Permission;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.SubmitSMResp;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.proxylet.sms.DeliverReport;
import com.caltarex.proxylet.sms.DeliverResp;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.SubmitMessageResp;
import com.caltarex.sms.businessobjects.databeans.smpp.SMPPDeliverReportFacade;
import com.caltarex.sms.config.SmscConfig;
import com.caltarex.sms.toolkit.SMPPShortMessageManager;

import smsstack.SmsStack;

/** The agent with both filters (jobs A2 to A6, A8, A9), in managed mode, between an ESME and an SMSC through the stack. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsAgentTest {
    /**
     * The short timeouts let the response and report timeouts in a5 and a6 happen within the waits
     * of next.
     */
    private static final String SETTINGS = "agent.pre.filtering=true\nagent.post.filtering=true\nstack.command_timeout=1\n"
            + "registeredSubmit.timeout=2\n" + PROXYLETS;
    /**
     * Raised before each use, so the first deliver gets sequence number 1001 and none repeats in a
     * run.
     */
    private static int deliverSeq = 1000;

    @BeforeClass
    public static void startAll() throws Exception {
        start(SETTINGS);
    }

    @AfterClass
    public static void stopAll() throws Exception {
        AgentRig.stop();
    }

    @Before
    public void clearQueues() {
        smsc.received.clear();
        RecordingProxylet.seen.clear();
    }

    @Test
    public void a2_criteriaChannelSettingsAndCloses() throws Exception {
        // since(0) gives the log from the agent's start.
        String log = since(0);
        assertTrue(log, log.contains("ESME-Filtering and SMSC-Filter activated"));
        assertTrue(log, log.contains("[SmsAgent] Connect to the new sms stack. SmsStackAddressInfo { instance = stack1"));
        assertTrue(log, log.contains("Criterion for sending requests: set_req_filtering:[true]"));
        assertTrue(log, log.contains("[SmsStack] agent: set_req_filtering:[true]"));
        assertTrue(log, log.contains("[SmsStack] agent: set_resp_filtering:[true]"));

        // The mark taken before each step ties the awaited log line to that step.
        int m = mark();
        Esme a = new Esme("esmeA");
        // The channel's SMSC settings appear once the ESME is bound, carrying the SMSC's port.
        await("the channel's SMSC settings", () -> channel("esmeA") != null && channel("esmeA").getPort() == ports[0]);
        assertEquals("localhost", channel("esmeA").getHost());
        // Closing the socket without an unbind has to be handled as a client close.
        a.session.getConnection().close();
        awaitLog(m, "HandleClientClose");
        await("settings dropped on the client close", () -> channel("esmeA") == null);

        m = mark();
        new Esme("esmeB");
        await("the channel's SMSC settings", () -> channel("esmeB") != null);
        // Closing the SMSC's side of the link must be handled as a server close.
        smsc.link.close();
        awaitLog(m, "HandleServerClose");
        await("settings dropped on the server close", () -> channel("esmeB") == null);
    }

    @Test
    public void a3_submitsForwardedChangedOrAnswered() throws Exception {
        Esme e = new Esme("esme3");
        // Index 0 of the statistics counts ESME messages, as a8's reset of that counter shows.
        int count = agent.getStatInfo()[0];
        e.send(submit("", "to forward"));
        SubmitSM out = next(smsc.received, 4);
        // The empty source was filled in as 12345 before forwarding.
        assertEquals("12345", out.getSourceAddr().getAddress());
        assertEquals("to forward", out.getShortMessage());
        assertEquals(0, next(e.received, 0x80000004).getCommandStatus());
        assertEquals(count + 1, agent.getStatInfo()[0]);

        // With 0x80000000 the agent answers by itself, giving an id that starts with nx; with
        // 0x40000008 the ESME gets status 8.
        RecordingProxylet.submitResult = 0x80000000;
        e.send(submit("777", "to answer"));
        SubmitSMResp r = next(e.received, 0x80000004);
        assertEquals(0, r.getCommandStatus());
        assertTrue(r.getMessageId(), r.getMessageId().startsWith("nx"));
        RecordingProxylet.submitResult = 0x40000008;
        e.send(submit("777", "to reject"));
        assertEquals(8, next(e.received, 0x80000004).getCommandStatus());
        // Set back to 101 so the last submit, and later tests, reach the SMSC again.
        RecordingProxylet.submitResult = 101;
        e.send(submit("777", "next"));
        assertEquals("next", ((SubmitSM) next(smsc.received, 4)).getShortMessage());
    }

    @Test
    public void a4_delivesAndReportsForwardedOrAnswered() throws Exception {
        Esme e = new Esme("esme4");
        int count = agent.getStatInfo()[1];
        // esm_class 0 with no id is an ordinary deliver, and esm_class 4 with an id is a report;
        // 0x80000005 is deliver_sm_resp.
        smsc.send(deliver(0, null));
        DeliverSM d = next(e.received, 5);
        assertEquals(count + 1, agent.getStatInfo()[1]);
        e.session.respond(d.getResponse());
        assertEquals(0, next(smsc.received, 0x80000005).getCommandStatus());
        smsc.send(deliver(4, "x4"));
        d = next(e.received, 5);
        assertEquals("x4", d.getReceiptedMessageId());
        e.session.respond(d.getResponse());
        next(smsc.received, 0x80000005);

        // These results make the agent answer the SMSC itself with status 8 and 9, and nothing
        // reaches the ESME.
        RecordingProxylet.deliverResult = 0x80000008;
        RecordingProxylet.reportResult = 0x80000009;
        smsc.send(deliver(0, null));
        assertEquals(8, next(smsc.received, 0x80000005).getCommandStatus());
        smsc.send(deliver(4, "y4"));
        assertEquals(9, next(smsc.received, 0x80000005).getCommandStatus());
        // Set back before the assertion, so a failure cannot leave them changed.
        RecordingProxylet.deliverResult = 201;
        RecordingProxylet.reportResult = 301;
        assertTrue(e.received.isEmpty());
    }

    @Test
    public void a5_responsesRelayedWithEventsAndTheTimeout() throws Exception {
        Esme e = new Esme("esme5");
        e.send(submit("555", "answered"));
        next(smsc.received, 4);
        next(e.received, 0x80000004);
        SubmitMessageResp sr = RecordingProxylet.next(SubmitMessageResp.class);
        assertEquals("answered", sr.getOriginalMessage().getUserDataAsString());

        smsc.send(deliver(0, null));
        DeliverSM d = next(e.received, 5);
        e.session.respond(d.getResponse());
        next(smsc.received, 0x80000005);
        assertNotNull(RecordingProxylet.next(DeliverResp.class).getOriginalMessage());

        // With the SMSC silent no submit_sm_resp comes back, so the response event must come from
        // the agent's timeout.
        smsc.silent = true;
        int m = mark();
        e.send(submit("555", "unanswered"));
        next(smsc.received, 4);
        SubmitMessageResp timeout = RecordingProxylet.next(SubmitMessageResp.class);
        // Cleared before any assertion, so a failure cannot leave the SMSC silent.
        smsc.silent = false;
        assertEquals(SMPPShortMessageManager.getSubmitRespTimeoutStatus(), timeout.getStatus());
        assertEquals(Boolean.TRUE, timeout.getOriginalMessage().getAttribute(SMPPShortMessageManager.getRespTimeoutAttributeName()));
        assertTrue(since(m).contains("Timeout occured while waiting for SMSC response for message"));
        // The timeout produces an event for the proxylet, not a response to the ESME.
        assertTrue(e.received.isEmpty());
    }

    @Test
    public void a6_registeredSubmitsStoredFoundAndTimedOut() throws Exception {
        Esme e = new Esme("esme6");
        FastCache store = new FastCache();
        smsc.nextId = "r6";
        SubmitSM s = submit("666", "with receipt");
        s.setRegisteredDelivery((byte) 1);
        e.send(s);
        next(e.received, 0x80000004);
        // Registered submits are stored in table 32 under the SMSC's message id and the ESME's
        // system_id, here r6/esme6.
        await("stored in table 32", () -> store.get(32, "r6/esme6".getBytes(UTF_8)) != null);

        RecordingProxylet.seen.clear();
        smsc.send(deliver(4, "r6"));
        next(e.received, 5);
        SMPPDeliverReportFacade report = (SMPPDeliverReportFacade) RecordingProxylet.next(DeliverReport.class);
        assertEquals("with receipt", report.getSubmitMessage().getUserDataAsString());
        // Matching the report removes the entry.
        assertNull(store.get(32, "r6/esme6".getBytes(UTF_8)));

        // the listener of expired submits listens 10 s after the agent's start
        Thread.sleep(Math.max(0, startedAt + 11000 - System.currentTimeMillis()));
        // The same SubmitSM is sent again with a new SMSC id and text, and no report ever comes
        // for it.
        smsc.nextId = "t6";
        s.setShortMessage("never reported");
        e.send(s);
        next(e.received, 0x80000004);
        // Each check takes one entry off the queue, so entries that do not match are thrown away.
        await("the timeout report", () -> {
            Object o = RecordingProxylet.seen.poll();
            return o instanceof DeliverReport
                    && Boolean.TRUE.equals(((DeliverReport) o).getAttribute(SMPPShortMessageManager.getDeliverReportTimeoutAttributeName()))
                    && "never reported".equals(((SMPPDeliverReportFacade) o).getSubmitMessage().getUserDataAsString());
        });
    }

    @Test
    public void a8_managementCommandsAndStatistics() throws Exception {
        Esme e = new Esme("esme8");
        // Two submits and one deliver make sure the first two counters are at least 2 and 1.
        for (int i = 0; i < 2; i++) {
            e.send(submit("888", "counted"));
            next(e.received, 0x80000004);
        }
        smsc.send(deliver(0, null));
        DeliverSM d = next(e.received, 5);
        e.session.respond(d.getResponse());
        // Command 0 clears the logs, 1 flushes them, 5 resets the ESME counter, 6 resets the SMSC
        // counter, and 9 is unknown; each returns the statistics logged after it.
        int[] before = command(0, "SmsAgent: Clearing logs");
        assertTrue(before[0] >= 2 && before[1] >= 1 && before[2] > 0 && before[3] > 0);
        command(1, "SmsAgent: Flushing logs to disk");
        int[] after = command(5, "SmsAgent: Resetting ESME messages counter");
        assertEquals(0, after[0]);
        // Resetting the ESME counter leaves the SMSC counter as it was.
        assertEquals(before[1], after[1]);
        assertEquals(0, command(6, "SmsAgent: Resetting SMSC messages counter")[1]);
        command(9, "SmsAgent received unknown Command (id:9) - ignored");
    }

    /** Sends the command through the management file; returns the statistics logged after it. */
    private static int[] command(int id, String notice) throws Exception {
        int m = mark();
        // The command is passed by rewriting the settings with a [Commands] section that names the
        // agent and the command id.
        writeSettings(SETTINGS + "[Commands]\nSmsAgent=" + id + "\n");
        awaitLog(m, notice);
        String log = awaitLog(m, "statistics of SmsAgent: [");
        // Skips the 25 characters of "statistics of SmsAgent: [", so "statistics of SmsAgent: [3,
        // 1, 7, 9]" gives {3, 1, 7, 9}.
        log = log.substring(log.indexOf("statistics of SmsAgent: [") + 25);
        return Arrays.stream(log.substring(0, log.indexOf(']')).split(", ")).mapToInt(Integer::parseInt).toArray();
    }

    @Test
    public void a9_liveKeysReloadedOthersWarned() throws Exception {
        int m = mark();
        // Only agent.session.tmout may draw a cannot-be-reloaded warning; the other keys must be
        // applied without one.
        writeSettings(SETTINGS + "registeredSubmit.timeout=5\nregisteredSubmit.enable=false\nstack.instance=stack1\n"
                + "httpStack.instance=http1\nagent.session.tmout=5\n");
        String log = awaitLog(m, "Property agent.session.tmout cannot be reloaded dynamically");
        log = awaitLog(m, "Serving http stack: http1");
        assertTrue(log, log.contains("Submit waiting for deliver report will not be cached in the fast cache."));
        assertTrue(log, log.contains("Serving sms stack: stack1"));
        assertFalse(log, log.contains("Property registeredSubmit") || log.contains("Property stack") || log.contains("Property http"));
    }

    @Test
    public void b1_proxyErrorClosesTheCommand() throws Exception {
        Esme e = new Esme("esmeE");
        smsc.send(deliver(0, null));
        DeliverSM d = next(e.received, 5);
        int m = mark();
        // The deliver_sm_resp's listener throws once; the agent has to log it as a stack error and
        // close the command right away.
        RecordingProxylet.failNextResp = new IllegalStateException("listener failure");
        e.session.respond(d.getResponse());
        assertTrue(awaitLog(m, "sms stack error").contains("listener failure"));
        // The response is still recorded, because resp queues it before throwing.
        RecordingProxylet.next(DeliverResp.class);
        // Waits past the one-second command timeout, so a timeout event would have arrived by now.
        Thread.sleep(1500);
        // closed at once: no timeout event follows
        assertNull(String.valueOf(RecordingProxylet.seen.peek()), RecordingProxylet.seen.poll());
    }

    /** The ESME closes while a proxylet still filters its submit on a pool thread: the command ends with that thread. */
    @Test
    public void b2_closeWhileAPoolThreadFiltersClosesTheCommand() throws Exception {
        Esme e = new Esme("esmeP");
        // Accept result 101 runs doMessage on a pool thread, and the latch keeps it there.
        RecordingProxylet.submitAccept = 101;
        RecordingProxylet.hold = new CountDownLatch(1);
        try {
            e.send(submit("999", "held"));
            // Once the submit is recorded, the pool thread is waiting inside doMessage.
            RecordingProxylet.next(SubmitMessage.class);
            int m = mark();
            e.session.getConnection().close();
            awaitLog(m, "HandleClientClose");
        } finally {
            // Releases the thread and restores the defaults even if the steps above failed.
            RecordingProxylet.hold.countDown();
            RecordingProxylet.hold = null;
            RecordingProxylet.submitAccept = 100;
        }
        Thread.sleep(1500);
        // closed once the pool thread is done: no timeout event follows
        assertNull(String.valueOf(RecordingProxylet.seen.peek()), RecordingProxylet.seen.poll());
    }

    /** Management moves the stack to another address and back, again and again: the agent follows every move. */
    @Test
    public void y_agentFollowsTheStackWhereverItMoves() throws Exception {
        int[] p = freePorts(3);
        // A second stack on three new ports, connected to the same SMSC, for the agent to move to.
        SmsStack other = new SmsStack(p[0], p[1], p[2], "localhost", ports[0]);
        try {
            for (int i = 0; i < 5; i++) {
                // Each pass moves to the other stack and back, ten moves in all.
                moveStack(p);
                moveStack(new int[] { ports[1], ports[2], ports[3] });
            }
        } finally {
            other.stop();
        }
    }

    private static void moveStack(int[] p) throws Exception {
        int m = mark();
        // p gives the stack's new ports; the agent must connect to the third of them, p[2].
        agent.applUpdated("localhost", null, 262, "stack1", new String[] { "localhost", "localhost", "localhost" }, p, true);
        awaitLog(m, "Connected to the sms stack localhost:" + p[2]);
        // Waits until the criteria are sent again, so the next move starts from a connected agent.
        awaitLog(m, "Criterion for sending responses");
    }

    @Test
    public void z_stopSendsSoftKill() throws Exception {
        int m = mark();
        // Allows everything but turns System.exit into an exception, so stop's exit does not end
        // the test JVM.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            agent.stop();
        } catch (SecurityException expected) {
            // stop has to exit with status 0.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        String log = awaitLog(m, "[SmsStack] agent: soft_kill");
        assertTrue(log, log.contains("Shutting down ..."));
    }

    /** The SMSC settings of the channel whose ESME bound with this system_id. */
    private static SmscConfig channel(String systemId) {
        // Enumerated under the table's lock, since the agent changes it from other threads.
        synchronized (agent.smscConfiguration) {
            for (Enumeration en = agent.smscConfiguration.elements(); en.hasMoreElements();) {
                SmscConfig c = (SmscConfig) en.nextElement();
                if (systemId.equals(c.getSystemId())) {
                    return c;
                }
            }
        }
        return null;
    }

    /** A deliver_sm of the SMSC; esmClass 4 with receiptedId makes it a delivery report. */
    private static DeliverSM deliver(int esmClass, String receiptedId) throws Exception {
        DeliverSM d = new DeliverSM();
        d.setSequenceNumber(++deliverSeq);
        d.setSourceAddr("0622222222");
        d.setDestAddr("555");
        d.setEsmClass((byte) esmClass);
        // A report's text holds its id, and receipted_message_id is set as well.
        d.setShortMessage(receiptedId == null ? "mobile originated" : "id:" + receiptedId + " stat:DELIVRD");
        if (receiptedId != null) {
            d.setReceiptedMessageId(receiptedId);
        }
        return d;
    }
}
