package com.caltarex.sms.agent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static com.caltarex.sms.Rig.await;
import static org.junit.Assert.fail;
import static com.caltarex.sms.Rig.freePorts;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.smpp.ServerPDUEvent;
import org.smpp.ServerPDUEventListener;
import org.smpp.Session;
import org.smpp.TCPIPConnection;
import org.smpp.pdu.BindTransciever;
import org.smpp.pdu.PDU;
import org.smpp.pdu.Request;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.SubmitSMResp;

import alcatel.tess.hometop.gateways.mgmt.client.MonitorableServerParams;
import smsstack.SmsStack;

/**
 * What the agent tests run on, on free ports: an SMSC of the test's own, the SMS stack stand-in
 * routing to the agent, an ESME on the stack's plain SMPP port, and the agent started in managed
 * mode as main starts it, its settings in the [SmsAgent] section of a management file.
 */
class AgentRig {
    /** The proxylet description in one line of the management file: SMPPSrcProxylet, then RecordingProxylet. */
    static final String PROXYLETS = "pxlet.contexts=context.ctxName=agent\\nproxylet.1.class=com.caltarex.sms.proxylets.SMPPSrcProxylet"
            + "\\nproxylet.1.smppsrc.sourceAddress=12345\\nproxylet.1.smppsrc.isForced=false"
            + "\\nproxylet.2.class=com.caltarex.sms.agent.RecordingProxylet\n";
    /** smsc, smpp, client mux, agent mux */
    static int[] ports;
    static Smsc smsc;
    static SmsStack stack;
    static SmsAgent agent;
    static File mgmt;
    static long startedAt;
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    /** Starts everything; agentSettings are the lines of the [SmsAgent] section. */
    static void start(String agentSettings) throws Exception {
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (LOG) {
                    LOG.write(b);
                }
            }
        }, true));
        ports = freePorts(4);
        smsc = new Smsc(ports[0]);
        stack = new SmsStack(ports[1], ports[2], ports[3], "localhost", ports[0]);
        mgmt = File.createTempFile("mgmt", ".conf");
        mgmt.deleteOnExit();
        writeSettings(agentSettings);
        System.setProperty("mgmt.conf", mgmt.getPath());
        System.setProperty("nx.agent.instance.type", "Sms Agent");
        System.setProperty("run.deliver.pxlet", "true");
        MonitorableServerParams params = new MonitorableServerParams();
        params.setVersion(131073);
        params.setApplName("SmsAgent");
        params.setApplInstance("mySmsAgent");
        params.setApplId(1);
        params.setApplHost("localhost");
        params.setApplPid(1);
        params.setDbAddr("localhost");
        params.setDbPort(5432);
        params.setAddressNotifNeeded(true, true);
        startedAt = System.currentTimeMillis();
        agent = new SmsAgent(params);
        Thread t = new Thread(() -> {
            try {
                agent.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "agent");
        t.setDaemon(true);
        t.start();
        awaitLog(0, "[SmsStack] agent: set_resp_filtering");
    }

    /** The management file: the stack, a client library without SMSC links, and the agent's section. */
    static void writeSettings(String agentSettings) throws IOException {
        Files.write(mgmt.toPath(), ("[Sms Stacks]\nstack1=localhost " + ports[1] + " " + ports[2] + " " + ports[3]
                + "\n[Sms Clients]\nsmsclients.pxletconf=smsclients.pxletconf\nsmsclients.conf.smpp=\n"
                + "smsclients.conf.netsize=\nsmsclients.conf.modem=\n[SmsAgent]\n" + agentSettings).getBytes(UTF_8));
    }

    static void stop() throws Exception {
        stack.stop();
        smsc.server.close();
    }

    /** The length of the log so far, for awaitLog. */
    static int mark() {
        synchronized (LOG) {
            return LOG.size();
        }
    }

    /** Waits for text in the log after mark; returns the log from mark. */
    static String awaitLog(int mark, String text) throws Exception {
        String[] log = new String[1];
        await(text, () -> (log[0] = since(mark)).contains(text));
        return log[0];
    }

    static String since(int mark) {
        synchronized (LOG) {
            return LOG.toString(UTF_8).substring(mark);
        }
    }

    static SubmitSM submit(String source, String text) throws Exception {
        SubmitSM s = new SubmitSM();
        s.setSourceAddr(source);
        s.setDestAddr("0611111111");
        s.setShortMessage(text);
        return s;
    }

    static PDU read(DataInputStream in) throws Exception {
        int length = in.readInt();
        byte[] b = new byte[length];
        b[0] = (byte) (length >>> 24);
        b[1] = (byte) (length >>> 16);
        b[2] = (byte) (length >>> 8);
        b[3] = (byte) length;
        in.readFully(b, 4, length - 4);
        return PDU.createPDU(new org.smpp.util.ByteBuffer(b));
    }

    /** Takes the next PDU of the queue, which must have this command id. */
    static <T extends PDU> T next(BlockingQueue<PDU> q, int commandId) throws InterruptedException {
        PDU p = q.poll(10, TimeUnit.SECONDS);
        if (p == null) {
            fail("no PDU " + Integer.toHexString(commandId) + " came");
        }
        assertEquals(p.debugString(), commandId, p.getCommandId());
        return (T) p;
    }

    /** An ESME bound as transceiver on the stack's plain SMPP port; what the SMSC sends it is queued. */
    static class Esme implements ServerPDUEventListener {
        final Session session;
        final BlockingQueue<PDU> received = new LinkedBlockingQueue<>();

        Esme(String systemId) throws Exception {
            session = new Session(new TCPIPConnection("localhost", ports[1]));
            BindTransciever b = new BindTransciever();
            b.setSystemId(systemId);
            b.setPassword("pw");
            session.bind(b, this);
        }

        public void handleEvent(ServerPDUEvent e) {
            received.add(e.getPDU());
        }

        void send(Request r) throws Exception {
            session.getTransmitter().send(r);
        }
    }

    /**
     * The SMSC: answers binds, unbinds and enquire_links; answers each submit_sm with message id
     * nextId, else "m" and a counter (no answer while silent); every other PDU, and every submit,
     * is queued in received. send writes to the last link.
     */
    static class Smsc {
        final ServerSocket server;
        final BlockingQueue<PDU> received = new LinkedBlockingQueue<>();
        volatile boolean silent;
        volatile String nextId;
        volatile Socket link;
        private final AtomicInteger ids = new AtomicInteger();

        Smsc(int port) throws IOException {
            server = new ServerSocket(port);
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        Socket s = server.accept();
                        link = s;
                        Thread r = new Thread(() -> serve(s), "smsc link");
                        r.setDaemon(true);
                        r.start();
                    }
                } catch (IOException e) {
                }
            }, "smsc");
            t.setDaemon(true);
            t.start();
        }

        private void serve(Socket s) {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                while (true) {
                    PDU p = read(in);
                    int id = p.getCommandId();
                    if (id == 4 && !silent) {
                        SubmitSMResp r = (SubmitSMResp) ((Request) p).getResponse();
                        String n = nextId;
                        nextId = null;
                        r.setMessageId(n != null ? n : "m" + ids.incrementAndGet());
                        write(s, r);
                    }
                    if (id == 1 || id == 2 || id == 9 || id == 6 || id == 0x15) {
                        write(s, ((Request) p).getResponse());
                    } else {
                        received.add(p);
                    }
                }
            } catch (Exception e) {
                try {
                    s.close();
                } catch (IOException x) {
                }
            }
        }

        void send(PDU p) throws Exception {
            write(link, p);
        }

        private static void write(Socket s, PDU p) throws Exception {
            synchronized (s) {
                s.getOutputStream().write(p.getData().getBuffer());
                s.getOutputStream().flush();
            }
        }
    }
}
