/*
 * Runs the SMPPSimpleClient example as separate JVM programs against a Rig holding an SMSC
 * simulator and the stack. It then checks both what each program printed and what the SMSC side
 * logged. Each run works from its own temporary copy of the example settings and sms file, with
 * ports and mode rewritten by example.
 */
package alcatel.tess.hometop.sms.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.caltarex.sms.Rig;

/** G3: SMPPSimpleClient run from a copy of examples/ on this test's ports, through the stack's mux and plain SMPP ports. */
public class SMPPSimpleClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fiveTransmittersSendEachSmsFileInMuxAndTcpModes() throws Exception {
        Rig rig = new Rig("");
        // The SMSC simulator prints into this JVM's System.out, so the captured text holds each
        // client request tagged with the sending system id.
        try (Rig.Out smsc = new Rig.Out()) {
            Process mux = Rig.start(example(rig, true), "alcatel.tess.hometop.sms.tests.SMPPSimpleClient");
            Process tcp = Rig.start(example(rig, false), "alcatel.tess.hometop.sms.tests.SMPPSimpleClient");
            // esme4 unbinding twice, once per run, is taken as the end of both runs.
            Rig.await("the last transmitter of both runs unbound", () -> Rig.count(smsc.text(), "[esme4] client request: (unbind: ") == 2);
            for (Process p : new Process[] { mux, tcp }) {
                p.destroy(); // the thread of its mux link keeps it running
                String out = Rig.output(p);
                // Each run must print the bound line once per transmitter, so five times.
                assertEquals(out, 5, Rig.count(out, "Successfully bound to SMSC\n"));
            }
            for (int i = 0; i < 5; i++) {
                assertEquals(smsc.text(), 2, Rig.count(smsc.text(), "[esme" + i + "] client request: (submit: "));
            }
            // 5 transmitters times 2 runs gives 10 submits, each carrying the addresses and text
            // of hello.sms.
            assertEquals(smsc.text(), 10, Rig.count(smsc.text(), "(addr: 0 0 1234)  (addr: 0 0 0600000000)  (sm: msg: hello from SMPPSimpleClient)"));
        } finally {
            rig.stop();
        }
    }

    @Test
    public void aRefusedBindIsNotShownAsBound() throws Exception {
        Rig rig = new Rig("");
        try {
            File dir = example(rig, true);
            File conf = new File(dir, "testSmsClient.properties");
            // With the wrong password the SMSC refuses the bind, so the program must print the
            // failure status and never the bound line.
            Files.writeString(conf.toPath(), Files.readString(conf.toPath()).replace("password=password", "password=wrong"));
            String out = Rig.output(Rig.start(dir, "alcatel.tess.hometop.sms.tests.SMPPSimpleClient"));
            assertFalse(out, out.contains("Successfully bound to SMSC"));
            assertTrue(out, out.contains("Binding to SMSC failed. Result status is: 14"));
        } finally {
            rig.stop();
        }
    }

    /** A copy of examples/ whose settings name this test's stack and SMSC. */
    private File example(Rig rig, boolean useMux) throws Exception {
        File dir = tmp.newFolder();
        // Each replace matches the exact default line of the example file. If a default there
        // changes, the replace does nothing and the program keeps that default.
        String conf = Files.readString(new File("examples/testSmsClient.properties").toPath())
                .replace("muxPort=9601", "muxPort=" + rig.muxPort).replace("regularPort=9600", "regularPort=" + rig.smppPort)
                .replace("smscPort=2775", "smscPort=" + rig.smscPort).replace("useMux=true", "useMux=" + useMux);
        Files.writeString(new File(dir, "testSmsClient.properties").toPath(), conf);
        new File(dir, "sms").mkdir();
        // Rig.start runs the program in this directory, so the sms file sits under its working
        // directory.
        Files.copy(new File("examples/sms/hello.sms").toPath(), new File(dir, "sms/hello.sms").toPath());
        return dir;
    }
}
