/*
 * Tests the library's receiving side against the rig's SMSC simulator, which hands each delivered
 * message to both the shipped link and channel B. boot adds a handler on the shipped channel, a
 * catch-all handler and a listener, and all of them write events into one shared list. Tests wait
 * until the list reaches an expected size, then compare a sorted copy, since the two links deliver
 * in no fixed order. Methods run in name order over shared state: b5's second test takes the
 * catch-all off B and drops the listener, and the later tests' event counts assume that.
 */
package com.caltarex.sms.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.proxylet.sms.DeliverMessage;
import com.caltarex.proxylet.sms.DeliverReport;
import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.ShortMessageResp;
import com.caltarex.proxylet.sms.SmsClientFactory;
import com.caltarex.proxylet.sms.SmsException;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.sms.Rig;
import com.caltarex.sms.SmsHandler;
import com.caltarex.sms.SmsListener;

/**
 * Receiving through the client library (jobs B5, C3, and B6's flow factors): the shipped row (channel
 * Caltarex, bound as smppclient, flow factor 1) and channel B (bound as txclient, flow factor 2) on
 * one SMSC, which delivers each message it is given to both links.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsClientReceiveTest {
    private static Rig rig;
    private static SmsClientImpl client;
    /**
     * A copy-on-write list, so handler callbacks can add entries while the test thread reads its
     * size in Rig.await.
     */
    private static final List<String> events = new CopyOnWriteArrayList<>();
    private static final SmsHandler byChannel = m -> note("Caltarex handler: " + m.getChannel() + " " + m.getUserDataAsString());
    /**
     * Delivery reports are noted by the submit message id they refer to, so the c3 test can match
     * the report to the id that sendSubmit returned.
     */
    private static final SmsHandler all = m -> note("all handler: " + m.getChannel()
            + (m instanceof DeliverReport ? " report of " + ((DeliverReport) m).getSubmitMessageId() : " " + m.getUserDataAsString()));
    /**
     * Only received messages and sent responses are recorded; with two links, b5 expects two of
     * each.
     */
    private static final SmsListener listener = new SmsListener() {
        public void handleReceived(ShortMessage m) {
            events.add("listener received " + m.getUserDataAsString());
        }

        public void handleReceived(ShortMessageResp m) {
        }

        public void handleSent(ShortMessage m, boolean ok) {
        }

        public void handleSent(ShortMessageResp m, boolean ok) {
            events.add("listener sent response to " + m.getOriginalMessage().getUserDataAsString());
        }
    };

    @BeforeClass
    public static void boot() throws Exception {
        // Channel B gets flow factor 2 against the shipped row's 1, which produces the pick
        // pattern in the b6 test.
        rig = new Rig("smsclients.conf.smpp.2=b1;true;B;localhost;@SMSC;true;false;false;5;1;;txclient;;password;0;0;;1;2;\n");
        Config debug = new Config();
        debug.setProperty("tracer.msg.level", "DEBUG");
        TracerManager.init(debug, "test");
        client = (SmsClientImpl) SmsClientFactory.newSmsClient();
        // All three are registered before any delivery, so the first test's seven events are all
        // counted.
        client.addSmsHandlerByChannel(byChannel, "Caltarex");
        client.addSmsHandler(all);
        client.addListener(listener);
    }

    @AfterClass
    public static void stopAll() throws Exception {
        rig.stop();
    }

    @Test
    public void b5_aDeliverReachesTheHandlersAfterTheProxyletsAndIsAnswered() throws Exception {
        String log;
        try (Rig.Out out = new Rig.Out()) {
            rig.smsc.deliver("0611111111", "1234", "hello");
            // Seven events: the shipped-channel handler once, the catch-all once per link, and the
            // listener's received and sent-response callbacks once per link each.
            Rig.await("both links handled it", () -> events.size() == 7);
            // The log checked below is the text returned by this first await; the second await
            // only makes sure the other link answered too.
            log = out.await("[txclient] client response: (deliver_resp: ");
            out.await("[smppclient] client response: (deliver_resp: ");
        }
        assertEquals(2, Rig.count(log, "SMPPClient:SMS_RECEIVED:FROM=0611111111:TO=1234:BILLINGNB=0611111111"));
        // Handler lines come from note printing to stdout, so this index check proves the proxylet
        // ran before any handler.
        assertTrue(log, log.indexOf("Running TestProxylet on deliverMessage") < log.indexOf("handler: "));
        assertEquals(List.of("Caltarex handler: Caltarex hello", "all handler: B hello", "all handler: Caltarex hello",
                "listener received hello", "listener received hello", "listener sent response to hello",
                "listener sent response to hello"), sorted());
    }

    @Test
    public void b5_removedHandlersAndListenersNoLongerHearOfMessages() throws Exception {
        events.clear();
        client.removeSmsHandlerFromChannel(all, "B");
        client.removeListener(listener);
        client.addSmsHandlerByChannel(all, "Nowhere"); // no such channel yet: taken, and heard of nothing
        rig.smsc.deliver("0611111111", "1234", "again");
        // After reaching two events, it sleeps 500 ms so that a late third event would be in the
        // list before the exact comparison.
        Rig.await("handled", () -> events.size() == 2);
        Thread.sleep(500);
        assertEquals(List.of("Caltarex handler: Caltarex again", "all handler: Caltarex again"), sorted());
    }

    @Test
    public void c3_aDeliveryReceiptIsLoggedRunThroughTheReportProxyletsAndHandled() throws Exception {
        events.clear();
        SubmitMessage m = client.newSubmitMessage();
        m.setDestinationAddress("0622222222");
        // A status report is requested, so the SMSC sends back a receipt for the id taken from the
        // first response.
        m.setStatusReportRequest(true);
        m.setUserData("report me");
        String id = client.sendSubmit(m)[0].getMessageId();
        try (Rig.Out out = new Rig.Out()) {
            // Two events: the report reaches the shipped-channel handler and the catch-all; the
            // listener was removed earlier.
            Rig.await("report handled", () -> events.size() == 2);
            String log = out.await("SMPPClient:SMS_DLVREPORT:FROM=0622222222:TO=0622222222:BILLINGNB=0622222222:SMS_ID=" + id + ":SMS_STATUS=");
            assertTrue(log, log.indexOf("Running TestProxylet on deliverReport") < log.indexOf("handler: "));
        }
        // Uppercase sorts before lowercase, so index 1 is the catch-all entry that carries the
        // report's id.
        assertEquals("all handler: Caltarex report of " + id, sorted().get(1));
    }

    @Test
    public void c3_aDeliverSubmittedToTheClientIsTakenAsReceived() throws Exception {
        events.clear();
        DeliverMessage d = client.newDeliverMessage();
        d.setSourceAddress("0633333333");
        d.setDestinationAddress("1234");
        d.setUserData("simulated");
        d.setChannel("Caltarex");
        client.submitMessage(d);
        // Checked right after submitMessage with no wait, so the handlers have already run by the
        // time the call returns.
        assertEquals(List.of("Caltarex handler: Caltarex simulated", "all handler: Caltarex simulated"), sorted());
    }

    @Test
    public void b6_channelsAreSelectedByTheirFlowFactors() throws Exception {
        List<String> picks = new ArrayList<>();
        // With flow factors 1 and 2, each cycle of three picks is the shipped channel once and B
        // twice, giving the six keys below.
        for (int i = 0; i < 6; i++) {
            picks.addAll(client.selectChannel(new String[] { "Caltarex", "B" }, 1, new String[] { "+33611" }).keySet());
        }
        assertEquals(List.of("Caltarex[0]", "B[0]", "B[0]", "Caltarex[0]", "B[0]", "B[0]"), picks);
        try {
            // A channel name that has no link raises SmsException, and the message names that
            // channel.
            client.selectChannel(new String[] { "Nowhere" }, 1, new String[] { "+33611" });
            fail("a channel was selected");
        } catch (SmsException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Nowhere"));
        }
    }

    private static boolean note(String event) {
        // Printed so that handler lines appear in the captured output, where b5 compares their
        // position with the proxylet line.
        System.out.println(event);
        return events.add(event);
    }

    private static List<String> sorted() {
        // A sorted copy, so the order in which the links delivered does not matter; sort(null)
        // uses natural String order.
        List<String> l = new ArrayList<>(events);
        l.sort(null);
        return l;
    }
}
