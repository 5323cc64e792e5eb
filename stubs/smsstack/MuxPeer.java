// Stand-in for the SMS stack host program: the stack's end of one multiplexed link, from the SMS
// client library or from the agent (frame format: PxMultiplexer.java in the nxproxy stand-in).
package smsstack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class MuxPeer implements Runnable {
	private static final int HEADER_LENGTH = 25;

	final SmsStack stack;
	final Socket socket;
	final boolean agent;
	private final DataOutputStream out;
	/** A client's links by channel id. */
	final Map<Integer, Link> channels = new ConcurrentHashMap<>();

	MuxPeer(SmsStack stack, Socket socket, boolean agent) throws IOException {
		this.stack = stack;
		this.socket = socket;
		this.agent = agent;
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	/** One frame of type 1; sequenceNo and commandNo come from the payload when it is an SMPP PDU. */
	void send(long sessionId, int channelId, int flags, byte[] data) throws IOException {
		boolean pdu = data.length >= 16 && Link.intAt(data, 0) == data.length;
		synchronized (out) {
			out.writeInt(HEADER_LENGTH + data.length);
			out.writeByte(1);
			out.writeLong(sessionId);
			out.writeInt(channelId);
			out.writeInt(flags);
			out.writeInt(pdu ? Link.intAt(data, 12) : 0);
			out.writeInt(pdu ? Link.intAt(data, 4) : 0);
			out.write(data);
			out.flush();
		}
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			while (true) {
				int length = in.readInt();
				if (length < HEADER_LENGTH) {
					throw new IOException("Invalid frame length " + length);
				}
				in.readByte();
				in.readLong();
				int channelId = in.readInt();
				int flags = in.readInt();
				in.readInt();
				in.readInt();
				byte[] data = new byte[length - HEADER_LENGTH];
				in.readFully(data);
				if (agent) {
					stack.agentFrame(this, channelId, flags, data);
				} else {
					clientFrame(channelId, flags, data);
				}
			}
		} catch (IOException e) {
		} finally {
			SmsStack.close(socket);
			stack.peerGone(this);
			for (Link l : channels.values()) {
				l.close(true);
			}
		}
	}

	private void clientFrame(int channelId, int flags, byte[] data) throws IOException {
		Link l = channels.get(channelId);
		switch (flags) {
		case 1:
			if (l != null) {
				stack.fromEsme(l, data);
			}
			break;
		case 2:
			if (l != null) {
				l.close(true);
			}
			send(0, channelId, 130, new byte[0]);
			break;
		case 4:
			String s = new String(data, StandardCharsets.ISO_8859_1);
			if (s.equals("unbind")) {
				if (l != null) {
					l.unbind();
				}
				break;
			}
			if (l == null || l.started) {
				if (l != null) {
					l.close(true);
				}
				l = new Link(stack, this, channelId);
				channels.put(channelId, l);
			}
			l.configure(s);
			break;
		}
	}
}
