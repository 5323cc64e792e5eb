/*
 * Runs one SmsClientImpl, built by SmsClientFactory, against two SmscSim and two SmsStack
 * instances on free ports, using a temporary mgmt.conf derived from the shipped one. bootstrap
 * writes that file and points the mgmt.conf system property at it before creating the client, and
 * captures the startup log. The name-ordered tests then check the binds and alarms, the rebind
 * after the SMSC restarts, a changed row being picked up, the move to stack2 when stack1 stops,
 * the stop once no stack is left, the refused licensed constructor and the 50-socket limit. Later
 * tests see the state earlier ones leave, so renaming or reordering them changes what they check.
 */
package com.caltarex.sms.toolkit;

import static com.caltarex.sms.Rig.await;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.smpp.pdu.SubmitSM;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.bos.AlarmConstants;
import com.caltarex.proxylet.sms.SmsClientFactory;
import com.caltarex.proxylet.sms.SmsException;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.sms.Rig;
import com.caltarex.sms.Stdout;
import com.caltarex.sms.businessobjects.connectors.SmsConnector;
import com.caltarex.sms.businessobjects.processes.SMPPClient;
import com.caltarex.sms.config.SmscConfig;
import com.caltarex.sms.exceptions.NoFreeMuxSocketException;
import com.logica.smpp.Session;

import alcatel.tess.hometop.gateways.utils.Config;
import smsc.SmscSim;
import smsstack.SmsStack;

/**
 * The client library over the SMS stack stand-in and OpenSMPP's SMSC simulator (jobs B1, C1, B7).
 * SmsClientImpl can be set up once per JVM, so the jobs run in order on one client: the shipped
 * mgmt.conf with its ports moved, plus a transmitter row (tx1) and a receiver row (rx1) next to the
 * shipped transceiver row (smsc1), and a second stack instance.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsClientImplTest {
    /** smsc1, smsc2, then the smpp, client mux and agent mux ports of stack1 and of stack2 */
    private static int[] ports;
    private static SmscSim smsc1;
    private static SmscSim smsc2;
    private static SmsStack stack1;
    private static SmsStack stack2;
    private static String shipped;
    private static File conf;
    /**
     * Output printed while the factory built the client; b1 and c1 read their bind lines from it.
     */
    private static String bootLog;
    /**
     * Alarms stored after this instant count as raised during the boot.
     */
    private static Instant bootTime;
    /**
     * Used by alarmSince to read the alarm table, 40.
     */
    private static FastCache alarms;

    @BeforeClass
    public static void bootstrap() throws Exception {
        // Eight ports, assigned in the order the ports field describes.
        ports = Rig.freePorts(8);
        alarms = new FastCache();
        smsc1 = new SmscSim(ports[0], Rig.USERS);
        smsc2 = new SmscSim(ports[1], Rig.USERS);
        // Both stacks take ports[0], smsc1's port, as their SMSC.
        stack1 = new SmsStack(ports[2], ports[3], ports[4], "localhost", ports[0]);
        stack2 = new SmsStack(ports[5], ports[6], ports[7], "localhost", ports[0]);
        // The shipped mgmt.conf from the classpath is the template that writeConf edits.
        shipped = new String(SmsClientImplTest.class.getClassLoader().getResourceAsStream("mgmt.conf").readAllBytes(), UTF_8);
        conf = File.createTempFile("mgmt", ".conf");
        conf.deleteOnExit();
        // The first version has stack1 present and tx1 on smsc1's port.
        writeConf(true, ports[0]);
        // The property must be set before newSmsClient so the client reads the temporary file.
        System.setProperty("mgmt.conf", conf.getPath());
        bootTime = Instant.now();
        // The boot log is captured here, once, and checked later by b1 and c1.
        bootLog = Stdout.of(() -> SmsClientFactory.newSmsClient());
    }

    @AfterClass
    public static void stopAll() throws Exception {
        // Each available client is stopped, iterating over a copy of the collection.
        for (Object c : new ArrayList(SmsClientImpl.clientManager.getAvailableClients())) {
            ((SmsConnector) c).stop();
        }
        // The mux connection is closed before the stacks and SMSCs it connects to are stopped.
        MuxConnectionManager.disconnect();
        stack1.stop();
        stack2.stop();
        smsc1.stop();
        smsc2.stop();
        System.clearProperty("mgmt.conf");
    }

    @Test
    public void b1_factoryClientBindsTheShippedRowThroughTheStack() throws Exception {
        // The client's mux thread uses ports[3], stack1's client mux port.
        assertTrue(bootLog, bootLog.contains("Starting sms mux connection client thread on host: localhost port: " + ports[3]));
        // the stack binds with what the configure frames said
        assertTrue(bootLog, bootLog.contains("bind transceiver smppclient to SMSC localhost:" + ports[0] + ", status 0"));
        assertTrue(bootLog, bootLog.contains("Successfully connected to SMSC as transceiver on host: localhost port: " + ports[0]));
        // The bind may complete after the boot log was taken, so this waits until the SMSC lists
        // it.
        await("the SMSC sees the bind", () -> smsc1.boundSystemIds().contains("smppclient"));
        await("the client-side proxylets are deployed", () -> SmsClientImpl.getProxyletContainer() != null);
    }

    @Test
    public void c1_transmitterReceiverAndTransceiverBindWithAlarms() throws Exception {
        assertTrue(bootLog, bootLog.contains("bind transmitter txclient to SMSC localhost:" + ports[0] + ", status 0"));
        assertTrue(bootLog, bootLog.contains("bind receiver rxclient to SMSC localhost:" + ports[0] + ", status 0"));
        await("the SMSC sees the three binds", () -> smsc1.boundSystemIds().containsAll(Arrays.asList("smppclient", "txclient", "rxclient")));
        await("success alarms stored", () -> alarmSince(AlarmConstants.ALARM_TRANSCEIVER_BIND_SUC, bootTime)
                && alarmSince(AlarmConstants.ALARM_RECEIVER_BIND_SUC, bootTime));
        // connector looks up the Tx client by channel; its send session must be bound.
        assertTrue(connector("Tx").getSendSmsSession().isBound());
    }

    @Test
    public void c2_checkerRebindsAfterTheStackClosesTheLinks() throws Exception {
        Instant down = Instant.now();
        String log = Stdout.of(() -> {
            smsc1.stop(); // the stack loses its SMSC links and closes the client's channels
            // Each of the three link types must raise a failure alarm after the stop.
            await("bind failure alarms", () -> alarmSince(AlarmConstants.ALARM_TRANSCEIVER_BIND_FAIL, down)
                    && alarmSince(AlarmConstants.ALARM_RECEIVER_BIND_FAIL, down)
                    && alarmSince(AlarmConstants.ALARM_TRANSMITTER_BIND_FAIL, down));
            Instant up = Instant.now();
            // A new SmscSim on the same port brings the SMSC back, and the checker must bind all
            // three system ids again.
            smsc1 = new SmscSim(ports[0], Rig.USERS);
            await("rebound", () -> smsc1.boundSystemIds().containsAll(Arrays.asList("smppclient", "txclient", "rxclient")));
            await("success alarms", () -> alarmSince(AlarmConstants.ALARM_TRANSCEIVER_BIND_SUC, up)
                    && alarmSince(AlarmConstants.ALARM_RECEIVER_BIND_SUC, up));
        });
        assertTrue(log, log.contains("Transceiver connection is down for smpp client"));
        assertTrue(log, log.contains("Transmitter connection is down for smpp client"));
        assertTrue(log, log.contains("Receiver connection is down for smpp client"));
    }

    @Test
    public void c3_aPduSentOnAMuxConnectionNotBoundFails() throws Exception {
        // A MuxConnection built from a default SmscConfig has no SMSC bind, so send must throw an
        // IOException saying there is no connection.
        MuxConnection c = new MuxConnection(new SmscConfig(), 0);
        try {
            c.open();
            c.send(new SubmitSM().getData());
            fail("sent");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No connection to SMSC"));
        } finally {
            // close runs whether or not send threw.
            c.close();
        }
    }

    @Test
    public void d1_changedRowRestartsThatClientOnItsNewSettings() throws Exception {
        String log = Stdout.of(() -> {
            // Moves tx1 to smsc2's port; the running client must notice the changed file and
            // rebind tx1 there.
            writeConf(true, ports[1]);
            await("tx1 bound to the SMSC of its new port", () -> smsc2.boundSystemIds().contains("txclient") && bound(connector("Tx")));
        });
        assertTrue(log, log.contains("Successfully connected to SMSC as transmitter on host: localhost port: " + ports[1]));
    }

    @Test
    public void d2_stackDownMovesTheClientsToTheNextStack() throws Exception {
        String log = Stdout.of(() -> {
            // stack1 is stopped before the file drops it, so the client finds its stack down and
            // must move to stack2, whose client mux port is ports[6].
            stack1.stop();
            writeConf(false, ports[1]);
            await("the clients bound again through stack2", () -> MuxConnectionManager.getProxyPort() == ports[6]
                    && bound(connector("Caltarex")) && bound(connector("Tx")));
        });
        assertTrue(log, log.contains("[SmsClientImpl] The current sms stack is down."));
        assertTrue(log, log.contains("MuxConnectionManager is connectted to stack2"));
    }

    @Test
    public void d3_withTheLastStackGoneTheClientsStopAndSubmitsGiveAnSmsException() throws Exception {
        try (Rig.Out out = new Rig.Out()) {
            // Removing the stack2 line leaves no stack in the file; replaceAll only reaches the
            // end of that line, because . does not match line breaks.
            Files.write(conf.toPath(), Files.readString(conf.toPath()).replaceAll("stack2=.*", "").getBytes(UTF_8));
            out.await("stopClients, done.");
            // The extra second gives any late handling of the removed stack time to show up in the
            // output before it is checked.
            Thread.sleep(1000);
            assertFalse(out.text(), out.text().contains("addressingInformationReceived(stack2) failed"));
        }
        SmsClientImpl client = (SmsClientImpl) SmsClientFactory.newSmsClient();
        for (String channel : new String[] { null, "Nowhere" }) { // the default channel has no link bound and no _BAK
            SubmitMessage m = client.newSubmitMessage();
            m.setDestinationAddress("+33600000000");
            m.setUserData("no stack");
            m.setChannel(channel);
            try {
                // With no stack, submitMessage must throw SmsException both for the default
                // channel and for an unknown channel.
                client.submitMessage(m);
                fail("sent on " + channel);
            } catch (SmsException e) {
            }
        }
    }

    @Test
    public void e1_licensedConstructorIsRefused() {
        try {
            // This constructor must throw with a message containing "No valid licence".
            new SmsClientImpl("someComponent");
            fail("licensed client created");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No valid licence"));
        }
    }

    @Test
    public void e2_pastFiftyMuxSocketsTheNextGivesNoFreeMuxSocketException() throws Exception {
        ArrayList<MuxSocket> taken = new ArrayList<>();
        try {
            // i runs from 0 to 50, so 51 sockets are requested, and the 51st must throw
            // NoFreeMuxSocketException.
            for (int i = 0; i <= 50; i++) {
                taken.add(MuxConnectionManager.getFreeSocket(null));
            }
            fail("more than 50 mux sockets");
        } catch (NoFreeMuxSocketException e) {
        } finally {
            // Every socket taken is freed by its channel id, so the manager is not left short of
            // sockets.
            for (MuxSocket s : taken) {
                MuxConnectionManager.freeSockId(s.getChannelId());
            }
        }
    }

    /** The shipped mgmt.conf on this test's ports, with rows tx1 (transmitter, to txPort) and rx1 (receiver). */
    private static void writeConf(boolean withStack1, int txPort) throws Exception {
        // stack1's line is left out when withStack1 is false; stack2's line is always there, and
        // each line lists the three ports of its stack.
        String stacks = (withStack1 ? "stack1=localhost " + ports[2] + " " + ports[3] + " " + ports[4] + "\n" : "")
                + "stack2=localhost " + ports[5] + " " + ports[6] + " " + ports[7];
        // tx1 (channel Tx, system id txclient) goes to txPort, and rx1 (channel Rx, system id
        // rxclient) goes to smsc1's port.
        String rows = "smsclients.conf.smpp.2=tx1;true;Tx;localhost;" + txPort + ";false;true;false;5;1;;txclient;;password;0;0;;1;1;\n"
                + "smsclients.conf.smpp.3=rx1;true;Rx;localhost;" + ports[0] + ";false;false;true;5;1;;rxclient;;password;0;0;;1;1;\n";
        // Each replace matches exact shipped text: the stack1 line, reconnect_period=10, the smsc1
        // row with port 2775, and the Netsize comment that the new rows go in front of.
        String c = shipped.replace("stack1=localhost 9600 9601 9602", stacks)
                .replace("reconnect_period=10", "reconnect_period=1")
                .replace("smsc1;true;Caltarex;localhost;2775;", "smsc1;true;Caltarex;localhost;" + ports[0] + ";")
                .replace("# Netsize clients", rows + "# Netsize clients");
        // replace leaves the text unchanged when it finds no match, so this check fails at once
        // instead of letting the client boot on the wrong settings.
        assertTrue(c, c.contains(stacks) && c.contains("reconnect_period=1\n") && c.contains(";" + ports[0] + ";true;") && c.contains(rows));
        Files.write(conf.toPath(), c.getBytes(UTF_8));
    }

    private static SMPPClient connector(String channel) {
        return (SMPPClient) SmsClientImpl.clientManager.selectClient(channel).connector;
    }

    private static boolean bound(SMPPClient c) {
        // A missing connector or session counts as not bound.
        Session s = c == null ? null : c.getSendSmsSession();
        return s != null && s.isBound();
    }

    /** Whether the Alarm stand-in stored an alarm of this code (FastCache table 40) since t. */
    private static boolean alarmSince(int code, Instant t) throws Exception {
        // The key joins the application host, name and instance from the client config with the
        // alarm code, separated by '/'.
        Config c = SmsClientImpl.getClientsConfig();
        String key = c.getProperty("pxlet.0.application.host") + "/" + c.getProperty("pxlet.0.application.name") + "/"
                + c.getProperty("pxlet.0.application.instance") + "/" + code;
        byte[] v = alarms.get(40, key.getBytes(UTF_8));
        // The text before the first ';', minus its first five characters, is parsed as an Instant;
        // the alarm counts only if it is strictly after t.
        return v != null && Instant.parse(new String(v, UTF_8).split(";")[0].substring(5)).isAfter(t);
    }
}
