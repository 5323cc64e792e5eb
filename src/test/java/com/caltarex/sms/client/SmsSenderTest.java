/*
 * Starts SmsSender as separate processes through Rig and checks their output and exit status. The
 * cases are a submit, a simulated deliver, a message read from a UTF-16 file and an unknown
 * option. Submits are also confirmed from the other side by awaiting the request lines captured in
 * smsc. A static check, parameterised by directory and sender class, covers a missing file and a
 * failed send.
 */
package com.caltarex.sms.client;

import static java.nio.charset.StandardCharsets.UTF_16;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.caltarex.sms.Rig;

/** F1: SmsSender, each run in its own JVM as from its README command, all at once. */
public class SmsSenderTest {
    private static final String SENDER = "com.caltarex.sms.client.SmsSender";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void submitsSimulatesAReceptionReadsAFileAndShowsItsUsage() throws Exception {
        Rig rig = new Rig("");
        File text = tmp.newFile("text.txt");
        // The text is written in UTF-16 with a leading byte order mark, and the submit expected
        // below holds the text without it.
        Files.writeString(text.toPath(), "\ufefftext from a file", UTF_16);
        File dir = tmp.getRoot();
        try (Rig.Out smsc = new Rig.Out()) {
            // All four processes are started before any output is read, so their runs overlap.
            Process submit = Rig.start(dir, SENDER, "-wait", "1", "-srcaddr", "1234", "-destaddr", "+33600000000", "hello");
            Process deliver = Rig.start(dir, SENDER, "-loglevel=debug", "-deliver", "-wait", "1", "-srcaddr", "0611111111",
                    "-destaddr", "1234", "hi");
            Process file = Rig.start(dir, SENDER, "-wait", "1", "-destaddr", "0600000001", "file:UTF-16@" + text);
            Process bad = Rig.start(dir, SENDER, "-wait", "1", "-bogus", "hello");
            String out = Rig.output(submit);
            assertTrue(out, out.contains("Sending message:\nTo: +33600000000\nFrom: 1234\n"));
            assertEquals(0, submit.exitValue());
            // The expected destination is 33600000000, which drops the leading plus sign of the
            // -destaddr value.
            smsc.await("client request: (submit: ", "(addr: 0 1 1234)  (addr: 1 1 33600000000)  (sm: msg: hello)");
            out = Rig.output(deliver);
            assertTrue(out, out.contains("Received message:\nTo: 1234\nFrom: 0611111111\n"));
            assertTrue(out, Rig.line(out, "Running TestProxylet on deliverMessage: To: 1234"));
            out = Rig.output(file);
            assertTrue(out, out.contains("Reading contents from file: " + text + "\nUsing encoding: UTF-16\n"));
            smsc.await("client request: (submit: ", "(addr: 0 1 0600000001)  (sm: msg: text from a file)");
            out = Rig.output(bad);
            assertTrue(out, out.contains("Possible options are:\n       -deliver to simulate the reception of a deliver message"));
            // An unknown option prints the usage and ends with status 1, while the good submit
            // above ends with 0.
            assertEquals(1, bad.exitValue());
        } finally {
            rig.stop();
        }
    }

    @Test
    public void aMissingFileOrAFailedSendEndsWithStatus1() throws Exception {
        missingFileOrFailedSendEndsWithStatus1(tmp.getRoot(), SENDER);
    }

    /** The check of both senders (this one and test.client's), run from dir. */
    public static void missingFileOrFailedSendEndsWithStatus1(File dir, String sender) throws Exception {
        Rig rig = new Rig("");
        try {
            Process missing = Rig.start(dir, sender, "-wait", "1", "-destaddr", "0600000001", "file:" + new File(dir, "none"));
            Process failed = Rig.start(dir, sender, "-wait", "1", "-channel", "None", "-destaddr", "0600000001", "hi");
            String out = Rig.output(missing);
            assertTrue(out, out.contains("java.io.FileNotFoundException"));
            assertEquals(out, 1, missing.exitValue());
            out = Rig.output(failed);
            assertEquals(out, 1, failed.exitValue());
        } finally {
            rig.stop();
        }
    }
}
