/*
 * Tests the sending side of the library against three SMSC simulators: the rig's own, a second
 * SmscSim behind channel A's primary link, and a listener that answers binds and nothing else,
 * behind channel Silent. boot starts these, writes four links into the rig config, runs
 * SmsClientImpl.main to capture its boot log, then creates the client and adds a listener that
 * stores the PDU of each sent submit or submit_multi in sent. Tests submit, wait on captured log
 * lines and read the last entries of sent. Methods run in name order, and the b6 failover test
 * stops the second SMSC for the rest of the class.
 */
package com.caltarex.sms.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.PDU;
import org.smpp.pdu.Request;
import org.smpp.pdu.SubmitMultiSM;
import org.smpp.pdu.SubmitSM;
import org.smpp.smscsim.SMSCListenerImpl;
import org.smpp.smscsim.ShortMessageStore;
import org.smpp.smscsim.SimulatorPDUProcessor;
import org.smpp.smscsim.util.Record;
import org.smpp.smscsim.util.Table;

import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.ShortMessageResp;
import com.caltarex.proxylet.sms.SmsClientFactory;
import com.caltarex.proxylet.sms.SmsException;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.client.CancelMessage;
import com.caltarex.proxylet.sms.client.QueryMessage;
import com.caltarex.proxylet.sms.client.ReplaceMessage;
import com.caltarex.proxylet.sms.client.SubmitResp;
import com.caltarex.sms.Rig;
import com.caltarex.sms.SmsListener;
import com.caltarex.sms.businessobjects.connectors.SmsConnector;
import com.caltarex.sms.businessobjects.databeans.SMSSubmit;
import com.caltarex.sms.businessobjects.databeans.smpp.SMPPSubmitMessageFacade;
import com.caltarex.sms.businessobjects.databeans.smpp.SMPPSubmitMultiMessageFacade;
import com.caltarex.sms.businessobjects.processes.SMPPClient;
import com.caltarex.sms.client.smpp.QueryRespImpl;
import com.logica.smpp.Session;

import smsc.SmscSim;

/**
 * Sending through the client library (jobs B2, B3, B4, B6, C2, C6, F3): the shipped row (channel
 * Caltarex, bound as smppclient), channel A (as rxclient, on a second SMSC, addresses +44...) with
 * its backup A_BAK (as txclient), and channel Silent on an SMSC that answers nothing but binds.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsClientSendTest {
    private static Rig rig;
    private static SmscSim smsc2;
    private static SMSCListenerImpl silent;
    private static String bootLog;
    private static SmsClientImpl client;
    /** the requests the links sent, as their listener saw them */
    private static final List<PDU> sent = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void boot() throws Exception {
        // One port for the second SMSC and one for the silent listener.
        int[] p = Rig.freePorts(2);
        smsc2 = new SmscSim(p[0], Rig.USERS);
        silent = new SMSCListenerImpl(p[1], true);
        silent.setAcceptTimeout(500);
        // The single user matches the Silent row's system id smppclient and password, so the bind
        // to it succeeds.
        Table users = new Table();
        Record user = new Record();
        user.set("name", "smppclient");
        user.set("password", "password");
        users.add(user);
        // Each session's processor passes only bind requests to the simulator, so a submit on
        // Silent gets no response; b3's timeout test relies on this.
        silent.setPDUProcessorFactory(session -> new SimulatorPDUProcessor(session, new ShortMessageStore(), users) {
            public void clientRequest(Request r) { // answers binds only
                if (r instanceof BindRequest) {
                    super.clientRequest(r);
                }
            }
        });
        silent.start();
        // Channel A's row ends with the pattern ^[+]44, which b6 expects to accept +44711 and
        // refuse +33611; the A_BAK and Silent rows leave that field empty.
        rig = new Rig("smsclients.conf.smpp.use8bitTextEncoding=true\nsmsclients.conf.smpp.max_recipients_per_msg=5\n"
                + "smsclients.conf.smpp.2=a1;true;A;localhost;" + p[0] + ";true;false;false;5;1;;rxclient;;password;0;0;;1;1;^[+]44\n"
                + "smsclients.conf.smpp.3=a2;true;A_BAK;localhost;@SMSC;true;false;false;5;1;;txclient;;password;0;0;;1;1;\n"
                + "smsclients.conf.smpp.4=s1;true;Silent;localhost;" + p[1] + ";true;false;false;5;1;;smppclient;;password;0;0;;1;1;\n");
        Config debug = new Config();
        debug.setProperty("tracer.msg.level", "DEBUG");
        TracerManager.init(debug, "test");
        try (Rig.Out out = new Rig.Out()) {
            // main logs Client created and sends "first test" to +33123456; its SMS_SEND line ends
            // the await, and f3 checks the captured text.
            SmsClientImpl.main(new String[0]);
            bootLog = out.await("SMPPClient:SMS_SEND:FROM=:TO=+33123456:");
        }
        client = (SmsClientImpl) SmsClientFactory.newSmsClient();
        client.addListener(new SmsListener() {
            public void handleSent(ShortMessage m, boolean ok) {
                // Stores the raw PDU behind each sent facade, so tests can read fields such as
                // ports, esm_class and the short message bytes.
                sent.add(m instanceof SMPPSubmitMessageFacade ? ((SMPPSubmitMessageFacade) m).getSubmit()
                        : ((SMPPSubmitMultiMessageFacade) m).getSubmitMulti());
            }

            public void handleSent(ShortMessageResp m, boolean ok) {
            }

            public void handleReceived(ShortMessage m) {
            }

            public void handleReceived(ShortMessageResp m) {
            }
        });
    }

    @AfterClass
    public static void stopAll() throws Exception {
        rig.stop();
        silent.stop();
    }

    @Test
    public void f3_mainCreatesTheClientAndSubmitsFirstTest() {
        assertTrue(bootLog, bootLog.contains("Client created"));
        assertTrue(bootLog, Rig.line(bootLog, "[smppclient] client request: (submit: ", "(addr: 1 1 33123456)  (sm: msg: first test)"));
    }

    @Test
    public void b2_theThreeSubmitOverloadsReachTheSmscWithTheirFields() throws Exception {
        SubmitMessage m = text("+33600000001", "one");
        m.setSourceAddress("1234");
        m.setBillingNumber("+33699999999");
        m.setAppliName("app");
        m.setAppliRef("r1");
        m.setPriceCode("pc");
        m.setSMPPSourcePort((short) 16);
        m.setSMPPPayloadType((byte) 1);
        try (Rig.Out out = new Rig.Out()) {
            // The three overloads, in order: default channel, channel name, then connector. The
            // first and third are expected through smppclient and the second through A_BAK's
            // txclient.
            client.submitMessage(m);
            SubmitMessage two = client.newSubmitMessage(m);
            two.setUserData("two");
            client.submitMessage(two, "A_BAK");
            SubmitMessage three = client.newSubmitMessage(m);
            three.setUserData("three");
            client.submitMessage(three, link("Caltarex"));
            out.await("[smppclient] client request: (submit: ", "(addr: 0 1 1234)  (addr: 1 1 33600000001)  (sm: msg: one)");
            out.await("[txclient] client request: (submit: ", "(addr: 0 1 1234)  (addr: 1 1 33600000001)  (sm: msg: two)");
            out.await("[smppclient] client request: (submit: ", "(addr: 0 1 1234)  (addr: 1 1 33600000001)  (sm: msg: three)");
            // The billing number, application name and reference, and price code set above all
            // show up in this one log line.
            out.await("SMPPClient:SMS_SEND:FROM=1234:TO=+33600000001:BILLINGNB=+33699999999:APPLI=app:r1:PRICECODE=pc:SMS_ID=Smsc");
        }
        // Three submits were sent, so the third entry from the end is "one", assuming the listener
        // recorded them in submit order.
        SubmitSM one = (SubmitSM) sent.get(sent.size() - 3);
        assertEquals("one", one.getShortMessage());
        assertEquals(16, one.getSourcePort());
        assertEquals(1, one.getPayloadType());
    }

    @Test
    public void b2_aSubmitWithoutRecipientIsDroppedWithItsWarning() throws Exception {
        // A null destination leaves the recipient unset.
        SubmitMessage m = text(null, "nobody");
        m.setAppliName("app");
        m.setAppliRef("r2");
        try (Rig.Out out = new Rig.Out()) {
            client.submitMessage(m);
            // Waits 500 ms, then expects the warning and no submit request at all, so the message
            // was dropped before it reached the SMSC.
            Thread.sleep(500);
            assertTrue(out.text(), out.text().contains("WARN [msg] SMS_SEND_ERROR:no recipient: APPLI=app:r2"));
            assertFalse(out.text(), out.text().contains("client request: (submit"));
        }
    }

    @Test
    public void b3_sendSubmitGivesOneResponsePerPartWithTheSmscMessageIds() throws Exception {
        SubmitMessage m = text("0600000002", "x".repeat(200));
        // 200 characters make two parts, and at most two may be sent, so two responses come back,
        // each with its id found in a submit_resp log line.
        m.setMaxPartsToSend(2);
        try (Rig.Out out = new Rig.Out()) {
            SubmitResp[] r = client.sendSubmit(m);
            assertEquals(2, r.length);
            for (SubmitResp p : r) {
                assertTrue(out.text(), Rig.line(out.text(), "server response: (submit_resp: ", " " + p.getMessageId() + " )"));
            }
        }
    }

    @Test
    public void b3_aSilentSmscGivesTheTimeout() throws Exception {
        // CMD_TIMEOUT is static and shared by all links; it is lowered to one second so this test
        // ends fast, and reset to 60000 in finally so the later tests keep the long wait.
        SMPPClient.CMD_TIMEOUT = 1000;
        try {
            client.sendSubmit(text("0600000003", "unanswered"), "Silent");
            fail("sent");
        } catch (SmsException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("SMSC connection may be down"));
        } finally {
            SMPPClient.CMD_TIMEOUT = 60000;
        }
    }

    @Test
    public void b4_replaceCancelAndQueryGiveTheSmscAnswers() throws Exception {
        // The id comes from the first response, and the query, replace and cancel below all use
        // it.
        String id = client.sendSubmit(text("0600000004", "to change"))[0].getMessageId();
        QueryMessage q = client.newQueryMessage();
        q.setMessageId(id);
        QueryRespImpl state = (QueryRespImpl) client.query(q);
        assertEquals(0, state.getStatus());
        assertEquals(id, state.getMessageId());
        assertEquals(1, state.getMessageState()); // enroute
        ReplaceMessage r = client.newReplaceMessage();
        r.setMessageId(id);
        r.setUserData("changed");
        try (Rig.Out out = new Rig.Out()) {
            assertEquals(0, client.replace(r).getStatus());
            out.await("client request: (replace: ", " " + id + " ", "(sm: msg: changed)");
        }
        CancelMessage c = client.newCancelMessage();
        c.setMessageId(id);
        assertEquals(0, client.cancel(c).getStatus());
        assertEquals(0x67, ((QueryRespImpl) client.query(q)).getStatus()); // the SMSC no longer has it
    }

    @Test
    public void b6_channelsAreSelectedByAddressPatterns() throws Exception {
        assertEquals("Caltarex", client.getDefaultChannel());
        // The channels are listed in the order of their config rows.
        assertEquals(Arrays.asList("Caltarex", "A", "A_BAK", "Silent"), Arrays.asList(client.getActiveSmppChannels()));
        // Each address goes to the channel whose pattern takes it, with keys formed from the
        // channel name plus [0].
        assertEquals("{A[0]=[+44711], Caltarex[0]=[+33611]}",
                client.selectChannel(new String[] { "A", "Caltarex" }, 1, new String[] { "+33611", "+44711" }).toString());
        try {
            client.selectChannel(new String[] { "A" }, 1, new String[] { "+33611" });
            fail("no channel takes +33611");
        } catch (SmsException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("+33611 can't be accepted by [A]"));
        }
    }

    @Test
    public void b6_aPrimaryWhoseSmscIsDownFailsOverToItsBakLink() throws Exception {
        // Stopping the second SMSC takes A's primary link down for the rest of the class.
        smsc2.stop();
        // Polls until A's send session is closed or unbound, so the submit below finds the link
        // down.
        Rig.await("A's link down", () -> {
            Session s = ((SMPPClient) link("A")).getSendSmsSession();
            return !s.isOpened() || !s.isBound();
        });
        try (Rig.Out out = new Rig.Out()) {
            // A submit on channel A's name goes out on A_BAK's txclient, and the log shows the
            // backup connecting and the primary's state being set to false.
            client.submitMessage(text("+44700000001", "via backup"), "A");
            out.await("[txclient] client request: (submit: ", "(sm: msg: via backup)");
            assertTrue(out.text(), out.text().contains("backup channel:A_BAK,connect success,channel state is true"));
            assertTrue(out.text(), out.text().contains("channel state is true,set false."));
        }
        try {
            // Naming A's connector directly gets no backup: the call fails with the same "SMSC
            // connection may be down" ending as the silent-SMSC timeout.
            client.submitMessage(text("+44700000002", "on the link that is down"), link("A"));
            fail("sent");
        } catch (SmsException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("SMSC connection may be down"));
        }
    }

    @Test
    public void c2_longTextIsConcatenatedWithUdhOf8And16BitReference() throws Exception {
        // Runs once with concatenation method 1 and once with method 2.
        for (int method = 1; method <= 2; method++) {
            SubmitMessage m = text("0600000005", "y".repeat(200));
            m.setConcatenationMethod(method);
            m.setMaxPartsToSend(-1);
            try (Rig.Out out = new Rig.Out()) {
                client.submitMessage(m);
                out.await("SMPPClient:SMS_SEND:FROM=:TO=0600000005:", ":PART=2/2:");
                assertTrue(out.text(), Rig.line(out.text(), "SMPPClient:SMS_SEND:FROM=:TO=0600000005:", ":PART=1/2:"));
                // No "unknown submit_sm sequence number" line, so each response was matched to its
                // own request.
                assertFalse(out.text(), out.text().contains("unknown submit_sm sequence number"));
            }
            String first = hex(sent.get(sent.size() - 2));
            String second = hex(sent.get(sent.size() - 1));
            // The reference is read from the first part, one byte after the header prefix for
            // method 1 and two bytes for method 2; each part then expects a count of 02 followed
            // by its own part number.
            String udh = method == 1 ? "050003" + first.substring(6, 8) : "060804" + first.substring(6, 10);
            assertTrue(first, first.startsWith(udh + "0201"));
            assertTrue(second, second.startsWith(udh + "0202"));
            // Bit 0x40 of esm_class marks that the short message starts with a user data header.
            assertEquals(0x40, ((SubmitSM) sent.get(sent.size() - 1)).getEsmClass() & 0x40);
        }
    }

    @Test
    public void c2_partsArePrefixedOrLaidOutFromTheirSmsMarkup() throws Exception {
        // Method 4 prefixes each part with "(n/N)" and a line feed; 40 repetitions of "word " make
        // 200 characters and two parts, and the second part begins with the space left at the
        // split.
        SubmitMessage prefixed = text("0600000006", "word ".repeat(40));
        prefixed.setConcatenationMethod(4);
        prefixed.setMaxPartsToSend(-1);
        // The header goes in front of the first entity and the separator after it, the footer goes
        // after the last entity, and each entity becomes one part.
        SubmitMessage laidOut = text("0600000006", "<sms><header>News:</header><entity>" + "a".repeat(100) + "</entity><entity>"
                + "b".repeat(100) + "</entity><separator>...</separator><footer>End</footer></sms>");
        laidOut.setMaxPartsToSend(-1);
        // the same markup indented: the blanks between its elements are no text of the parts
        SubmitMessage indented = text("0600000006", "<sms>\n  <header>News:</header>\n  <entity>" + "a".repeat(100) + "</entity>\n  <entity>"
                + "b".repeat(100) + "</entity>\n  <separator>...</separator>\n  <footer>End</footer>\n</sms>");
        indented.setMaxPartsToSend(-1);
        try (Rig.Out out = new Rig.Out()) {
            client.submitMessage(prefixed);
            client.submitMessage(laidOut);
            client.submitMessage(indented);
            // Waits for six SMS_SEND lines: two parts from each of the three messages.
            Rig.await("the six parts sent", () -> Rig.count(out.text(), "SMPPClient:SMS_SEND:FROM=:TO=0600000006:") == 6);
        }
        List<String> texts = new java.util.ArrayList<>();
        for (PDU p : sent.subList(sent.size() - 6, sent.size())) {
            texts.add(((SubmitSM) p).getShortMessage());
        }
        assertTrue(texts.get(0), texts.get(0).startsWith("(1/2)\nword word "));
        assertTrue(texts.get(1), texts.get(1).startsWith("(2/2)\n word word "));
        assertEquals(Arrays.asList("News:" + "a".repeat(100) + "...", "b".repeat(100) + "End"), texts.subList(2, 4));
        // The indented markup gives the same two parts as the compact one.
        assertEquals(texts.subList(2, 4), texts.subList(4, 6));
    }

    @Test
    public void c2_binaryAndUcs2DataAreSplit() throws Exception {
        // With type 0 the hex text is sent as raw bytes: 300 bytes split as 134, 134 and 32, since
        // each part keeps 6 bytes of its 140 for the header shown in the expected strings.
        SubmitMessage binary = text("0600000007", "AB".repeat(300));
        binary.setType(0);
        binary.setConcatenationMethod(1);
        binary.setMaxPartsToSend(-1);
        // 100 UCS2 characters of 2 bytes each split as 70 and 30 (140 and 60 bytes), and the
        // expected parts carry no header because no concatenation method is set.
        SubmitMessage ucs2 = text("0600000007", "0041".repeat(100));
        ucs2.setType(0);
        ucs2.setDCS((short) 8);
        ucs2.setMaxPartsToSend(-1);
        try (Rig.Out out = new Rig.Out()) {
            client.submitMessage(binary);
            client.submitMessage(ucs2);
            out.await("SMPPClient:SMS_SEND:FROM=:TO=0600000007:", ":PART=2/2:");
        }
        // The last five entries are the three binary parts followed by the two UCS2 parts.
        List<PDU> last = sent.subList(sent.size() - 5, sent.size());
        String ref = hex(last.get(0)).substring(6, 8);
        assertEquals("050003" + ref + "0301" + "AB".repeat(134), hex(last.get(0)));
        assertEquals("050003" + ref + "0302" + "AB".repeat(134), hex(last.get(1)));
        assertEquals("050003" + ref + "0303" + "AB".repeat(32), hex(last.get(2)));
        assertEquals("0041".repeat(70), hex(last.get(3)));
        assertEquals("0041".repeat(30), hex(last.get(4)));
        assertEquals(8, ((SubmitSM) last.get(4)).getDataCoding());
        assertEquals(0x40, ((SubmitSM) last.get(0)).getEsmClass() & 0x40);
    }

    @Test
    public void c2_aSubmitPduMadeOfBinaryDataKeepsItsBytesAndReference() throws Exception {
        SMSSubmit binary = (SMSSubmit) text("0600000007", "0102FF80");
        binary.setType(0);
        binary.setDCS((short) 4);
        binary.setMessageRefNumber(200);
        // Builds the PDU directly, with no send: DCS 4 keeps the bytes as given, and the message
        // reference number goes into user_message_reference.
        SubmitSM pdu = SMPPShortMessageManager.makeSubmitPDU(binary);
        assertEquals("0102FF80", hex(pdu));
        assertEquals(200, pdu.getUserMessageReference());
    }

    @Test
    public void c2_aDestinationListGoesAsSubmitMultiAndCdmaAsDataSm() throws Exception {
        SubmitMessage list = text(null, "to many");
        // A list of destinations goes as submit_multi and keeps its service type.
        list.setDestinationAddresses(new String[] { "+33600000011", "0600000012" });
        list.setSMPPServiceType("SVC");
        SubmitMessage cdma = text("0600000013", "over cdma");
        // With CDMA on, the message goes as data_sm, and the test expects the destination port to
        // appear in the log as tlv 523.
        cdma.setUseCDMA(true);
        cdma.setSMPPDestinationPort((short) 9200);
        try (Rig.Out out = new Rig.Out()) {
            client.submitMessage(list);
            client.submitMessage(cdma);
            out.await("client request: (submitmulti: ", "(addr: 1 1 33600000011)", "(addr: 0 1 0600000012)", "(sm: msg: to many)");
            out.await("client request: (data: ", "(addr: 0 1 0600000013)", "(tlv: 523)");
            out.await("SMPPClient:SMS_SEND:FROM=:TO=+33600000011,0600000012,:");
            out.await("SMPPClient:SMS_SEND:FROM=:TO=0600000013:");
        }
        // The last recorded PDU is expected to be the submit_multi, not the data_sm sent after it.
        assertEquals("SVC", ((SubmitMultiSM) sent.get(sent.size() - 1)).getServiceType());
    }

    @Test
    public void c2_withMessagePayloadTheWholeTextGoesInOnePdu() throws Exception {
        // A standalone SMPPClient bound to the rig's SMSC with message payload on, so it does not
        // touch the configured links.
        Config props = new Config();
        props.setProperty("smsclient.SMSChost", "localhost");
        props.setProperty("smsclient.SMSCport", "" + rig.smscPort);
        props.setProperty("smsclient.smscSystemId", "smppclient");
        props.setProperty("smsclient.smscPassword", "password");
        props.setProperty("smsclient.transceiverConnection", "true");
        props.setProperty("smsclient.protocolVersion", "3.4");
        props.setProperty("smsclient.useMessagePayload", "true");
        SMPPClient payload = new SMPPClient();
        payload.setProperties(props);
        payload.setGlobalConfig(SmsClientImpl.getClientsConfig());
        payload.start();
        try (Rig.Out out = new Rig.Out()) {
            SubmitMessage m = text("0600000014", "z".repeat(300));
            m.setMaxPartsToSend(-1);
            // Called directly on that link: all 300 characters go in one submit with tlv 1060;
            // after 300 ms the destination must appear only once, which proves no second part was
            // sent.
            assertTrue(payload.handleMessage(m));
            out.await("client request: (submit: ", "(addr: 0 1 0600000014)", "(tlv: 1060)");
            Thread.sleep(300);
            assertEquals(out.text(), 1, Rig.count(out.text(), "(addr: 0 1 0600000014)"));
        } finally {
            // Stopped in finally so the extra link does not outlive the test.
            payload.stop();
        }
    }

    @Test
    public void c6_premiumPartsAreHandedOutMaxSmsBeforeNextAtATime() throws Exception {
        // The destination changes between runs, and the last assertion looks up the premium state
        // under this same destination.
        SubmitMessage m = text("06" + (System.nanoTime() % 100000000), "first<br>second<br>third");
        m.setMaxPartsToSend(5);
        m.setAttribute("NxPremium.isPremiumSms", Boolean.TRUE);
        m.setAttribute("NxPremium.firstPremiumResponse", Boolean.TRUE);
        m.setAttribute("NxPremium.brandName", "brand");
        m.setAttribute("NxPremium.filterName", "filter");
        // With one message allowed before the next, each submit sends one of the three parts made
        // from the br splits; the first call carries firstPremiumResponse, and the two calls after
        // it, with that attribute removed, hand out the second and third parts.
        m.setAttribute("NxPremium.maxSmsBeforeNext", 1);
        m.setAttribute("originalContent", "menu");
        try (Rig.Out out = new Rig.Out()) {
            client.submitMessage(m);
            out.await("client request: (submit: ", "(sm: msg: (1/3) first)");
            m.removeAttribute("NxPremium.firstPremiumResponse");
            client.submitMessage(m);
            out.await("client request: (submit: ", "(sm: msg: (2/3) second)");
            client.submitMessage(m);
            out.await("client request: (submit: ", "(sm: msg: (3/3) third)");
        }
        // Once the third part is out, nothing is left to hand out for this destination, brand and
        // filter.
        assertNull(new PremiumMsgHandler().getMessage(m.getDestinationAddress(), "brand", "filter", m));
    }

    /** The short message of a sent submit_sm, in hex. */
    private static String hex(PDU submit) {
        return Coder.bytesToHexString(((SubmitSM) submit).getShortMessageData().getBuffer());
    }

    private static SubmitMessage text(String to, String text) {
        SubmitMessage m = client.newSubmitMessage();
        if (to != null) {
            m.setDestinationAddress(to);
        }
        m.setUserData(text);
        return m;
    }

    private static SmsConnector link(String channel) {
        // The connector of the client that the manager selects for the channel, used for the
        // connector overload and to reach A's session.
        return SmsClientImpl.clientManager.selectClient(channel).connector;
    }
}
