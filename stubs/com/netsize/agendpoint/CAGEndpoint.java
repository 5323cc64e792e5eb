/*
 * Stand-in for com.netsize.agendpoint.CAGEndpoint (Netsize gateway client library):
 * a TCP link to the gateway's broker that sends and receives frames.
 */
package com.netsize.agendpoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/*
 * Protocol: Open connects over TCP to the open frame's BROKER_ADDRESS:BROKER_PORT (TIMEOUT ms for the connect)
 * and sends the open frame itself as the first line, so the broker learns ENDPOINT_NAME, PEER_NAME,
 * COMMUNICATION_MODE (byte 0 sync, 1 async) and the rest; no answer is awaited. After that each Send writes
 * one frame line, and every line the broker writes is one frame queued for Get (wire form: see CAGFrame).
 * A sync endpoint sends a request and gets its answer; an async (receiver) endpoint is fed frames by the
 * broker whenever it has any. Proxy and encryption slots are only passed on to the broker.
 * Return codes: 0 done; Get: 22 nothing arrived within TIMEOUT (sync), 32 queue empty (async),
 * 1 failure (connection refused or lost, endpoint not open).
 */
public class CAGEndpoint implements iAGEndpointConstants {
	private static final int DONE = 0;
	private static final int FAILED = 1;
	private static final int TRY_AGAIN = 22;
	private static final int NO_DATA_IN_QUEUE = 32;

	private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
	private volatile boolean linkUp;
	private Socket socket;
	private Writer out;
	private boolean async;
	private int timeout;
	private int error;
	private String errorString = "";
	private String errorReason = "";

	public int Open(CAGFrame openFrame) {
		timeout = Math.max(openFrame.GetIntValue(AG_TIMEOUT_PARAM), 0);
		async = Byte.valueOf((byte) 1).equals(openFrame.GetSlotValue(AG_COMMUNICATION_MODE_PARAM));
		try {
			InetAddress host = InetAddress.getByName((String) openFrame.GetSlotValue(AG_BROKER_ADDRESS_PARAM));
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, openFrame.GetIntValue(AG_BROKER_PORT_PARAM)), timeout);
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			linkUp = true;
			Thread reader = new Thread(() -> read(in), "CAGEndpoint " + openFrame.GetSlotValue(AG_ENDPOINT_NAME_PARAM));
			reader.setDaemon(true);
			reader.start();
		} catch (Exception e) {
			return fail("cannot open endpoint", e);
		}
		return Send(openFrame);
	}

	private void read(BufferedReader in) {
		try {
			String line;
			while ((line = in.readLine()) != null) {
				received.add(line);
			}
		} catch (IOException e) {
			// link lost or closed
		}
		linkUp = false;
	}

	public int Send(CAGFrame frame) {
		try {
			out.write(frame.toWire());
			out.write('\n');
			out.flush();
			return DONE;
		} catch (Exception e) {
			return fail("cannot send frame", e);
		}
	}

	/** Fills frame with the next frame received. */
	public int Get(CAGFrame frame) {
		boolean up = linkUp;
		String line;
		try {
			line = async ? received.poll() : received.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return fail("interrupted", e);
		}
		if (line != null) {
			frame.load(line);
			return DONE;
		}
		if (!up) {
			return fail("link closed", null);
		}
		return async ? NO_DATA_IN_QUEUE : TRY_AGAIN;
	}

	public void Close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	public int GetError() {
		return error;
	}

	public String GetErrorString() {
		return errorString;
	}

	public String GetErrorReason() {
		return errorReason;
	}

	private int fail(String what, Exception e) {
		error = FAILED;
		errorString = what;
		errorReason = e == null ? "" : e.toString();
		return FAILED;
	}
}
