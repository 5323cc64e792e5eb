package com.caltarex.sms.businessobjects.processes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.sms.Stdout;
import com.caltarex.sms.businessobjects.databeans.SMSDeliver;
import com.caltarex.sms.businessobjects.databeans.SMSStatusReport;
import com.caltarex.sms.businessobjects.databeans.SMSSubmit;
import com.caltarex.sms.toolkit.SmsClientImpl;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import modem.Modem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** C4: a modem client started from a smsclients.conf.modem row, against the modem stand-in: the decoding of
 * received PDUs (sends and receives through the library: toolkit.SmsClientModemTest). */
public class ModemClientTest {
	private static final String SMSC = "07913306091093F0"; // +33609001390
	private static final String FROM = "0B913396785634F2"; // +33698765432
	private static final String TS = "42110191000040";

	private static final BlockingQueue<ShortMessage> handled = new LinkedBlockingQueue<>();
	private static Modem modem;
	private static ModemClient client;
	private static String agentType;

	@BeforeClass
	public static void startModemClient() throws Exception {
		modem = new Modem(0, null);
		System.setProperty("javax.comm.port.MODEMTEST", "127.0.0.1:" + modem.getPort());
		// in the agent the modem link is a transceiver (ModemClient.setProperties)
		agentType = System.setProperty("nx.agent.instance.type", "Sms Agent");
		client = link("MODEMTEST");
		client.addSmsHandler(m -> handled.add(m));
		client.start(); // the modem init takes about 17 s (fixed pauses of ModemClient)
	}

	/** A modem link on a serial port, configured from its smsclients.conf.modem row. */
	private static ModemClient link(String port) {
		String[] row = { "modem1", "true", "MODEMCH", port, "9600", "+33609001390", "0", "0000", "DATABITS_8",
				"PARITY_NONE", "STOPBITS_1", "5", "5", "+33600000001" };
		// the client properties SmsClientImpl.startModemClient makes of the row
		Config props = new Config();
		props.setProperty("smsclient.name", row[SmsClientImpl.COL_NAME]);
		props.setProperty("smsclient.serialPortId", row[SmsClientImpl.MODEM_COL_SERIAL_PORT_ID]);
		props.setProperty("smsclient.baudrate", row[SmsClientImpl.MODEM_COL_BAUDRATE]);
		props.setProperty("smsclient.SMSCAddress", row[SmsClientImpl.MODEM_COL_SMSC_PHONE_NUMBER]);
		props.setProperty("smsclient.loglevel", row[SmsClientImpl.MODEM_COL_DRIVER_LOG_LEVEL]);
		props.setProperty("smsclient.PINCode", row[SmsClientImpl.MODEM_COL_PIN_CODE]);
		props.setProperty("smsclient.databits", row[SmsClientImpl.MODEM_COL_DATABITS]);
		props.setProperty("smsclient.parity", row[SmsClientImpl.MODEM_COL_PARITY]);
		props.setProperty("smsclient.stopbits", row[SmsClientImpl.MODEM_COL_STOPBITS]);
		props.setProperty("smsclient.connectionPhoneNumber", row[SmsClientImpl.MODEM_COL_CONNECTION_PHONE_NUMBER]);
		props.setProperty("smsclient.channel", row[SmsClientImpl.COL_CHANNEL]);
		props.setProperty("smsclient.maxPartsPerMessage", row[SmsClientImpl.MODEM_COL_MAX_PARTS]);
		props.setProperty("smsclient.defPartsPerMessage", row[SmsClientImpl.MODEM_COL_DEF_PARTS]);
		ModemClient link = new ModemClient();
		link.setClientId(row[SmsClientImpl.COL_NAME]);
		link.setProperties(props);
		link.setGlobalConfig(new Config());
		return link;
	}

	@AfterClass
	public static void stop() throws Exception {
		if (client != null) {
			client.stop();
		}
		modem.close();
		System.clearProperty("javax.comm.port.MODEMTEST");
		if (agentType == null) {
			System.clearProperty("nx.agent.instance.type");
		} else {
			System.setProperty("nx.agent.instance.type", agentType);
		}
	}

	@Test
	public void cmtPdusReachTheHandlersOnce() throws Exception {
		handled.clear();
		ShortMessage[] got = new ShortMessage[3];
		String out = Stdout.of(() -> {
			// pushed back to back, so that the dispatcher finds a +CMT line right after a PDU line
			modem.deliver(SMSC + "04" + FROM + "0000" + TS + "07C2B75BFDAECB01"); // 7-bit "Bonjour"
			modem.deliver(SMSC + "04" + FROM + "0004" + TS + "030102FF"); // 8-bit
			modem.deliver(SMSC + "04" + FROM + "0008" + TS + "04004800E9"); // UCS2 "H\u00e9"
			for (int i = 0; i < 3; i++) {
				got[i] = handled.poll(5, TimeUnit.SECONDS);
			}
			assertNull(handled.poll(1, TimeUnit.SECONDS));
		});
		assertTrue(got[0] instanceof SMSDeliver);
		assertEquals("Bonjour", got[0].getUserDataAsString());
		assertArrayEquals(new byte[] { 1, 2, -1 }, got[1].getUserData());
		assertEquals("H\u00e9", got[2].getUserDataAsString());
		assertEquals(out, 3, out.split("ModemClient:SMS_RECEIVED:FROM=\\+33698765432:TO=\\+33600000001").length - 1);
	}

	@Test
	public void aReloadOpensThePortAgainWithOneDispatcher() throws Exception {
		client.reload();
		handled.clear();
		modem.deliver(SMSC + "04" + FROM + "0000" + TS + "07C2B75BFDAECB01");
		assertEquals("Bonjour", handled.poll(5, TimeUnit.SECONDS).getUserDataAsString());
		Thread.sleep(600); // a replaced dispatcher ends at its next turn
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("InputDispatcher")).count());
	}

	@Test
	public void aLinkThatNeverOpenedItsPortStops() {
		link("MODEMTEST").stop();
	}

	@Test
	public void aSendFailsWhenTheModemLinkIsGone() throws Exception {
		try (ServerSocket gone = new ServerSocket(0)) {
			// the far end takes the connection and drops it at once
			new Thread(() -> {
				try {
					gone.accept().close();
				} catch (IOException e) {
					// closed
				}
			}).start();
			System.setProperty("javax.comm.port.GONE", "127.0.0.1:" + gone.getLocalPort());
			ModemClient link = link("GONE");
			SMSSubmit sms = new SMSSubmit();
			sms.setType(1);
			sms.setDestinationAddress("+33611223344");
			sms.setUserData("hello");
			try {
				assertFalse(link.handleMessage(sms));
			} finally {
				link.stop();
				System.clearProperty("javax.comm.port.GONE");
			}
		}
	}

	@Test
	public void deliverFlagsAreReadAtTheirGsmBits() throws Exception {
		handled.clear();
		// first octet 0x24: TP-SRI (0x20), a status report for the SME
		modem.deliver(SMSC + "24" + FROM + "0000" + TS + "07C2B75BFDAECB01");
		assertTrue(handled.poll(5, TimeUnit.SECONDS) instanceof SMSStatusReport);
		// first octet 0x44: TP-UDHI (0x40), 8-bit data led by a concatenation header
		modem.deliver(SMSC + "44" + FROM + "0004" + TS + "08050003070201FF01");
		ShortMessage part = handled.poll(5, TimeUnit.SECONDS);
		assertTrue(part.getUserDataHeaderIndicator() && !part.getReplyPath());
		assertNull(handled.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void aPduWithoutAnSmscAddressIsDecoded() throws Exception {
		handled.clear();
		// SMSC length 00: the SIM's SMSC, no type-of-address octet
		modem.deliver("00" + "04" + FROM + "0000" + TS + "07C2B75BFDAECB01");
		ShortMessage got = handled.poll(5, TimeUnit.SECONDS);
		assertEquals("+33698765432", got.getSourceAddress());
		assertEquals("Bonjour", got.getUserDataAsString());
	}
}
