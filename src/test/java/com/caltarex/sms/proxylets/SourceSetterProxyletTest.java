/*
 * Checks that SourceSetterProxylet takes a client-side SMSSubmit's source from a $-separated
 * channel:address list, falls back to the default for other channels, and keeps a source that is
 * already set.
 */
package com.caltarex.sms.proxylets;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletEngine;

import com.caltarex.sms.businessobjects.databeans.SMSSubmit;

public class SourceSetterProxyletTest {
    /** Client side: SmsClientImpl.newSubmitMessage() returns a new SMSSubmit. */
    @Test
    public void setsTheSourceOfTheChannelElseTheDefault() throws Exception {
        SmsProxyletEngine engine = Pxlets.deploy("proxylet.1.class=com.caltarex.sms.proxylets.SourceSetterProxylet\n"
                + "proxylet.1.defaultSourceAddress=12345\n"
                + "proxylet.1.sourceAddresses=mobile:1000$premium:2000\n");
        // Premium maps to 2000, other is unlisted and gets 12345, and a preset 777 wins over the
        // premium entry.
        assertEquals("2000", sourceAfter(engine, "premium", null));
        assertEquals("12345", sourceAfter(engine, "other", null));
        assertEquals("777", sourceAfter(engine, "premium", "777"));
    }

    /**
     * A null source leaves the submit without a source, so the proxylet is free to set one.
     */
    private static String sourceAfter(SmsProxyletEngine engine, String channel, String source) throws Exception {
        SMSSubmit msg = new SMSSubmit();
        msg.setChannel(channel);
        msg.setSourceAddress(source);
        assertEquals(-1, engine.handleSubmitMessage(msg, true));
        return msg.getSourceAddress();
    }
}
