/*
 * Deploys SubmitMultiTestProxylet on its own and checks in captured stdout that a submit_multi
 * with two destinations is logged as a comma-separated list, in the order the addresses were
 * added.
 */
package com.caltarex.sms.proxylets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.smpp.pdu.DestinationAddress;
import org.smpp.pdu.SubmitMultiSM;

import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletEngine;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SubmitMessageForEngine;

import com.caltarex.sms.Stdout;

public class SubmitMultiTestProxyletTest {
    /** Agent side: submit_multi from an ESME. */
    @Test
    public void logsTheDestinationList() throws Exception {
        SmsProxyletEngine engine = Pxlets.deploy("proxylet.1.class=com.caltarex.sms.proxylets.SubmitMultiTestProxylet\n");
        SubmitMultiSM pdu = new SubmitMultiSM();
        pdu.addDestAddress(new DestinationAddress("111"));
        pdu.addDestAddress(new DestinationAddress("222"));
        SubmitMessageForEngine msg = (SubmitMessageForEngine) Pxlets.fromAgent(pdu);
        // The assertion on the result runs inside the capture, so a wrong result still fails the
        // test while its output is being collected.
        String out = Stdout.of(() -> assertEquals(-1, engine.handleSubmitMessage(msg, false)));
        assertTrue(out, out.contains("Found destination addresses for submit_multi message: 111, 222"));
    }
}
