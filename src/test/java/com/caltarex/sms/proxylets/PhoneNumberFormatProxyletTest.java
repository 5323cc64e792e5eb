/*
 * Checks that PhoneNumberFormatProxylet rewrites national destinations into international form
 * using the configured local country code. It covers a single submit_sm and a submit_multi. FORMAT
 * ends just before the localCountryCode value, so each test appends a country and a newline. The
 * multi case parses the rewritten message's bytes again, proving that the PDU sent on carries the
 * new list and keeps its text.
 */
package com.caltarex.sms.proxylets;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.smpp.pdu.DestinationAddress;
import org.smpp.pdu.SubmitMultiSM;
import org.smpp.pdu.SubmitSM;

import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletEngine;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SubmitMessageForEngine;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.sms.businessobjects.databeans.smpp.SMPPSubmitMessageFacade;
import com.caltarex.sms.businessobjects.databeans.smpp.SMPPSubmitMultiMessageFacade;
import com.caltarex.sms.toolkit.SMPPShortMessageManager;

public class PhoneNumberFormatProxyletTest {
    private static final String FORMAT = "proxylet.1.class=com.caltarex.sms.proxylets.PhoneNumberFormatProxylet\n"
            + "proxylet.1.msisdnResolver.localCountryCode=";

    /** Agent side: submit_sm from an ESME; then the country changes. */
    @Test
    public void rewritesTheDestinationRawInTheLocalCountry() throws Exception {
        Config config = new Config();
        // The same Config is kept so that reconfigure can change the country of the engine already
        // deployed.
        SmsProxyletEngine engine = Pxlets.deploy(config, FORMAT + "FR\n");
        // With FR, 0600000000 loses its leading 0 and gains 33; after switching to GB, 07700900123
        // becomes 447700900123 in the same way.
        assertEquals("33600000000", destinationAfter(engine, "0600000000"));
        Pxlets.reconfigure(config, FORMAT + "GB\n");
        assertEquals("447700900123", destinationAfter(engine, "07700900123"));
    }

    /** Agent side: submit_multi; the PDU sent on must hold the rewritten list only. */
    @Test
    public void rewritesTheDestinationListRaw() throws Exception {
        SmsProxyletEngine engine = Pxlets.deploy(FORMAT + "FR\n");
        SubmitMultiSM pdu = new SubmitMultiSM();
        pdu.addDestAddress(new DestinationAddress("0600000000"));
        pdu.addDestAddress(new DestinationAddress("0611111111"));
        pdu.setShortMessage("hello");
        SubmitMessageForEngine msg = (SubmitMessageForEngine) Pxlets.fromAgent(pdu);
        assertEquals(-1, engine.handleSubmitMessage(msg, false));
        // Parsing getBytes again with SMPPShortMessageManager checks the raw PDU to be sent rather
        // than the facade's own destination list.
        byte[] bytes = ((SMPPSubmitMultiMessageFacade) msg).getBytes();
        SubmitMultiSM sent = ((SMPPSubmitMultiMessageFacade) new SMPPShortMessageManager().makeShortMessage(bytes, bytes.length))
                .getSubmitMulti();
        assertEquals(List.of("33600000000", "33611111111"), Collections.list(msg.getDestinationAddresses()));
        assertEquals(2, sent.getNumberOfDests());
        assertEquals("33611111111", sent.getDestAddress(1).getAddress().getAddress());
        assertEquals("hello", sent.getShortMessage());
    }

    /**
     * Returns the destination read from the facade's SubmitSM after the engine has handled the
     * message, since the proxylet writes its result there.
     */
    private static String destinationAfter(SmsProxyletEngine engine, String destination) throws Exception {
        SubmitSM pdu = new SubmitSM();
        pdu.setDestAddr(destination);
        SubmitMessageForEngine msg = (SubmitMessageForEngine) Pxlets.fromAgent(pdu);
        assertEquals(-1, engine.handleSubmitMessage(msg, false));
        return ((SMPPSubmitMessageFacade) msg).getSubmit().getDestAddr().getAddress();
    }
}
