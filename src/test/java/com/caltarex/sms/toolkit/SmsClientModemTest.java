/*
 * Runs the SMS client library against a modem simulator. boot points the MODEMTEST serial-port
 * property at the simulator's TCP port and starts a rig with one modem row on channel MODEM. It
 * then registers a catch-all handler and a MODEM handler and waits until the log shows the modem
 * link registered. Tests submit on MODEM and read the AT+CMGS command and PDU lines the simulator
 * records, inject an incoming PDU and read what the handlers queue, and start a separate sender
 * process whose queued submit this JVM sends. Methods run in name order over one shared modem, rig
 * and log capture.
 */
package com.caltarex.sms.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.proxylet.sms.SmsClientFactory;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.sms.Rig;

import modem.Modem;

/**
 * Jobs C4 and C7 through the client library. This JVM stands for the agent, which embeds the library
 * (nx.agent.instance.type=Sms Agent): its smsclients.conf.modem row on channel MODEM is a transceiver on
 * the modem stand-in. C7's producer is SmsSender in its own JVM, not an agent.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsClientModemTest {
    private static final String SMSC = "07913306091093F0"; // +33609001390
    /**
     * Each handler callback adds one string; tests poll it with timeouts, so a missing delivery
     * shows as null and an extra one as a mismatch instead of a hang.
     */
    private static final BlockingQueue<String> handled = new LinkedBlockingQueue<>();
    private static Modem modem;
    private static Rig rig;
    private static Rig.Out out;
    private static SmsClientImpl client;

    @BeforeClass
    public static void boot() throws Exception {
        // The listening port is read back with getPort on the next line, so the port property
        // follows whatever port the simulator took.
        modem = new Modem(0, null);
        // Set before the rig is built, because the modem row below names its port MODEMTEST.
        System.setProperty("javax.comm.port.MODEMTEST", "127.0.0.1:" + modem.getPort());
        System.setProperty("nx.agent.instance.type", "Sms Agent");
        // The row's last field is the address that the SMS_RECEIVED log line later shows as TO in
        // the delivery test.
        rig = new Rig("smsclients.conf.modem.1=modem1;true;MODEM;MODEMTEST;9600;+33609001390;0;0000;DATABITS_8;PARITY_NONE;"
                + "STOPBITS_1;5;5;+33600000001\n");
        Config debug = new Config();
        debug.setProperty("tracer.msg.level", "DEBUG");
        TracerManager.init(debug, "test");
        // Capture starts before the client is created, so the registration line logged while the
        // modem link starts is in the captured text.
        out = new Rig.Out();
        client = (SmsClientImpl) SmsClientFactory.newSmsClient();
        // as SmsReceiver does: the handlers come before the modem link registers
        client.addSmsHandler(m -> handled.add("all: " + m.getChannel() + " " + m.getUserDataAsString()));
        client.addSmsHandlerByChannel(m -> handled.add("MODEM: " + m.getSourceAddress() + " " + m.getUserDataAsString()), "MODEM");
        // the modem link registers once its init is done (about 17 s of fixed pauses in ModemClient)
        String registered = "register a smpp client. channel = MODEM, clientType = modem";
        // Polls up to 30 times at one-second steps, giving the roughly 17 s init room; the await
        // after it then checks that the line is really there.
        for (int i = 0; i < 30 && !out.text().contains(registered); i++) {
            Thread.sleep(1000);
        }
        out.await(registered);
    }

    @AfterClass
    public static void stopAll() throws Exception {
        out.close();
        rig.stop();
        modem.close();
        System.clearProperty("nx.agent.instance.type");
    }

    /**
     * Fixed source 1234 and destination +33611223344, which the expected PDU prefixes and the
     * SMS_SEND log lines in these tests depend on.
     */
    private static SubmitMessage submit(String text) {
        SubmitMessage m = client.newSubmitMessage();
        m.setSourceAddress("1234");
        m.setDestinationAddress("+33611223344");
        m.setUserData(text);
        return m;
    }

    @Test
    public void c4_aSubmitToTheModemChannelBecomesCmgsWithItsPduAndEachPartIsSent() throws Exception {
        // Cleared so that lines left over from boot or an earlier test are not polled as this
        // test's commands.
        modem.received.clear();
        client.submitMessage(submit("hello modem"), "MODEM");
        // GSM 03.40 SMS-SUBMIT, relative validity, "hello modem" packed in 7 bits
        assertEquals("AT+CMGS=24", modem.received.poll(1, TimeUnit.SECONDS));
        // The simulator records the PDU line as the SMSC field followed by the TPDU; the 24 in
        // AT+CMGS counts only the TPDU, which the next test checks with PDU.getLength.
        assertEquals(SMSC + "11000B913316213243F40000000BE8329BFD06B5DFE4721B", modem.received.poll(1, TimeUnit.SECONDS));
        assertTrue(Rig.line(out.text(), "ModemClient:SMS_SEND:FROM=1234:TO=+33611223344:BILLINGNB=+33611223344:APPLI="));

        // 200 characters do not fit in one message, so two AT+CMGS and PDU pairs are expected,
        // each with the same prefix up to the destination; the assertNull after the loop proves
        // that no third part went out.
        client.submitMessage(submit("x".repeat(200)), "MODEM");
        for (int i = 0; i < 2; i++) {
            assertTrue(modem.received.poll(1, TimeUnit.SECONDS).startsWith("AT+CMGS="));
            assertTrue(modem.received.poll(1, TimeUnit.SECONDS).startsWith(SMSC + "11000B913316213243F4"));
        }
        assertNull(modem.received.poll(1, TimeUnit.SECONDS));
        assertTrue(Rig.line(out.text(), "ModemClient:SMS_SEND:FROM=1234:TO=+33611223344:", ":PART=1/2:"));
        assertTrue(Rig.line(out.text(), "ModemClient:SMS_SEND:FROM=1234:TO=+33611223344:", ":PART=2/2:"));
    }

    @Test
    public void c4_textGoesWithItsGsmCodesAndSeptetCountAndUcs2WithItsDcs() throws Exception {
        modem.received.clear();
        // "5", the euro sign (escape 0x1B then 0x65), a line feed (0x0A), "b": 5 septets
        client.submitMessage(submit("5\u20ac\nb"), "MODEM");
        assertTrue(modem.received.poll(1, TimeUnit.SECONDS).startsWith("AT+CMGS="));
        assertEquals(SMSC + "11000B913316213243F4000000" + "05B54D592106", modem.received.poll(1, TimeUnit.SECONDS));
        SubmitMessage ucs2 = submit("H\u00e9");
        // With DCS 0x11 on the message, the expected PDU below carries a different data-coding
        // byte and a UCS2 body instead of packed septets.
        ucs2.setDCS((short) 0x11);
        client.submitMessage(ucs2, "MODEM");
        assertTrue(modem.received.poll(1, TimeUnit.SECONDS).startsWith("AT+CMGS="));
        assertEquals(SMSC + "11000B913316213243F4000800" + "04004800E9", modem.received.poll(1, TimeUnit.SECONDS));
        // the TPDU length, without the SMSC field, as AT+CMGS gives it for "hello modem"
        PDU pdu = new PDU();
        pdu.SMSCAddress = "+33609001390";
        pdu.address = "+33611223344";
        pdu.ValidityPeriodFormat = 2;
        pdu.validity = "00";
        pdu.setText("hello modem");
        assertEquals(24, pdu.getLength());
    }

    @Test
    public void c4_aCmtPduReachesTheHandlersOfTheLibraryOnce() throws Exception {
        // SMS-DELIVER from +33698765432, 7-bit "Bonjour"
        modem.deliver(SMSC + "040B913396785634F2000042110191000040" + "07C2B75BFDAECB01");
        // The catch-all handler is expected before the MODEM one, and the null poll after them
        // shows that neither heard the message twice.
        assertEquals("all: MODEM Bonjour", handled.poll(5, TimeUnit.SECONDS));
        assertEquals("MODEM: +33698765432 Bonjour", handled.poll(5, TimeUnit.SECONDS));
        assertNull(handled.poll(1, TimeUnit.SECONDS));
        // Exactly one SMS_RECEIVED line, although two handlers ran on this message.
        assertEquals(1, Rig.count(out.text(), "ModemClient:SMS_RECEIVED:FROM=+33698765432:TO=+33600000001"));
    }

    @Test
    public void c7_aNonAgentProcessQueuesItsModemSubmitsWhichTheAgentSends() throws Exception {
        modem.received.clear();
        // The sender runs in its own JVM, which is not the agent; its output must show SMS_SUBMIT
        // but no ModemClient send, so it queued the message instead of sending it.
        Process sender = Rig.start(new File("."), "com.caltarex.sms.client.SmsSender", "-loglevel=info", "-wait", "1", "-channel", "MODEM",
                "-srcaddr", "1234", "-destaddr", "+33611223344", "queued");
        String sent = Rig.output(sender);
        assertTrue(sent, Rig.line(sent, "SMS_SUBMIT:FROM=1234:TO=+33611223344:"));
        assertFalse(sent, sent.contains("ModemClient:SMS_SEND"));
        // The agent sees the queued row appear under a key starting with MODEM-, consumes and
        // deletes it, and only then does one AT+CMGS and PDU pair reach the simulator.
        out.await("Received create event on SUBMIT MSG TABLE with key: MODEM-");
        out.await("Message properly consumed. Deleting from DB.");
        assertTrue(Rig.line(out.text(), "ModemClient:SMS_SEND:FROM=1234:TO=+33611223344:BILLINGNB=+33611223344:"));
        assertTrue(modem.received.poll(1, TimeUnit.SECONDS).startsWith("AT+CMGS="));
        assertTrue(modem.received.poll(1, TimeUnit.SECONDS).startsWith(SMSC + "11000B913316213243F4"));
        assertNull(modem.received.poll(1, TimeUnit.SECONDS));
    }
}
