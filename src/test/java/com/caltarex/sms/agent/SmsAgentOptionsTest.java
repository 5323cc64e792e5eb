package com.caltarex.sms.agent;

import static com.caltarex.sms.agent.AgentRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.SubmitSM;

import com.caltarex.proxylet.sms.DeliverReport;
import com.caltarex.sms.businessobjects.databeans.smpp.SMPPDeliverReportFacade;

/** The agent with agent.concatenated.sort (A7) and smsagent.msgid.numeric (A6) on. */
public class SmsAgentOptionsTest {

    @BeforeClass
    public static void startAll() throws Exception {
        // Settings are newline-separated key=value lines passed to the rig's start.
        start("agent.pre.filtering=true\nagent.post.filtering=true\nagent.concatenated.sort=true\n"
                + "smsagent.msgid.numeric=true\n" + PROXYLETS);
    }

    @AfterClass
    public static void stopAll() throws Exception {
        AgentRig.stop();
    }

    @Test
    public void a7_segmentsReachTheSmscInOrder() throws Exception {
        Esme e = new Esme("esme7");
        // SMPPSrcProxylet fills in the empty source after the parts are parked
        for (int segment : new int[] { 2, 1, 3 }) {
            SubmitSM s = submit("", "part " + segment);
            s.setSarMsgRefNum((short) 7);
            s.setSarTotalSegments((short) 3);
            s.setSarSegmentSeqnum((short) segment);
            e.send(s);
        }
        // Command id 4 is submit_sm; the SMSC must receive the parts as 1, 2, 3.
        for (int segment = 1; segment <= 3; segment++) {
            assertEquals("part " + segment, ((SubmitSM) next(smsc.received, 4)).getShortMessage());
        }
    }

    /** Hexadecimal ids in submit_sm_resp, decimal ones in the reports (receipted_message_id, else id: of the text). */
    @Test
    public void a6_numericIdsOfReportsFindTheirSubmits() throws Exception {
        Esme e = new Esme("esme6");
        // Each pair holds the id the SMSC gives in submit_sm_resp and the same value in decimal:
        // hex 10 is 16 and hex 20 is 32.
        for (String[] ids : new String[][] { { "10", "16" }, { "20", "32" } }) {
            smsc.nextId = ids[0];
            SubmitSM s = submit("666", "id " + ids[0]);
            s.setRegisteredDelivery((byte) 1);
            e.send(s);
            // 0x80000004 is submit_sm_resp; both waits make sure the submit was stored before its
            // report arrives.
            next(e.received, 0x80000004);
            next(smsc.received, 4);
            // Cleared so the next DeliverReport read is the one for this submit.
            RecordingProxylet.seen.clear();
            DeliverSM d = new DeliverSM();
            d.setSequenceNumber(600 + s.getSequenceNumber());
            d.setSourceAddr("0611111111");
            d.setDestAddr("666");
            // esm_class 4 marks the deliver_sm as a delivery receipt.
            d.setEsmClass((byte) 4);
            d.setShortMessage("id:" + ids[1] + " stat:DELIVRD");
            // Only the first report has receipted_message_id; the second must be matched from the
            // id: in its text.
            if (ids[0].equals("10")) {
                d.setReceiptedMessageId(ids[1]);
            }
            smsc.send(d);
            next(e.received, 5);
            SMPPDeliverReportFacade report = (SMPPDeliverReportFacade) RecordingProxylet.next(DeliverReport.class);
            // A null submit means the decimal id was not mapped back to the stored hexadecimal
            // one.
            assertNotNull("no submit for the report of " + ids[0], report.getSubmitMessage());
            assertEquals("id " + ids[0], report.getSubmitMessage().getUserDataAsString());
        }
    }
}
