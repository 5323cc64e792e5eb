/*
 * Tests the SmppClient command line end to end: boot starts, once for the class, an SMPP simulator
 * on a free port and a Rig whose second SMPP channel, Other, binds to it. Each test runs
 * SmppClient.main in this JVM and checks the captured output and logs. The simulator's processor
 * adds each SubmitSM it gets to the shared list got, which the option test reads afterwards.
 */
package test.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.smpp.pdu.Request;
import org.smpp.pdu.SubmitSM;
import org.smpp.smscsim.SMSCListenerImpl;
import org.smpp.smscsim.ShortMessageStore;
import org.smpp.smscsim.SimulatorPDUProcessor;
import org.smpp.smscsim.util.Record;
import org.smpp.smscsim.util.Table;

import com.caltarex.sms.Rig;

/**
 * G2: SmppClient's submit, query, replace and cancel against the SMSC, and its help; channel Other
 * (as smppclient) is an SMSC that keeps the submits it gets.
 */
public class SmppClientTest {
    private static Rig rig;
    private static SMSCListenerImpl other;
    private static final List<SubmitSM> got = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void boot() throws Exception {
        int port = Rig.freePorts(1)[0];
        other = new SMSCListenerImpl(port, true);
        other.setAcceptTimeout(500);
        // The one user the simulator accepts; its name and password are the ones the channel line
        // at 55 binds with.
        Table users = new Table();
        Record user = new Record();
        user.set("name", "smppclient");
        user.set("password", "password");
        users.add(user);
        // Each session gets its own processor. This one keeps every SubmitSM and then hands it to
        // super, which still answers it, so the client gets its response.
        other.setPDUProcessorFactory(session -> new SimulatorPDUProcessor(session, new ShortMessageStore(), users) {
            public void clientRequest(Request r) {
                if (r instanceof SubmitSM) {
                    // Session threads add here while the test thread reads; CopyOnWriteArrayList
                    // makes that safe without locking.
                    got.add((SubmitSM) r);
                }
                super.clientRequest(r);
            }
        });
        other.start();
        // Declares channel Other on localhost and the simulator's port, binding as smppclient with
        // password.
        rig = new Rig("smsclients.conf.smpp.2=o1;true;Other;localhost;" + port + ";true;false;false;5;1;;smppclient;;password;0;0;;1;1;\n");
    }

    @AfterClass
    public static void stopAll() throws Exception {
        rig.stop();
        other.stop();
    }

    @Test
    public void submitThenQueryReplaceAndCancelThatMessage() throws Exception {
        try (Rig.Out out = new Rig.Out()) {
            SmppClient.main(new String[] { "submit", "-destaddr", "0698765432", "hello world" });
            // The message id is taken from the client's reply, since query, replace and cancel
            // below all need it.
            Matcher m = Pattern.compile("NUMBER OF PARTS SENT: 1\nPART 1: MSG_ID: (\\S+)\n").matcher(out.text());
            assertTrue(out.text(), m.find());
            String id = m.group(1);
            out.await("client request: (submit: ", "(addr: 0 1 0698765432)  (sm: msg: hello world)");
            SmppClient.main(new String[] { "query", "-msgid", id });
            // SMPP message state 1 (ENROUTE) with an empty final date: the message is still
            // pending when queried right after the submit.
            assertTrue(out.text(), out.text().contains("SMSC QUERY RESPONSE:\nstatus: 0\nmessage id: " + id
                    + "\nfinal date: \nmessage state: 1\nerror code: 0\n"));
            SmppClient.main(new String[] { "replace", "-msgid", id, "new text" });
            assertTrue(out.text(), out.text().contains("REPLACE OPERATION SUCCEEDED\n"));
            // The spaces around the id keep it from matching inside a longer id.
            out.await("client request: (replace: ", " " + id + " ", "(sm: msg: new text)");
            SmppClient.main(new String[] { "cancel", "-msgid", id });
            assertTrue(out.text(), out.text().contains("CANCEL OPERATION SUCCEEDED\n"));
            out.await("client request: (cancel: ", " " + id + " ");
        }
    }

    @Test
    public void submitOptionsReachTheSmscOfTheChannel() throws Exception {
        try (Rig.Out out = new Rig.Out()) {
            // With -udhi the text is given as hex bytes.
            SmppClient.main(new String[] { "submit", "-destaddr", "0698765432", "-channel", "Other", "-udhi", "-dcs", "4",
                    "-pid", "65", "-rd", "-p", "9", "-bn", "0611", "-pc", "PC1", "-ar", "REF1", "-an", "APP1", "050003010201414243" });
            assertTrue(out.text(), out.text().contains("NUMBER OF PARTS SENT: 1\nPART 1: MSG_ID: "));
            // The billing number, application, reference and price code come from -bn, -an, -ar
            // and -pc.
            assertTrue(out.text(), Rig.line(out.text(), ":SMS_SEND:", ":TO=0698765432:BILLINGNB=0611:APPLI=APP1:REF1:PRICECODE=PC1:"));
        }
        // Exactly one submit must reach Other, so the other test's submit, which names no channel,
        // must not arrive here.
        assertEquals(1, got.size());
        SubmitSM s = got.get(0);
        // 0x40 is the UDHI bit of esm_class, set by -udhi.
        assertEquals(0x40, s.getEsmClass() & 0x40);
        assertEquals(4, s.getDataCoding());
        assertEquals(65, s.getProtocolId());
        // -rd becomes replace_if_present 1, and -p 9 becomes priority 9.
        assertEquals(1, s.getReplaceIfPresentFlag());
        assertEquals(9, s.getPriorityFlag());
    }

    @Test
    public void helpOfACommand() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        // Help text goes to System.err, so it is captured here. The finally block puts the old
        // stream back even when main throws.
        System.setErr(new PrintStream(err, true));
        try {
            SmppClient.main(new String[] { "help", "cancel" });
        } finally {
            System.setErr(old);
        }
        assertTrue(err.toString(), err.toString().startsWith("\nFor the cancel command, possible values for <COMMAND_ARGS> are:\n"));
    }
}
