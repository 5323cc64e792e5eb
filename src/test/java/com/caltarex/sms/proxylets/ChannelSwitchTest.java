/*
 * Checks ChannelSwitch, configured with numbered StartsWith rules of the form prefix:channel plus
 * a default, on submits built from raw SMPP PDUs as the agent would make them.
 */
package com.caltarex.sms.proxylets;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.smpp.pdu.DestinationAddress;
import org.smpp.pdu.SubmitMultiSM;
import org.smpp.pdu.SubmitSM;

import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletEngine;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SubmitMessageForEngine;

public class ChannelSwitchTest {
    private static final String SWITCH = "proxylet.1.class=com.caltarex.sms.proxylets.ChannelSwitch\n"
            + "proxylet.1.StartsWith1=06:mobile\n"
            + "proxylet.1.StartsWith2=07:premium\n"
            + "proxylet.1.default=main\n";

    /** Agent side: submit_sm from an ESME. */
    @Test
    public void choosesTheChannelByDestinationPrefixElseDefault() throws Exception {
        SmsProxyletEngine engine = Pxlets.deploy(SWITCH);
        // 0611111111 matches the 06 rule and 0722222222 the 07 rule; 0133333333 matches neither,
        // so it falls back to main.
        assertEquals("mobile", channelOf(engine, "0611111111"));
        assertEquals("premium", channelOf(engine, "0722222222"));
        assertEquals("main", channelOf(engine, "0133333333"));
    }

    /** Agent side: a submit_multi has no single destination, so it gets the default channel. */
    @Test
    public void givesTheDefaultChannelToASubmitMulti() throws Exception {
        SmsProxyletEngine engine = Pxlets.deploy(SWITCH);
        SubmitMultiSM pdu = new SubmitMultiSM();
        // This destination would match the 06 rule, yet the expected channel is main, so the
        // prefix rules are not applied to a submit_multi's list.
        pdu.addDestAddress(new DestinationAddress("0611111111"));
        SubmitMessageForEngine msg = (SubmitMessageForEngine) Pxlets.fromAgent(pdu);
        assertEquals(-1, engine.handleSubmitMessage(msg, false));
        assertEquals("main", msg.getChannel());
    }

    /**
     * Builds a submit_sm with only a destination, runs it through the engine expecting -1, and
     * returns the channel the proxylet set.
     */
    private static String channelOf(SmsProxyletEngine engine, String destination) throws Exception {
        SubmitSM pdu = new SubmitSM();
        pdu.setDestAddr(destination);
        SubmitMessageForEngine msg = (SubmitMessageForEngine) Pxlets.fromAgent(pdu);
        assertEquals(-1, engine.handleSubmitMessage(msg, false));
        return msg.getChannel();
    }
}
