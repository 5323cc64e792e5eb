// Stand-in for the SMS stack host program: one SMPP link between an ESME side (a channel of a
// client's mux link, or a plain ESME socket) and its SMSC.
package smsstack;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.smpp.pdu.AddressRange;
import org.smpp.pdu.BindReceiver;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.BindResponse;
import org.smpp.pdu.BindTransciever;
import org.smpp.pdu.BindTransmitter;
import org.smpp.pdu.PDU;
import org.smpp.pdu.Unbind;
import org.smpp.util.ByteBuffer;

class Link implements Runnable {
	private static final int UNBIND_RESP = 0x80000006;
	/** ESME_RBINDFAIL, ESME_RINVBNDSTS */
	private static final int BIND_FAILED = 0x0D;
	private static final int NOT_BOUND = 0x04;

	final SmsStack stack;
	final int id;
	/** Mux side: the client's link and channel; null for a plain ESME. */
	private final MuxPeer peer;
	private final int channelId;
	/** Plain side. */
	private final Socket esme;
	/** The configure frames (mux), or the settings of the ESME's bind (plain). */
	private final Map<String, String> settings = new ConcurrentHashMap<>();
	volatile boolean filtered = true;
	volatile boolean started;
	volatile boolean bound;
	private volatile boolean unbinding;
	private volatile boolean closed;
	private volatile Socket smsc;
	private volatile OutputStream smscOut;

	Link(SmsStack stack, MuxPeer peer, int channelId) {
		this.stack = stack;
		this.peer = peer;
		this.channelId = channelId;
		this.esme = null;
		id = stack.newLinkId(this);
	}

	Link(SmsStack stack, Socket esme) {
		this.stack = stack;
		this.peer = null;
		this.channelId = 0;
		this.esme = esme;
		id = stack.newLinkId(this);
	}

	String setting(String key) {
		return settings.getOrDefault(key, "");
	}

	/** One "key:value" frame; the last one, set_filtering, starts the bind. */
	void configure(String frame) {
		int i = frame.indexOf(':');
		String key = i < 0 ? frame : frame.substring(0, i);
		String value = i < 0 ? "" : frame.substring(i + 1);
		settings.put(key, value);
		if (key.equals("set_filtering")) {
			filtered = value.contains("true");
			started = true;
			SmsStack.start(this, "smsstack link " + id);
		}
	}

	public void run() {
		if (peer == null) {
			relayPlain();
		} else {
			bindAndRelay();
		}
	}

	/** Binds to the SMSC the settings name, answers the client, then relays the SMSC's PDUs. */
	private void bindAndRelay() {
		String host = setting("smsc_host").isEmpty() ? stack.smscHost : setting("smsc_host");
		int port = setting("smsc_port").isEmpty() ? stack.smscPort : Integer.parseInt(setting("smsc_port"));
		int mode = setting("connection_mode").isEmpty() ? 1 : Integer.parseInt(setting("connection_mode"));
		byte version = (byte) ("51".equals(setting("proto_version")) ? 0x33 : 0x34);
		int status;
		DataInputStream in = null;
		try {
			BindRequest bind = mode == 3 ? new BindReceiver() : mode == 2 ? new BindTransciever() : new BindTransmitter();
			bind.setSystemId(setting("system_id"));
			bind.setPassword(setting("password"));
			bind.setSystemType(setting("system_type"));
			bind.setInterfaceVersion(version);
			bind.setAddressRange(new AddressRange(number(setting("address_ton")), number(setting("address_npi")),
					setting("address_range")));
			bind.setSequenceNumber(1);
			in = connect(host, port);
			smscOut.write(bind.getData().getBuffer());
			smscOut.flush();
			smsc.setSoTimeout(10000);
			byte[] resp = readPdu(in);
			smsc.setSoTimeout(0);
			status = intAt(resp, 8);
			if (status == 0 && intAt(resp, 4) != (0x80000000 | bind.getCommandId())) {
				status = BIND_FAILED;
			}
			version = scInterfaceVersion(resp, version);
		} catch (Exception e) {
			SmsStack.log("link " + id + ": cannot bind to SMSC " + host + ":" + port + ": " + e);
			status = BIND_FAILED;
		}
		SmsStack.log("link " + id + " (channel " + channelId + "): bind " + modeName(mode) + " "
				+ setting("system_id") + " to SMSC " + host + ":" + port + ", status " + status);
		try {
			peer.send(0, channelId, 4, ("bind_resp_version:" + version).getBytes(StandardCharsets.ISO_8859_1));
			peer.send(0, channelId, 4, ("bind_resp_status:" + status).getBytes(StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			close(true);
			return;
		}
		if (status != 0) {
			// the client closes the channel after a failed bind
			SmsStack.close(smsc);
			return;
		}
		bound = true;
		stack.sendSettings(this);
		relayFromSmsc(in);
	}

	/** A plain ESME: relayed as is to the default SMSC. */
	private void relayPlain() {
		DataInputStream fromEsme;
		DataInputStream fromSmsc;
		try {
			fromEsme = new DataInputStream(new BufferedInputStream(esme.getInputStream()));
			fromSmsc = connect(stack.smscHost, stack.smscPort);
		} catch (IOException e) {
			SmsStack.log("link " + id + ": cannot reach SMSC " + stack.smscHost + ":" + stack.smscPort + ": " + e);
			close(true);
			return;
		}
		SmsStack.log("link " + id + ": ESME " + esme.getRemoteSocketAddress() + " relayed to SMSC " + stack.smscHost
				+ ":" + stack.smscPort);
		settings.put("smsc_host", stack.smscHost);
		settings.put("smsc_port", String.valueOf(stack.smscPort));
		SmsStack.start(() -> relayFromSmsc(fromSmsc), "smsstack link " + id + " smsc");
		try {
			while (true) {
				byte[] pdu = readPdu(fromEsme);
				int command = intAt(pdu, 4);
				boolean isBind = command == 1 || command == 2 || command == 9;
				if (isBind) {
					readBind(pdu);
				}
				stack.fromEsme(this, pdu);
				if (isBind) {
					bound = true;
					stack.sendSettings(this);
				}
			}
		} catch (IOException e) {
			close(true);
		}
	}

	/** The SMSC's sc_interface_version, else the one asked for. */
	private static byte scInterfaceVersion(byte[] resp, byte asked) {
		try {
			PDU p = PDU.createPDU(new ByteBuffer(resp));
			if (p instanceof BindResponse && ((BindResponse) p).hasScInterfaceVersion()) {
				return ((BindResponse) p).getScInterfaceVersion();
			}
		} catch (Exception e) {
		}
		return asked;
	}

	private void readBind(byte[] pdu) {
		try {
			BindRequest b = (BindRequest) PDU.createPDU(new ByteBuffer(pdu));
			settings.put("system_id", b.getSystemId());
			settings.put("password", b.getPassword());
			settings.put("system_type", b.getSystemType());
			settings.put("address_range", b.getAddressRange().getAddressRange());
		} catch (Exception e) {
		}
	}

	private void relayFromSmsc(DataInputStream in) {
		try {
			while (true) {
				byte[] pdu = readPdu(in);
				if (unbinding && intAt(pdu, 4) == UNBIND_RESP) {
					peer.send(0, channelId, 4, ("unbind_resp_status:" + intAt(pdu, 8)).getBytes(StandardCharsets.ISO_8859_1));
				} else {
					stack.fromSmsc(this, pdu);
				}
			}
		} catch (IOException e) {
			close(false);
		}
	}

	private DataInputStream connect(String host, int port) throws IOException {
		Socket s = new Socket();
		smsc = s;
		if (closed) {
			throw new IOException("link closed");
		}
		s.connect(new InetSocketAddress(host, port), 5000);
		s.setTcpNoDelay(true);
		smscOut = s.getOutputStream();
		return new DataInputStream(new BufferedInputStream(s.getInputStream()));
	}

	/** The client's "unbind": an SMPP unbind to the SMSC, whose answer goes back as unbind_resp_status. */
	void unbind() {
		if (!bound) {
			try {
				peer.send(0, channelId, 4, ("unbind_resp_status:" + NOT_BOUND).getBytes(StandardCharsets.ISO_8859_1));
			} catch (IOException e) {
			}
			return;
		}
		unbinding = true;
		try {
			Unbind u = new Unbind();
			u.setSequenceNumber(1);
			toSmsc(u.getData().getBuffer());
		} catch (Exception e) {
		}
	}

	void toSmsc(byte[] pdu) {
		OutputStream o = smscOut;
		if (o == null) {
			return;
		}
		try {
			synchronized (this) {
				o.write(pdu);
				o.flush();
			}
		} catch (IOException e) {
			SmsStack.close(smsc);
		}
	}

	void toEsme(byte[] pdu) {
		try {
			if (peer != null) {
				peer.send(0, channelId, 1, pdu);
			} else {
				synchronized (esme) {
					esme.getOutputStream().write(pdu);
					esme.getOutputStream().flush();
				}
			}
		} catch (IOException e) {
			SmsStack.close(esme);
		}
	}

	/** esmeSide: the ESME side ended (or the stack stops), else the SMSC side, which the ESME is told of. */
	void close(boolean esmeSide) {
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
		}
		SmsStack.close(smsc);
		if (peer != null) {
			peer.channels.remove(channelId, this);
			if (!esmeSide) {
				try {
					peer.send(0, channelId, 2, new byte[0]);
				} catch (IOException e) {
				}
			}
		} else {
			SmsStack.close(esme);
		}
		SmsStack.log("link " + id + " closed by the " + (esmeSide ? "ESME" : "SMSC") + " side");
		stack.linkClosed(this, esmeSide);
	}

	private static byte number(String s) {
		return s.isEmpty() ? 0 : Byte.parseByte(s);
	}

	private static String modeName(int mode) {
		return mode == 3 ? "receiver" : mode == 2 ? "transceiver" : "transmitter";
	}

	static byte[] readPdu(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 16 || length > 0x10000) {
			throw new IOException("Invalid PDU length " + length);
		}
		byte[] pdu = new byte[length];
		pdu[0] = (byte) (length >>> 24);
		pdu[1] = (byte) (length >>> 16);
		pdu[2] = (byte) (length >>> 8);
		pdu[3] = (byte) length;
		in.readFully(pdu, 4, length - 4);
		return pdu;
	}

	static int intAt(byte[] b, int i) {
		return ((b[i] & 0xff) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
	}
}
