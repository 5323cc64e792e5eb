/*
 * Exercises TestProxylet in a context named agent on submits, deliver messages and delivery
 * reports built from raw SMPP PDUs. Each test deploys its own engine from a description made by
 * test(), so engines share no state. Traced stdout captured through Pxlets.traced is the main
 * evidence of what the proxylet did, together with the codes the handle methods return. The submit
 * tests depend on call order, because one engine's answers change from one submit to the next.
 */
package com.caltarex.sms.proxylets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.SubmitSM;

import alcatel.tess.hometop.gateways.proxylet.engine.sms.DeliverMessageForEngine;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.DeliverReportForEngine;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletEngine;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SubmitMessageForEngine;

import com.caltarex.proxylet.sms.event.SubmitMessageRespEvent;
import com.caltarex.sms.toolkit.SMPPShortMessageManager;

public class TestProxyletTest {
    /**
     * Puts the context name and proxylet class before the given proxylet parameters.
     */
    private static String test(String parameters) {
        return "context.ctxName=agent\nproxylet.1.class=com.caltarex.sms.proxylets.TestProxylet\n" + parameters;
    }

    /**
     * Returns a new submit_sm with a destination and sequence number 7 on each call, so tests
     * sending several submits never reuse one message.
     */
    private static SubmitMessageForEngine submit() throws Exception {
        SubmitSM pdu = new SubmitSM();
        pdu.setDestAddr("0600000000");
        pdu.setSequenceNumber(7);
        return (SubmitMessageForEngine) Pxlets.fromAgent(pdu);
    }

    /** Agent side: ACCEPT runs at once, ACCEPT_MAY_BLOCK (default) on a pool thread, any other value ignores. */
    @Test
    public void acceptSubmitModes() throws Exception {
        SmsProxyletEngine accept = Pxlets.deploy(test("proxylet.1.acceptSubmit=ACCEPT\nproxylet.1.submitProcessing=pass\n"));
        SmsProxyletEngine mayBlock = Pxlets.deploy(test("proxylet.1.submitProcessing=pass\n"));
        SmsProxyletEngine ignore = Pxlets.deploy(test("proxylet.1.acceptSubmit=IGNORE\n"));
        SubmitMessageForEngine msg = submit();
        String out = Pxlets.traced(null, () -> {
            assertEquals(-1, accept.handleSubmitMessage(msg, false));
            // ACCEPT returns -1 at once, while the default mode returns -2 for the first call and
            // -1 when the same message is handed in again with true.
            assertEquals(-2, mayBlock.handleSubmitMessage(msg, false));
            assertEquals(-1, mayBlock.handleSubmitMessage(msg, true));
        });
        assertTrue(out, out.contains("Running TestProxylet from context: agent on submitMessage"));
        // IGNORE traces that it ignores the submit, and the run line must be absent, so the
        // proxylet's processing is skipped.
        String ignored = Pxlets.traced(null, () -> assertEquals(-1, ignore.handleSubmitMessage(submit(), false)));
        assertTrue(ignored, ignored.contains("IGNORE submit"));
        assertFalse(ignored, ignored.contains("Running TestProxylet"));
    }

    /** Agent side: answer status 0, forward, reject status 3 with the response handed to the listener. */
    @Test
    public void randomProcessingCyclesAnswerForwardReject() throws Exception {
        SmsProxyletEngine engine = Pxlets.deploy(test("proxylet.1.acceptSubmit=ACCEPT\n"));
        // Without submitProcessing, three submits to one engine return 0x40000000, -1 and
        // 0x80000003 in turn, so the order of these calls matters.
        assertEquals(0x40000000, engine.handleSubmitMessage(submit(), false));
        assertEquals(-1, engine.handleSubmitMessage(submit(), false));
        SubmitMessageForEngine rejected = submit();
        int result = engine.handleSubmitMessage(rejected, false);
        assertEquals(0x80000003, result);
        // as ESMECommand does for the sign bit: answer the ESME, then fire the response event
        String out = Pxlets.traced(null, () -> rejected.fireSubmitMessageRespEvent(new SubmitMessageRespEvent(this,
                new SMPPShortMessageManager().newSubmitMessageResp(result & ~0x80000000, rejected))));
        assertTrue(out, out.contains("Handling submit reponse: SMPPSubmitMessageResp: status: 3"));
        assertTrue(out, out.contains("for submit:SMPPSubmitMessage"));
    }

    /** Agent side: deliver_sm and a delivery receipt from the SMSC are done (201, 301) and passed on. */
    @Test
    public void deliverAndReportAreDone() throws Exception {
        SmsProxyletEngine engine = Pxlets.deploy(test(""));
        DeliverSM deliver = new DeliverSM();
        deliver.setSourceAddr("0600000000");
        deliver.setShortMessage("hello");
        DeliverSM receipt = new DeliverSM();
        // An esm_class of 0x04 with a receipt-style text is what lets the cast to
        // DeliverReportForEngine below succeed.
        receipt.setEsmClass((byte) 0x04);
        receipt.setShortMessage("id:1 sub:001 dlvrd:001 submit date:2401010000 done date:2401010000 stat:DELIVRD err:000 text:");
        String out = Pxlets.traced(null, () -> {
            assertEquals(-1, engine.handleDeliverMessage((DeliverMessageForEngine) Pxlets.fromAgent(deliver), false));
            assertEquals(-1, engine.handleDeliverReport((DeliverReportForEngine) Pxlets.fromAgent(receipt), false));
        });
        assertTrue(out, out.contains("Running TestProxylet on deliverMessage"));
        assertTrue(out, out.contains("Running TestProxylet on deliverReport"));
    }

    /** Agent side: the agent names the DNS client class before deploying. */
    @Test
    public void looksUpTheHostWithUseDNS() throws Exception {
        // The DNS client class is named by a system property that is set only around the deploy
        // and cleared right after, so other tests do not see it.
        System.setProperty("com.caltarex.proxylet.DNSClient.class",
                "alcatel.tess.hometop.gateways.proxylet.service.dns.DNSClient");
        SmsProxyletEngine engine;
        try {
            engine = Pxlets.deploy(test("proxylet.1.acceptSubmit=ACCEPT\nproxylet.1.submitProcessing=pass\n"
                    + "proxylet.1.useDNS=true\nproxylet.1.hostName=localhost\nproxylet.1.hostAddr=127.0.0.1\n"));
        } finally {
            System.clearProperty("com.caltarex.proxylet.DNSClient.class");
        }
        String out = Pxlets.traced(null, () -> assertEquals(-1, engine.handleSubmitMessage(submit(), false)));
        assertTrue(out, out.contains("Found hostAddr[0]: <127.0.0.1> for hostName: localhost"));
    }
}
