/*
 * Runs test.client.SmsSender as a separate process against a Rig with no extra channel. It checks
 * the count in the sender's output, its exit status and the submits in the SMSC trace. The failure
 * cases go to the shared check in com.caltarex.sms.client.SmsSenderTest, given this class name.
 */
package test.client;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.caltarex.sms.Rig;

/** G1: test.client.SmsSender -nb N sends its message N times (its own JVM, as from its README command). */
public class SmsSenderTest {
    @Test
    public void sendsTheMessageNbTimes() throws Exception {
        Rig rig = new Rig("");
        try (Rig.Out smsc = new Rig.Out()) {
            Process p = Rig.start(new File("."), "test.client.SmsSender", "-nb", "2", "-wait", "1", "-destaddr", "0600000002", "hi");
            String out = Rig.output(p);
            assertEquals(out, 2, Rig.count(out, "Sending message:\nTo: 0600000002\n"));
            assertEquals(0, p.exitValue());
            // The await only waits until a matching submit trace shows up; the count after it
            // needs both submits to appear in the SMSC output.
            smsc.await("client request: (submit: (pdu: ", " 2) ", "(addr: 0 1 0600000002)  (sm: msg: hi)");
            assertEquals(smsc.text(), 2, Rig.count(smsc.text(), "(addr: 0 1 0600000002)  (sm: msg: hi)"));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the rig running.
            rig.stop();
        }
    }

    @Test
    public void aMissingFileOrAFailedSendEndsWithStatus1() throws Exception {
        com.caltarex.sms.client.SmsSenderTest.missingFileOrFailedSendEndsWithStatus1(new File("."), "test.client.SmsSender");
    }
}
