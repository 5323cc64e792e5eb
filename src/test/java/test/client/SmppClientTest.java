package test.client;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.caltarex.sms.Rig;

/** G2: SmppClient's submit, query, replace and cancel against the SMSC, and its help. */
public class SmppClientTest {
    @Test
    public void submitThenQueryReplaceAndCancelThatMessage() throws Exception {
        Rig rig = new Rig("");
        try (Rig.Out out = new Rig.Out()) {
            SmppClient.main(new String[] { "submit", "-destaddr", "0698765432", "hello world" });
            Matcher m = Pattern.compile("NUMBER OF PARTS SENT: 1\nPART 1: MSG_ID: (\\S+)\n").matcher(out.text());
            assertTrue(out.text(), m.find());
            String id = m.group(1);
            out.await("client request: (submit: ", "(addr: 0 1 0698765432)  (sm: msg: hello world)");
            SmppClient.main(new String[] { "query", "-msgid", id });
            assertTrue(out.text(), out.text().contains("SMSC QUERY RESPONSE:\nstatus: 0\nmessage id: " + id
                    + "\nfinal date: \nmessage state: 1\nerror code: 0\n"));
            SmppClient.main(new String[] { "replace", "-msgid", id, "new text" });
            assertTrue(out.text(), out.text().contains("REPLACE OPERATION SUCCEEDED\n"));
            out.await("client request: (replace: ", " " + id + " ", "(sm: msg: new text)");
            SmppClient.main(new String[] { "cancel", "-msgid", id });
            assertTrue(out.text(), out.text().contains("CANCEL OPERATION SUCCEEDED\n"));
            out.await("client request: (cancel: ", " " + id + " ");
        } finally {
            rig.stop();
        }
    }

    @Test
    public void helpOfACommand() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            SmppClient.main(new String[] { "help", "cancel" });
        } finally {
            System.setErr(old);
        }
        assertTrue(err.toString(), err.toString().startsWith("\nFor the cancel command, possible values for <COMMAND_ARGS> are:\n"));
    }
}
