/*
 * Starts an OpenSMPP simulator SMSC once for the class, then drives SMPPClient links against it.
 * The simulator records every request in a shared list and never answers a submit whose text is
 * "unanswered". The tests check three things. Reload and stop must raise no unbind-failure alarm
 * for any of the three roles. UCS-2 text, cut into parts at "<br>" or by size, must go out as
 * UCS-2 in submit_sm, submit_multi or data_sm. A part left unanswered must fail the whole send.
 * Alarms are read back from FastCache table 40.
 */
package com.caltarex.sms.businessobjects.processes;

import static java.nio.charset.StandardCharsets.UTF_16BE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.smpp.pdu.DataSM;
import org.smpp.pdu.Request;
import org.smpp.pdu.SubmitMultiSM;
import org.smpp.pdu.SubmitSM;
import org.smpp.smscsim.SMSCListenerImpl;
import org.smpp.smscsim.ShortMessageStore;
import org.smpp.smscsim.SimulatorPDUProcessor;
import org.smpp.smscsim.util.Record;
import org.smpp.smscsim.util.Table;

import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.bos.AlarmConstants;
import com.caltarex.proxylet.sms.SmsClientFactory;
import com.caltarex.proxylet.sms.SmsException;
import com.caltarex.sms.Rig;
import com.caltarex.sms.businessobjects.databeans.SMSSubmit;
import com.caltarex.sms.toolkit.Coder;
import com.caltarex.sms.toolkit.SmsClientImpl;

/**
 * C1, C2 and B3 on SMPP links through the Rig's SMS stack to OpenSMPP's simulator, which here keeps
 * the requests it gets and leaves a submit of text "unanswered" unanswered. The client library runs
 * on the Rig for the stack's address and the settings of the alarms.
 */
public class SMPPClientTest {
    /**
     * Simulator threads append while the test thread reads by index, hence a copy-on-write list.
     */
    private static final List<Request> requests = new CopyOnWriteArrayList<>();
    private static SMSCListenerImpl smsc;
    private static int port;
    private static Rig rig;

    @BeforeClass
    public static void boot() throws Exception {
        port = Rig.freePorts(1)[0];
        Table users = new Table();
        Record user = new Record();
        user.set("name", "smppclient");
        user.set("password", "password");
        users.add(user);
        smsc = new SMSCListenerImpl(port, true);
        smsc.setAcceptTimeout(500);
        smsc.setPDUProcessorFactory(session -> new SimulatorPDUProcessor(session, new ShortMessageStore(), users) {
            public void clientRequest(Request r) {
                requests.add(r);
                // Every request is recorded first; only a SubmitSM whose text is "unanswered"
                // skips the simulator's normal handling, so no response goes back for it.
                if (!(r instanceof SubmitSM && "unanswered".equals(((SubmitSM) r).getShortMessage()))) {
                    super.clientRequest(r);
                }
            }
        });
        smsc.start();
        rig = new Rig("");
        SmsClientFactory.newSmsClient();
    }

    @AfterClass
    public static void stopAll() throws Exception {
        rig.stop();
        smsc.stop();
    }

    /** A started link of this role ("transceiverConnection", ...) to the SMSC. */
    private static SMPPClient link(String role) throws Exception {
        Config props = new Config();
        props.setProperty("smsclient.SMSChost", "localhost");
        props.setProperty("smsclient.SMSCport", "" + port);
        props.setProperty("smsclient.smscSystemId", "smppclient");
        props.setProperty("smsclient.smscPassword", "password");
        // The role name becomes a property set to true, and it is the only role set, so each link
        // binds in just that role.
        props.setProperty("smsclient." + role, "true");
        props.setProperty("smsclient.protocolVersion", "3.4");
        // With message payload off, submit text goes in short_message, which is the buffer c2
        // reads back.
        props.setProperty("smsclient.useMessagePayload", "false");
        props.setProperty("smsclient.useNumericMsgId", "false");
        SMPPClient link = new SMPPClient();
        link.setProperties(props);
        // The global config is the client library's config, the same one alarmSince reads the
        // application keys from.
        link.setGlobalConfig(SmsClientImpl.getClientsConfig());
        link.start();
        return link;
    }

    private static SMSSubmit text(String text) {
        SMSSubmit m = new SMSSubmit();
        m.setType(1);
        m.setDestinationAddress("0600000001");
        m.setUserData(text);
        m.setMaxPartsToSend(-1);
        return m;
    }

    @Test
    public void c1_aReloadUnbindsEachRoleWithoutAFailureAlarm() throws Exception {
        // Taken before any link starts, so only alarms raised during this test count.
        Instant t = Instant.now();
        for (String role : new String[] { "transceiverConnection", "transmitterConnection", "receiverConnection" }) {
            SMPPClient link = link(role);
            link.reload();
            link.stop();
        }
        // A stored unbind-failure alarm newer than t, for any of the roles, fails the test.
        assertFalse(alarmSince(AlarmConstants.ALARM_TRANSCEIVER_UNBIND_FAIL, t));
        assertFalse(alarmSince(AlarmConstants.ALARM_TRANSMITTER_UNBIND_FAIL, t));
        assertFalse(alarmSince(AlarmConstants.ALARM_RECEIVER_UNBIND_FAIL, t));
    }

    @Test
    public void c2_ucs2TextIsSentInUcs2AlsoInPartsWithoutHeaderAndOverCdma() throws Exception {
        SMPPClient link = link("transceiverConnection");
        SMSSubmit parts = text("h\u00e9<br>\u00fc");
        parts.setDCS((short) 8);
        SMSSubmit multi = text("\u00fc<br>h");
        multi.setDCS((short) 8);
        multi.setDestinationAddresses(new String[] { "0600000001", "0600000002" });
        SMSSubmit cdma = text("h\u00e9");
        cdma.setDCS((short) 8);
        cdma.setUseCDMA(true);
        // "déjà vu " has 8 characters, so 25 copies make exactly 200. At 2 bytes each that is 400
        // bytes, so at 140 bytes per part it needs at least three parts.
        String over160 = "d\u00e9j\u00e0 vu ".repeat(25).substring(0, 200);
        SMSSubmit plain = text(over160);
        plain.setDCS((short) 8);
        try {
            // The index of the first request this test makes, so the parts of plain can be read
            // back by position.
            int first = requests.size();
            int sent = link.sendSubmit(plain).length;
            String got = "";
            for (int i = first; i < first + sent; i++) {
                byte[] part = ((SubmitSM) requests.get(i)).getShortMessageData().getBuffer();
                assertTrue(part.length <= 140);
                // Joining the parts as UTF-16BE must give back the exact text, which fails if any
                // part carries header bytes or splits a character.
                got += new String(part, UTF_16BE);
            }
            assertEquals(over160, got);
            // "<br>" cuts each of these texts in two, so each send returns two parts.
            assertEquals(2, link.sendSubmit(parts).length);
            assertEquals(2, link.sendSubmit(multi).length);
            link.sendSubmit(cdma);
        } finally {
            link.stop();
        }
        // The last five requests are the two parts of parts, the two of multi and the data_sm of
        // cdma, counted back from the end of the list.
        int n = requests.size();
        // "hé" in UCS-2 is 0068 00E9 and "ü" is 00FC; the multi's second part, "h", is not
        // checked.
        assertEquals("006800E9", hex(((SubmitSM) requests.get(n - 5)).getShortMessageData().getBuffer()));
        assertEquals("00FC", hex(((SubmitSM) requests.get(n - 4)).getShortMessageData().getBuffer()));
        assertEquals("00FC", hex(((SubmitMultiSM) requests.get(n - 3)).getShortMessageData().getBuffer()));
        // The CDMA message goes out as a data_sm, with the text in message_payload.
        assertEquals("006800E9", hex(((DataSM) requests.get(n - 1)).getMessagePayload().getBuffer()));
    }

    @Test
    public void b3_aPartLeftUnansweredFailsTheSendInsteadOfTakingTheAnswerOfTheFirst() throws Exception {
        SMPPClient link = link("transceiverConnection");
        // The static timeout drops to one second so the unanswered part fails quickly. The finally
        // block restores it because the field is shared by every link.
        SMPPClient.CMD_TIMEOUT = 1000;
        try {
            link.sendSubmit(text("answered<br>unanswered"));
            fail("both parts answered");
        } catch (SmsException e) {
            // "answered<br>unanswered" is two parts, and part[1] is the one the simulator never
            // answers. The error must name that part, not let the send succeed on the first part's
            // response.
            assertTrue(e.getMessage(), e.getMessage().contains("part[1]"));
        } finally {
            SMPPClient.CMD_TIMEOUT = 60000;
            link.stop();
        }
    }

    /**
     * Upper case so the comparison does not depend on the case Coder writes.
     */
    private static String hex(byte[] b) {
        return Coder.bytesToHexString(b).toUpperCase();
    }

    /** Whether the Alarm stand-in stored an alarm of this code (FastCache table 40) since t. */
    private static boolean alarmSince(int code, Instant t) throws Exception {
        // The key joins the application host, name and instance from the library's config with the
        // alarm code, separated by slashes.
        Config c = SmsClientImpl.getClientsConfig();
        String key = c.getProperty("pxlet.0.application.host") + "/" + c.getProperty("pxlet.0.application.name") + "/"
                + c.getProperty("pxlet.0.application.instance") + "/" + code;
        byte[] v = new FastCache().get(40, key.getBytes(UTF_8));
        // The first ";" field of the stored value, after its first five characters, is parsed as
        // an Instant; if nothing is stored, no alarm was raised.
        return v != null && Instant.parse(new String(v, UTF_8).split(";")[0].substring(5)).isAfter(t);
    }
}
