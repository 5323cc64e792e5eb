/*
 * Deploys ChannelSetterProxylet with a default channel and a $-separated list of instance:channel
 * pairs, then handles submits under different application instances set through Pxlets.traced.
 */
package com.caltarex.sms.proxylets;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletEngine;

import com.caltarex.sms.businessobjects.databeans.SMSSubmit;

public class ChannelSetterProxyletTest {
    /** Client side: SmsClientImpl.newSubmitMessage() returns a new SMSSubmit. */
    @Test
    public void setsTheChannelOfTheApplicationInstanceElseTheDefault() throws Exception {
        SmsProxyletEngine engine = Pxlets.deploy("proxylet.1.class=com.caltarex.sms.proxylets.ChannelSetterProxylet\n"
                + "proxylet.1.defaultChannel=main\n"
                + "proxylet.1.channels=mySmsAgent:premium$otherInstance:mobile\n");
        SMSSubmit listed = new SMSSubmit();
        SMSSubmit unlisted = new SMSSubmit();
        SMSSubmit chosen = new SMSSubmit();
        chosen.setChannel("mine");
        // Under mySmsAgent, the unset submit gets premium from the list, while one already set to
        // mine keeps it; someInstance is not listed, so its submit gets the default main.
        Pxlets.traced("mySmsAgent", () -> {
            assertEquals(-1, engine.handleSubmitMessage(listed, true));
            assertEquals(-1, engine.handleSubmitMessage(chosen, true));
        });
        Pxlets.traced("someInstance", () -> engine.handleSubmitMessage(unlisted, true));
        assertEquals("premium", listed.getChannel());
        assertEquals("main", unlisted.getChannel());
        assertEquals("mine", chosen.getChannel());
    }
}
