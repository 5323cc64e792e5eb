package com.caltarex.sms;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import smsc.SmscSim;
import smsstack.SmsStack;

/**
 * An SMSC (OpenSMPP's simulator) and the SMS stack stand-in in this JVM on free ports, with the
 * shipped mgmt.conf moved onto them and named by -Dmgmt.conf; bounded waits; programs run in their
 * own JVM.
 */
public final class Rig {
    public static final String[] USERS = { "smppclient:password", "txclient:password", "rxclient:password", "esme0:password",
            "esme1:password", "esme2:password", "esme3:password", "esme4:password" };
    public final int smscPort;
    /** the stack's plain SMPP port and client mux port */
    public final int smppPort;
    public final int muxPort;
    public final SmscSim smsc;
    public final SmsStack stack;

    /** rows: lines added to the shipped [Sms Clients] module (SMPP rows or keys), "@SMSC" standing for the SMSC's port. */
    public Rig(String rows) throws Exception {
        int[] p = freePorts(4);
        smscPort = p[0];
        smppPort = p[1];
        muxPort = p[2];
        smsc = new SmscSim(smscPort, USERS);
        stack = new SmsStack(smppPort, muxPort, p[3], "localhost", smscPort);
        String shipped = new String(Rig.class.getClassLoader().getResourceAsStream("mgmt.conf").readAllBytes(), UTF_8);
        String c = shipped.replace("stack1=localhost 9600 9601 9602", "stack1=localhost " + smppPort + " " + muxPort + " " + p[3])
                .replace("smsc1;true;Caltarex;localhost;2775;", "smsc1;true;Caltarex;localhost;" + smscPort + ";")
                .replace("# Netsize clients", rows.replace("@SMSC", "" + smscPort) + "# Netsize clients");
        assertTrue(c, c.contains(" " + muxPort + " ") && c.contains(";" + smscPort + ";"));
        File conf = File.createTempFile("mgmt", ".conf");
        conf.deleteOnExit();
        Files.write(conf.toPath(), c.getBytes(UTF_8));
        System.setProperty("mgmt.conf", conf.getPath());
    }

    public void stop() throws Exception {
        stack.stop();
        smsc.stop();
    }

    /** Runs a program's main in its own JVM (this JVM's class path and mgmt.conf) in dir; its stdout and stderr. */
    public static Process start(File dir, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dmgmt.conf=" + System.getProperty("mgmt.conf"), mainClass));
        cmd.addAll(Arrays.asList(args));
        File out = File.createTempFile("program", ".out");
        out.deleteOnExit();
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
        outputs.put(p, out);
        return p;
    }

    private static final Map<Process, File> outputs = new ConcurrentHashMap<>();

    /** What the program printed once it ended (it is killed after 25 s). */
    public static String output(Process p) throws Exception {
        if (!p.waitFor(25, TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor();
        }
        return new String(Files.readAllBytes(outputs.get(p).toPath()), UTF_8);
    }

    /** Captures System.out until closed, then passes it on. */
    public static final class Out implements AutoCloseable {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private final PrintStream old = System.out;

        public Out() {
            System.setOut(new PrintStream(buf, true));
        }

        public String text() {
            return buf.toString();
        }

        /** Waits until a line holds all the parts; the text so far. */
        public String await(String... parts) throws Exception {
            for (long end = System.currentTimeMillis() + 20000; !line(text(), parts); Thread.sleep(100)) {
                if (System.currentTimeMillis() > end) {
                    fail("no line with " + Arrays.asList(parts) + " in:\n" + text());
                }
            }
            return text();
        }

        public void close() {
            System.setOut(old);
            old.print(text());
        }
    }

    public static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** Whether a line of the text holds all the parts. */
    public static boolean line(String text, String... parts) {
        return text.lines().anyMatch(l -> Arrays.stream(parts).allMatch(l::contains));
    }

    public interface Condition {
        boolean ok() throws Exception;
    }

    public static void await(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting: " + what);
            }
            Thread.sleep(100);
        }
    }

    public static int[] freePorts(int n) throws Exception {
        ServerSocket[] s = new ServerSocket[n];
        int[] p = new int[n];
        for (int i = 0; i < n; i++) {
            s[i] = new ServerSocket(0);
            p[i] = s[i].getLocalPort();
        }
        for (ServerSocket x : s) {
            x.close();
        }
        return p;
    }
}
