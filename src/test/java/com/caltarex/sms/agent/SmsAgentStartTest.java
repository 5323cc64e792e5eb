/*
 * Runs the agent's main in a JVM of its own, once in manual mode, once in managed mode and once
 * with no filtering. A shared SMSC simulator and stack are started once on four free ports. Each
 * test writes temporary settings files made from the shipped resources by string replacement,
 * waits for startup lines in the child's output, then sends a registered submit through an ESME
 * and checks which kinds of traffic the agent logged. Every child process is kept in started so
 * that it is destroyed after the class even when a test fails early.
 */
package com.caltarex.sms.agent;

import static com.caltarex.sms.Rig.freePorts;
import static com.caltarex.sms.agent.AgentRig.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.SubmitSM;

import com.caltarex.sms.Rig;

import smsc.SmscSim;
import smsstack.SmsStack;

/**
 * The agent program (A1) started by its main in a JVM of its own, in each filter mode, on the
 * shipped settings (smsagent.conf, mgmt.conf) moved to free ports, with OpenSMPP's SMSC simulator:
 * the traffic the agent does not filter flows through the stack directly.
 */
public class SmsAgentStartTest {
    private static SmscSim sim;
    private static String shippedAgent;
    private static String shippedMgmt;
    /**
     * Holds every child process so stopAll can destroy those a failed test left running.
     */
    private static final List<Process> started = new ArrayList<>();

    @BeforeClass
    public static void startStackAndSmsc() throws Exception {
        // ports and stack come through the AgentRig static import, so Esme and the other helpers
        // use these values: ports[0] is the SMSC, and ports[1] to ports[3] are the stack's three
        // ports.
        ports = freePorts(4);
        sim = new SmscSim(ports[0], "smppclient:password", "esme:pw");
        // The stack connects to the simulator at localhost:ports[0].
        stack = new SmsStack(ports[1], ports[2], ports[3], "localhost", ports[0]);
        shippedAgent = resource("smsagent.conf");
        shippedMgmt = resource("mgmt.conf");
    }

    @AfterClass
    public static void stopAll() throws Exception {
        started.forEach(Process::destroy);
        stack.stop();
        sim.stop();
    }

    @Test
    public void manualModePreFilteringOnly() throws Exception {
        // The replacements match the shipped default lines literally; a line written any other way
        // is left unchanged.
        String conf = shippedAgent.replace("stack.smsPort=9600", "stack.smsPort=" + ports[1])
                .replace("stack.muxPort=9602", "stack.muxPort=" + ports[3])
                .replace("agent.post.filtering=true", "agent.post.filtering=false") + "tracer.msg.level=DEBUG\n";
        // "-f" selects manual mode with the given settings file; the mgmt file only carries the
        // client library's settings.
        Agent a = new Agent(mgmt("agent.pre.filtering=true"), "-f", file(conf).getPath());
        // The responses criterion is awaited as the sign that startup finished.
        a.await("Criterion for sending responses: set_resp_filtering:[false]");
        assertTrue(a.out(), a.out().contains("Only ESME-Filtering activated"));
        assertTrue(a.out(), a.out().contains("Waiting for sms stack addressing information"));
        assertTrue(a.out(), a.out().contains("Criterion for sending requests: set_req_filtering:[true]"));
        // Pre-filtering must log the ESME's submit and must not log the SMSC's deliver.
        traffic(a, "ESME data is a submit message", "SMSC data is a deliver");
    }

    @Test
    public void managedModePostFilteringOnly() throws Exception {
        // Managed mode: no -f, the agent's name and connection arguments instead.
        Agent a = new Agent(mgmt("agent.pre.filtering=false\ntracer.msg.level=DEBUG"), "SmsAgent", "mySmsAgent", "1",
                "localhost", "1", "localhost", "5432");
        a.await("Criterion for sending responses: set_resp_filtering:[true]");
        assertTrue(a.out(), a.out().contains("Only SMSC-Filtering activated"));
        assertTrue(a.out(), a.out().contains("[SmsAgent] Connect to the new sms stack. SmsStackAddressInfo { instance = stack1"));
        assertTrue(a.out(), a.out().contains("Criterion for sending requests: set_req_filtering:[false]"));
        // Post-filtering sees the SMSC's report but not the ESME's submit.
        traffic(a, "SMSC data is a deliver report", "ESME data is a submit message");
    }

    @Test
    public void withoutFilteringItSaysSoAndExits() throws Exception {
        // Turns off every key ending in filtering=true, so no proxylet gets deployed.
        String conf = shippedAgent.replace("filtering=true", "filtering=false");
        Agent a = new Agent(mgmt("agent.pre.filtering=true"), "-f", file(conf).getPath());
        // The child must end by itself within 20 s, with exit status 0.
        assertTrue(a.process.waitFor(20, TimeUnit.SECONDS));
        assertEquals(a.out(), 0, a.process.exitValue());
        assertTrue(a.out(), a.out().contains("No Proxylet deployed - Exiting now..."));
        assertTrue(a.out(), a.out().contains("Shutting down ..."));
    }

    /**
     * An ESME's submit with a receipt asked for: its response and the SMSC's receipt reach the
     * ESME, the receipt's response the SMSC; the agent saw what it filters, and not the rest.
     */
    private static void traffic(Agent a, String filtered, String notFiltered) throws Exception {
        Esme e = new Esme("esme");
        SubmitSM s = submit("111", "hello");
        s.setRegisteredDelivery((byte) 1);
        e.send(s);
        // 0x80000004 is submit_sm_resp, and 5 is the deliver_sm carrying the receipt.
        assertEquals(0, next(e.received, 0x80000004).getCommandStatus());
        DeliverSM receipt = next(e.received, 5);
        assertTrue(receipt.getShortMessage(), receipt.getShortMessage().contains("stat:DELIVRD"));
        // Answering the receipt sends the deliver_sm_resp on to the SMSC.
        e.session.respond(receipt.getResponse());
        e.session.unbind();
        // The filtered line is awaited before the process is killed; the absent line is checked
        // only after destroy and a wait of up to 10 s.
        a.await(filtered);
        a.process.destroy();
        a.process.waitFor(10, TimeUnit.SECONDS);
        assertFalse(a.out(), a.out().contains(notFiltered));
    }

    /** The shipped mgmt.conf on this test's ports, with the agent's filtering line replaced. */
    private static File mgmt(String filtering) throws Exception {
        // Points the stack1 address line at this test's stack ports and the SMSC entry at the
        // simulator's port, then puts the given filtering text where the shipped pre-filtering
        // line was.
        return file(shippedMgmt.replace("stack1=localhost 9600 9601 9602", "stack1=localhost " + ports[1] + " " + ports[2] + " " + ports[3])
                .replace("localhost;2775;", "localhost;" + ports[0] + ";").replace("agent.pre.filtering=true", filtering));
    }

    private static File file(String content) throws Exception {
        // Each call makes a new temporary file, removed when the test JVM exits.
        File f = File.createTempFile("agent", ".conf");
        f.deleteOnExit();
        Files.write(f.toPath(), content.getBytes(UTF_8));
        return f;
    }

    private static String resource(String name) throws Exception {
        try (InputStream in = SmsAgentStartTest.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /** java com.caltarex.sms.agent.SmsAgent ARGS, with -Dmgmt.conf for its client library. */
    private static class Agent {
        final Process process;
        /**
         * A StringBuffer, since the reader thread appends while the test thread reads.
         */
        private final StringBuffer out = new StringBuffer();

        Agent(File mgmt, String... args) throws Exception {
            // The child gets the Surefire test class path when that property is set, else this
            // JVM's class path, so it loads the same classes.
            List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                    System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                    "-Dmgmt.conf=" + mgmt.getPath(), SmsAgent.class.getName()));
            cmd.addAll(Arrays.asList(args));
            // Standard error is merged into the output the reader collects.
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            started.add(process);
            // Drains the child's output so it never blocks on a full pipe; the thread is a daemon,
            // so it cannot keep the test JVM alive.
            Thread t = new Thread(() -> {
                byte[] b = new byte[8192];
                try (InputStream in = process.getInputStream()) {
                    for (int n; (n = in.read(b)) > 0;) {
                        out.append(new String(b, 0, n, UTF_8));
                    }
                } catch (Exception e) {
                }
            });
            t.setDaemon(true);
            t.start();
        }

        String out() {
            return out.toString();
        }

        void await(String text) throws Exception {
            try {
                // On a timeout the assertion is thrown again with the whole output attached.
                Rig.await(text, () -> out.indexOf(text) >= 0);
            } catch (AssertionError e) {
                throw new AssertionError(e.getMessage() + " in\n" + out);
            }
        }
    }
}
