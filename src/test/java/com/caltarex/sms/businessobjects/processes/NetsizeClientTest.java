/*
 * Runs a NetsizeClient built from a configuration row against a local gateway, with a fresh
 * gateway for each test. A send must fail on a refused login and on a nonzero result code. A
 * premium request id must go out with a class-1 message. startClient maps the row to client
 * properties through SmsClientImpl's column indexes, then starts the client. After each test the
 * client is stopped before the gateway is closed.
 */
package com.caltarex.sms.businessobjects.processes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.sms.Stdout;
import com.caltarex.sms.businessobjects.databeans.SMSSubmit;
import com.caltarex.sms.toolkit.SmsClientImpl;

import gateway.Gateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** C5: a gateway client started from a smsclients.conf.netsize row, against the gateway stand-in (sends and
 * receives through the library: toolkit.SmsClientGatewayTest). */
public class NetsizeClientTest {
	private Gateway gateway;
	private NetsizeClient client;

	@Before
	public void startGateway() throws Exception {
		// Port 0 lets the system pick a free port; the gateway is given user "user" and password
		// "secret", so any other password makes the login fail.
		gateway = new Gateway(0, "user", "secret");
	}

	@After
	public void stop() throws Exception {
		// JUnit makes a new instance for each test, so client stays null when a test ends before
		// starting one.
		if (client != null) {
			client.stop();
		}
		gateway.close();
	}

	private void startClient(String password) throws Exception {
		// Most tests use the gateway; the other overload lets a test point the client at a socket
		// of its own.
		startClient(password, gateway.getPort());
	}

	private void startClient(String password, int port) throws Exception {
		// Only the positions named by SmsClientImpl's column constants are read, so the row must
		// reach the highest index they use.
		String[] row = { "nsz1", "true", "NSZCH", "127.0.0.1", "" + port, "smsTx", "smsRx", "user",
				password, "", "", "", "", "200", "AGSMSExt^Netsize", "AGSMSExt^Netsize", "true", "false", "5", "1",
				"36111", "false" };
		// the client properties SmsClientImpl.startNetsizeClient makes of the row
		Config props = new Config();
		props.setProperty("smsclient.name", row[SmsClientImpl.COL_NAME]);
		props.setProperty("smsclient.NSZHost", row[SmsClientImpl.NETSIZE_COL_HOST]);
		props.setProperty("smsclient.NSZPort", row[SmsClientImpl.NETSIZE_COL_PORT]);
		props.setProperty("smsclient.NSZTransEndpoint", row[SmsClientImpl.NETSIZE_COL_TRANSMITTER_ENDPOINT]);
		props.setProperty("smsclient.NSZRcvEndpoint", row[SmsClientImpl.NETSIZE_COL_RECEIVER_ENDPOINT]);
		props.setProperty("smsclient.NSZLogin", row[SmsClientImpl.NETSIZE_COL_LOGIN]);
		props.setProperty("smsclient.NSZPassword", row[SmsClientImpl.NETSIZE_COL_PASSWORD]);
		props.setProperty("smsclient.NSZProxyIp", row[SmsClientImpl.NETSIZE_COL_PROXY_IP]);
		props.setProperty("smsclient.NSZProxyPort", row[SmsClientImpl.NETSIZE_COL_PROXY_PORT]);
		props.setProperty("smsclient.NSZProxyLogin", row[SmsClientImpl.NETSIZE_COL_PROXY_LOGIN]);
		props.setProperty("smsclient.receiverConnection", row[SmsClientImpl.NETSIZE_COL_RECEIVER]);
		props.setProperty("smsclient.transmitterConnection", row[SmsClientImpl.NETSIZE_COL_TRANSMITTER]);
		props.setProperty("smsclient.channel", row[SmsClientImpl.COL_CHANNEL]);
		props.setProperty("smsclient.maxPartsPerMessage", row[SmsClientImpl.NETSIZE_COL_MAX_PARTS]);
		props.setProperty("smsclient.defPartsPerMessage", row[SmsClientImpl.NETSIZE_COL_DEF_PARTS]);
		props.setProperty("smsclient.NSZProxyPassword", row[SmsClientImpl.NETSIZE_COL_PROXY_PASSWORD]);
		props.setProperty("smsclient.NSZEncrypt", row[SmsClientImpl.NETSIZE_COL_ENCRYPTION]);
		props.setProperty("smsclient.NSZPollingPeriod", row[SmsClientImpl.NETSIZE_COL_POLLING_PERIOD]);
		props.setProperty("smsclient.NSZAsyncPeerName", row[SmsClientImpl.NETSIZE_COL_ASYNC_PEER_NAME]);
		props.setProperty("smsclient.NSZSyncPeerName", row[SmsClientImpl.NETSIZE_COL_SYNC_PEER_NAME]);
		props.setProperty("smsclient.connectionPhoneNumber", row[SmsClientImpl.NETSIZE_COL_CONNECTION_NUMBER]);
		Config global = new Config();
		// Reconnect settings go in the global config, not the row's properties; both are set to 1.
		global.setProperty("smsclients.conf.smpp.reconnect_period", "1");
		global.setProperty("smsclients.conf.smpp.reconnect_trials", "1");
		client = new NetsizeClient();
		client.setClientId(row[SmsClientImpl.COL_NAME]);
		client.setProperties(props);
		client.setGlobalConfig(global);
		client.start();
	}

	private static SMSSubmit submit() {
		SMSSubmit sms = new SMSSubmit();
		sms.setSourceAddress("1234");
		sms.setDestinationAddress("+33611223344");
		sms.setUserData("hello gateway");
		return sms;
	}

	@Test
	public void refusedLoginFailsTheSend() throws Exception {
		startClient("wrong");
		// handleMessage signals a failed send by returning false; the error line it prints is
		// captured by Stdout.of and checked below.
		String out = Stdout.of(() -> assertFalse(client.handleMessage(submit())));
		assertTrue(out, out.contains("NetsizeClient:SMS_SEND_ERROR:FROM=1234:TO=+33611223344:"));
	}

	@Test
	public void aNonzeroResultCodeFailsTheSend() throws Exception {
		// Try-with-resources closes the fake server when the test ends, whether or not it passes.
		try (ServerSocket refusing = new ServerSocket(0)) {
			// a gateway that takes the login (code 0) and refuses the SMS with code 5, without a ticket
			new Thread(() -> {
				try (Socket s = refusing.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					in.readLine(); // open frame
					in.readLine(); // request
					s.getOutputStream().write("REQ=array:&REQ.0=frame:&REQ.0.RESULT_CODE=int:0&REQ.1=frame:&REQ.1.RESULT_CODE=int:5\n".getBytes());
					// Waits for the client's next line or its close, so the socket stays open
					// until the client has read the reply.
					in.readLine();
				} catch (IOException e) {
					// closed
				}
			}).start();
			startClient("secret", refusing.getLocalPort());
			String out = Stdout.of(() -> assertFalse(client.handleMessage(submit())));
			assertTrue(out, out.contains("NetsizeClient:SMS_SEND_ERROR:FROM=1234:TO=+33611223344:"));
		}
	}

	@Test
	public void aPremiumRequestIdGoesOutWithAClassOneMessage() throws Exception {
		startClient("secret");
		SMSSubmit sms = submit();
		sms.setDCS((short) 0x11); // class 1, PID 0, no user data header
		sms.setAttribute("PremiumRequestId", "req42");
		assertTrue(client.handleMessage(sms));
		// The gateway queues each request it receives; the premium id must appear among the
		// extended slots of the request's second frame.
		assertEquals("req42", gateway.requests.poll(1, TimeUnit.SECONDS).GetSlotValue("REQ.1.EXTENDED.REQUESTID"));
	}
}
