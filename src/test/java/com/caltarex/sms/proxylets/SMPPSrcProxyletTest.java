/*
 * Checks that SMPPSrcProxylet overwrites the source address, TON and NPI of a submit_sm with
 * configured values. It must reread them when the configuration changes and keep the old values
 * when a new address is refused. It must also reject a client-side SMSSubmit, which has no SMPP
 * PDU.
 */
package com.caltarex.sms.proxylets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.smpp.pdu.Address;
import org.smpp.pdu.SubmitSM;

import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletEngineException;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletEngine;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SubmitMessageForEngine;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.sms.businessobjects.databeans.SMSSubmit;
import com.caltarex.sms.businessobjects.databeans.smpp.SMPPSubmitMessageFacade;

public class SMPPSrcProxyletTest {
    /**
     * Builds the proxylet's context description from the given source address, TON and NPI.
     */
    private static String source(String address, int ton, int npi) {
        return "proxylet.1.class=com.caltarex.sms.proxylets.SMPPSrcProxylet\n"
                + "proxylet.1.smppsrc.sourceAddress=" + address + "\n"
                + "proxylet.1.smppsrc.sourceTON=" + ton + "\n"
                + "proxylet.1.smppsrc.sourceNPI=" + npi + "\n";
    }

    /** Agent side: submit_sm from an ESME; a config event brings a new address, a bad one is refused. */
    @Test
    public void writesTheSourceIntoTheSubmitPduAndRereadsItOnConfigEvents() throws Exception {
        Config config = new Config();
        SmsProxyletEngine engine = Pxlets.deploy(config, source("12345", 1, 1));
        assertSource(engine, "12345", 1, 1);
        Pxlets.reconfigure(config, source("54321", 5, 0));
        assertSource(engine, "54321", 5, 0);
        // The 30-digit address is refused, so the next check still sees 54321 with TON 5 and NPI 0
        // from the previous reconfigure.
        Pxlets.reconfigure(config, source("123456789012345678901234567890", 1, 1));
        assertSource(engine, "54321", 5, 0);
    }

    /** Client side: an SMSSubmit has no SMPP PDU to write into. */
    @Test
    public void refusesAMessageWithoutSmppPdu() throws Exception {
        SmsProxyletEngine engine = Pxlets.deploy(source("12345", 1, 1));
        // HandleSubmitMessage must throw a ProxyletEngineException of type 1 here, not return a
        // result.
        try {
            engine.handleSubmitMessage(new SMSSubmit(), true);
            fail("handled");
        } catch (ProxyletEngineException e) {
            assertEquals(1, e.getType());
            assertTrue(e.getMessage(), e.getMessage().contains("not a smpp submit"));
        }
    }

    private static void assertSource(SmsProxyletEngine engine, String address, int ton, int npi) throws Exception {
        SubmitSM pdu = new SubmitSM();
        // The PDU starts with source 999, so finding the configured values proves the proxylet
        // replaced it.
        pdu.setSourceAddr("999");
        pdu.setDestAddr("0600000000");
        SubmitMessageForEngine msg = (SubmitMessageForEngine) Pxlets.fromAgent(pdu);
        assertEquals(-1, engine.handleSubmitMessage(msg, false));
        // The source is read from the facade's SubmitSM after handling, since that is where the
        // proxylet writes it.
        Address source = ((SMPPSubmitMessageFacade) msg).getSubmit().getSourceAddr();
        assertEquals(address, source.getAddress());
        assertEquals(ton, source.getTon());
        assertEquals(npi, source.getNpi());
    }
}
