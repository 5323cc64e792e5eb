/*
 * Checks the agent side of the table 30 queue against the running database. A submit written for a
 * channel is handed to the client registered on that channel, then its row is deleted. A failing
 * hand-off is tried four times in all before the row goes. Rows with no channel or no message are
 * dropped, while a row for an unknown channel stays. Each Client takes a random channel, so rows
 * from different tests never share a key prefix. Class setup marks the JVM as an agent and probes
 * until the listener hears the table.
 */
package com.caltarex.sms.businessobjects.processes;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.dbase.api.DbaseLibSafe;
import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.sms.businessobjects.databeans.SMSSubmit;
import com.caltarex.sms.toolkit.DBCache;
import com.caltarex.sms.toolkit.DBConnection;
import com.caltarex.sms.toolkit.DatabaseHandler;

/**
 * The agent side of the table 30 queue: SMSCClient.setProperties in an "Sms Agent" registers the
 * client by channel with the static SubmitTableListener. The client's link only records.
 */
public class SubmitTableListenerTest {
    private static final String HOST = GWUtils.getDbaseAddress();
    private static final int PORT = GWUtils.getDbasePort();
    /**
     * A direct handle on table 30, used to list a channel's rows by key prefix.
     */
    private static DbaseLibSafe store;

    /** An SMSC client on its own channel whose link records each submit, failing while ok is false. */
    static class Client extends SMSCClient {
        /**
         * The listener's thread adds to this queue, and the tests poll it with timeouts.
         */
        final BlockingQueue<SubmitMessage> sent = new LinkedBlockingQueue<>();
        /**
         * Volatile because the listener's thread can read it through sendToSMSC while a test sets
         * it.
         */
        volatile boolean ok = true;

        Client() {
            Config c = new Config();
            c.setProperty("smsclient.channel", "chan" + UUID.randomUUID());
            // Setting the properties is the step that registers the client, so the agent type must
            // already be set.
            setProperties(c);
        }

        /**
         * Empty start and reload keep the client from opening any real link.
         */
        public void start() {
        }

        public void reload() {
        }

        public String getName() {
            return "queue";
        }

        protected boolean sendToSMSC(SubmitMessage req, String part, int partNo, int totalPart) {
            // The request is recorded before the result is returned, so failed hand-offs are
            // counted too.
            sent.add(req);
            return ok;
        }

        protected void handleReceivedMessage(ShortMessage message) {
        }
    }

    private static SMSSubmit submit(String channel, String text) {
        SMSSubmit s = new SMSSubmit();
        s.setChannel(channel);
        s.setType(1);
        s.setSourceAddress("111");
        s.setDestinationAddress("222");
        s.setUserData(text);
        return s;
    }

    private static Vector rows(String channel) throws Exception {
        // A channel's rows have keys that start with the channel and a dash.
        return store.list((channel + "-").getBytes());
    }

    private static boolean gone(String channel) throws Exception {
        // Polls up to 50 times at 100 ms, about 5 s, for the listener to delete the rows, and
        // returns false if any remain.
        for (int i = 0; i < 50 && !rows(channel).isEmpty(); i++)
            Thread.sleep(100);
        return rows(channel).isEmpty();
    }

    /** Starts the listener and waits until its monitor hears the table: writes a probe until handed. */
    @BeforeClass
    public static void agentListens() throws Exception {
        // Must come before any Client is created, since only an agent registers clients.
        System.setProperty("nx.agent.instance.type", "Sms Agent");
        store = new DbaseLibSafe(HOST, PORT, 30, 0);
        Client probe = new Client();
        DBConnection db = new DBConnection(HOST, PORT, 30);
        byte[] key = (probe.channel + "-1").getBytes();
        // Rewrites the same key every 200 ms, up to 25 times (about 5 s), until the probe client
        // receives it; an early write can come before the monitor listens.
        for (int i = 0; i < 25 && probe.sent.poll(200, MILLISECONDS) == null; i++)
            db.updateMessageInDB(key, submit(probe.channel, "probe"));
        assertTrue("the listener never took the probe", gone(probe.channel));
    }

    @AfterClass
    public static void notAnAgent() {
        System.clearProperty("nx.agent.instance.type");
    }

    @Test
    public void aQueuedSubmitIsHandedToTheClientOfItsChannelThenDeleted() throws Exception {
        Client client = new Client();
        // The submit goes into the table rather than straight to the client, and the listener
        // picks it up from there.
        assertTrue(new DatabaseHandler().handleMessage(submit(client.channel, "queued")));
        SubmitMessage got = client.sent.poll(5, SECONDS);
        assertEquals("queued", got.getUserDataAsString());
        // The application reference is the source address 111, an underscore and a number.
        assertTrue(got.getAppliRef(), got.getAppliRef().matches("111_\\d+"));
        assertTrue(gone(client.channel));
    }

    @Test
    public void aFailedHandOffIsRetriedThreeTimesThenDeleted() throws Exception {
        Client client = new Client();
        client.ok = false;
        new DatabaseHandler().handleMessage(submit(client.channel, "failing"));
        // A first try plus three retries make four hand-offs.
        for (int i = 1; i <= 4; i++)
            assertNotNull("hand-off " + i, client.sent.poll(5, SECONDS));
        assertTrue(gone(client.channel));
        // Once the row is gone, no fifth hand-off may follow.
        assertNull(client.sent.poll(300, MILLISECONDS));
    }

    @Test
    public void rowsWithNoChannelOrNoMessageAreDeletedButAnUnknownChannelWaits() throws Exception {
        String unknown = "nobody" + UUID.randomUUID();
        String empty = "empty" + UUID.randomUUID();
        String junk = "junk" + UUID.randomUUID();
        new DatabaseHandler().handleMessage(submit(unknown, "waits"));
        // A submit whose channel is the empty string.
        new DBConnection(HOST, PORT, 30).setMessageInDB((empty + "-1").getBytes(), submit("", "no channel"), false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject("not a message");
        // A row whose value deserializes to a String rather than a message.
        new DBCache(PORT, HOST, 30).put(junk + "-1", bytes.toByteArray());
        // events are taken in order: once the last two are gone, the first was seen
        assertTrue(gone(empty) && gone(junk));
        Vector left = rows(unknown);
        assertEquals(1, left.size());
        // The key is the channel, a dash and a number that may be negative, hence the optional
        // second dash.
        assertTrue(new String((byte[]) left.get(0)).matches(unknown + "--?\\d+"));
        // Removed by hand, because the listener leaves this row waiting for a client.
        new DBConnection(HOST, PORT, 30).remove((byte[]) left.get(0));
    }
}
