/*
 * Drives the CIMD test tool end to end. Two hex files feed the message data and UDH, and the tool
 * runs in its own thread group with two threads that each send twice. The test polls captured
 * stdout until every message has arrived, then interrupts the receiver threads to end the run.
 * Finally it counts the sending and received lines per receiver and checks that the last line
 * shows main disconnecting.
 */
package com.caltarex.sms.cimd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestToolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void twoThreadsSendBinaryWithUdhTwiceAndBothReceiversLogEveryMessage() throws Exception {
        File bin = tmp.newFile("data.hex");
        // Only the hex line shows up in the message data, as the expected data below shows; the
        // line starting with # does not.
        Files.writeString(bin.toPath(), "# Hello\n48656c6c6f\n");
        File udh = tmp.newFile("udh.hex");
        Files.writeString(udh.toPath(), "050003010201\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        System.setOut(new PrintStream(out, true));
        // Stderr goes to a buffer that is never read, so only stdout is checked.
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
        // The tool loops until a listener reports an error: once both receivers have logged the 4 messages,
        // interrupting its Receiver threads ends them, and main then disconnects.
        ThreadGroup group = new ThreadGroup("tool");
        // The dedicated thread group lets the test find the tool's threads by name later.
        Thread main = new Thread(group, () -> {
            try {
                com.caltarex.sms.cimd.Test.main(new String[] {"-property", "smsc", "-proto", "kannel", "-from", "111",
                        "-to", "222", "-bin", bin.getPath(), "-udh", udh.getPath(), "-nthreads", "2", "-nsnd", "2",
                        "-delay", "100"});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        try {
            main.start();
            // Waits at most 200 rounds of 50 ms, about 10 seconds, for 8 received lines: 2 threads
            // times 2 sends gives 4 messages, each expected at both receivers.
            for (int i = 0; i < 200 && count(out.toString(), " received SMS") < 8; i++)
                Thread.sleep(50);
            // Enumerate fills at most 10 slots and returns how many it filled, so the loop visits
            // only filled entries.
            Thread[] threads = new Thread[10];
            for (int i = group.enumerate(threads) - 1; i >= 0; i--)
                if (threads[i].getName().startsWith("Receiver"))
                    threads[i].interrupt();
            main.join(10000);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        String nl = System.lineSeparator();
        String sms = " SMS [from=111, to=222, isBinary=true," + nl + "udh=05 00 03 01 02 01," + nl + "data=48 65 6C 6C 6F]";
        String log = out.toString();
        assertFalse(main.isAlive());
        assertEquals(log, 4, count(log, "Receiver0 sending" + sms) + count(log, "Receiver1 sending" + sms));
        assertEquals(log, 4, count(log, "Receiver0 received" + sms));
        assertEquals(log, 4, count(log, "Receiver1 received" + sms));
        assertTrue(log, log.endsWith("Main disconnecting ..." + nl));
    }

    /**
     * Counts occurrences of part in s, overlapping ones included, since each search restarts one
     * character after the last hit; for example, aa is found twice in aaa.
     */
    private static int count(String s, String part) {
        int n = 0;
        for (int i = s.indexOf(part); i != -1; i = s.indexOf(part, i + 1))
            n++;
        return n;
    }
}
