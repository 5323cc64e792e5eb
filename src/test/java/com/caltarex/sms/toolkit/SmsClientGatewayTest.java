/*
 * Starts a Gateway, a Rig whose configuration holds one Netsize client row that points at the
 * gateway, and an SmsClientImpl with two handlers: one for all channels and one for NSZ. The tests
 * share this state and run in name order. The first sends a submit and checks both the request
 * frame the gateway received and the logged send with ticket 1. The second waits for the poller to
 * log that ticket's notifications, then injects an incoming message and checks that each handler
 * receives it once.
 */
package com.caltarex.sms.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.caltarex.proxylet.sms.SmsClientFactory;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.sms.Rig;
import com.netsize.agendpoint.CAGFrame;

import gateway.Gateway;

/**
 * Job C5 through the client library: a smsclients.conf.netsize row on channel NSZ (transmitter and
 * receiver, polling every 200 ms) against the gateway stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsClientGatewayTest {
    /**
     * Each handler adds one line here; polling with a timeout lets the tests wait for delivery on
     * other threads.
     */
    private static final BlockingQueue<String> handled = new LinkedBlockingQueue<>();
    private static Gateway gateway;
    private static Rig rig;
    private static Rig.Out out;
    private static SmsClientImpl client;

    @BeforeClass
    public static void boot() throws Exception {
        gateway = new Gateway(0, "user", "secret");
        // In the row, host and port point at the gateway, user and secret match its credentials,
        // 200 is the polling period and 36111 is the number incoming messages are sent to.
        rig = new Rig("smsclients.conf.netsize.1=nsz1;true;NSZ;127.0.0.1;" + gateway.getPort() + ";smsTx;smsRx;user;secret;;;;;200;"
                + "AGSMSExt^Netsize;AGSMSExt^Netsize;true;true;5;5;36111;false\n");
        // Collects output for await and text until it is closed in stopAll.
        out = new Rig.Out();
        // The client is created after the Rig so that it reads the row above.
        client = (SmsClientImpl) SmsClientFactory.newSmsClient();
        client.addSmsHandler(m -> handled.add("all: " + m.getChannel() + " " + m.getUserDataAsString()));
        client.addSmsHandlerByChannel(m -> handled.add("NSZ: " + m.getSourceAddress() + " " + m.getUserDataAsString()), "NSZ");
    }

    @AfterClass
    public static void stopAll() throws Exception {
        // Shut down in reverse order of creation: the output capture, then the Rig, then the
        // gateway.
        out.close();
        rig.stop();
        gateway.close();
    }

    @Test
    public void c5_aSubmitToTheGatewayChannelIsAnsweredWithATicket() throws Exception {
        SubmitMessage m = client.newSubmitMessage();
        m.setSourceAddress("1234");
        m.setDestinationAddress("+33611223344");
        m.setUserData("hello gateway");
        client.submitMessage(m, "NSZ");
        // The gateway records each request frame it receives; the REQ.1 slots hold the target and
        // the text.
        CAGFrame request = gateway.requests.poll(1, TimeUnit.SECONDS);
        assertEquals("+33611223344", request.GetSlotValue("REQ.1.TARGET"));
        assertEquals("hello gateway", request.GetSlotValue("REQ.1.MESSAGE"));
        // The logged send carries SMS_ID=1, the ticket whose notifications the next test waits
        // for.
        out.await("NetsizeClient:SMS_SEND:FROM=1234:TO=+33611223344:", ":SMS_ID=1");
    }

    @Test
    public void c5_thePollerLogsTheTicketsNotificationsAndHandsIncomingMessagesToTheHandlers() throws Exception {
        // This depends on the submit test having run first in name order, since ticket 1 comes
        // from that submit.
        out.await("TicketID: 1 Sent to SMS-C");
        out.await("TicketID: 1 Sent and delivered");
        gateway.incoming("+33698765432", "36111", "hi back");
        out.await("TicketID: 2 from +33698765432: hi back");
        out.await("NetsizeClient:SMS_RECEIVED:FROM=+33698765432:");
        // The all-channels handler runs before the NSZ one; the null poll after them shows that
        // neither handler ran twice.
        assertEquals("all: NSZ hi back", handled.poll(5, TimeUnit.SECONDS));
        assertEquals("NSZ: +33698765432 hi back", handled.poll(5, TimeUnit.SECONDS));
        assertNull(handled.poll(1, TimeUnit.SECONDS));
        // A single SMS_RECEIVED log line shows the poller did not fetch the message twice.
        assertEquals(1, Rig.count(out.text(), "NetsizeClient:SMS_RECEIVED:"));
    }
}
