/*
 * Checks that DefaultChannelSetter fills in its configured defaultChannel only on submits without
 * a channel, and that deploying it without that parameter fails.
 */
package com.caltarex.sms.proxylets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletEngine;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import com.caltarex.sms.Stdout;
import com.caltarex.sms.businessobjects.databeans.SMSSubmit;

public class DefaultChannelSetterTest {
    /** Client side: SmsClientImpl.newSubmitMessage() returns a new SMSSubmit. */
    @Test
    public void setsTheDefaultChannelWhenNoneIsSet() throws Exception {
        SmsProxyletEngine engine = Pxlets.deploy("proxylet.1.class=com.caltarex.sms.proxylets.DefaultChannelSetter\n"
                + "proxylet.1.defaultChannel=main\n");
        SMSSubmit unset = new SMSSubmit();
        SMSSubmit set = new SMSSubmit();
        set.setChannel("mobile");
        // Both submits return -1, but only the unset one changes, to main; the one set to mobile
        // keeps it.
        assertEquals(-1, engine.handleSubmitMessage(unset, true));
        assertEquals(-1, engine.handleSubmitMessage(set, true));
        assertEquals("main", unset.getChannel());
        assertEquals("mobile", set.getChannel());
    }

    @Test
    public void refusesToDeployWithoutDefaultChannel() throws Exception {
        // Stdout is captured around the deploy because the missing parameter must be reported both
        // on stdout and in the ConfigException message.
        String out = Stdout.of(() -> {
            try {
                Pxlets.deploy("proxylet.1.class=com.caltarex.sms.proxylets.DefaultChannelSetter\n");
                // Reached only if deploy succeeds, which counts as a failure here.
                fail("deployed");
            } catch (ConfigException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("defaultChannel"));
            }
        });
        assertTrue(out, out.contains("Parameter: defaultChannel not found"));
    }
}
