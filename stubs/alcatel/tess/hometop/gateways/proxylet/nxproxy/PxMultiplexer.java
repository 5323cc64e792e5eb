// Stand-in for the host platform's multiplexer (alcatel.tess.hometop.gateways.proxylet.nxproxy): the
// client end of one TCP link to the SMS stack, carrying the frames of many logical channels.
package alcatel.tess.hometop.gateways.proxylet.nxproxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import alcatel.tess.hometop.gateways.utils.Traces;

/**
 * Wire form of the link (the SMS stack stand-in speaks the same). The multiplexer connects over
 * TCP to proxyHost:proxyMuxPort (the agent to the stack's agent mux port, SMS clients to its
 * client mux port; the regular port is not used). There is no handshake: both sides send frames
 * at once, each one:
 *
 * <pre>
 *   int    length     bytes after this field: 25 + payload length
 *   byte   type       1 = SMS frame (delivered with an SmsMuxHeader), 0 = other (plain MuxHeader)
 *   long   sessionId
 *   int    channelId
 *   int    flags      frame kind; its values are the callers' convention
 *   int    sequenceNo SMPP sequence_number of the payload, 0 if it is not an SMPP PDU
 *   int    commandNo  SMPP command_id of the payload, 0 if it is not an SMPP PDU
 *   byte[] payload    length - 25 bytes, possibly none
 * </pre>
 *
 * All numbers are big-endian (java.io.DataOutputStream). This side sends every frame with type 1
 * and takes sequenceNo/commandNo from the payload when it is an SMPP PDU (at least 16 bytes, the
 * first 4 being its own length), else 0. A length below 25 or an end of stream ends the link.
 */
public class PxMultiplexer implements Runnable {
	private static final int HEADER_LENGTH = 25;
	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final long RETRY_MS = 2000;

	private final PxDemultiplexer demux;
	private volatile String proxyHost;
	private volatile int proxyMuxPort = -1;

	/** Guards socket, out and stopped; the retry pause waits on it. Never held while calling demux. */
	private final Object lock = new Object();
	/** Keeps the frames of concurrent senders whole. */
	private final Object writeLock = new Object();
	private Socket socket;
	private DataOutputStream out;
	/** Set by stopProxyReader, cleared when run() returns. */
	private boolean stopped;

	/** mode: 2 for the agent, 0x10 for SMS clients; the link is the same for both. */
	public PxMultiplexer(PxDemultiplexer demux, int mode) {
		this.demux = demux;
	}

	public void setProxyHost(String host) {
		proxyHost = host;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	/** The regular port belongs to the SMS stack's other service; the link uses the mux port only. */
	public void setProxyRegularPort(int port) {
	}

	public void setProxyMuxPort(int port) {
		proxyMuxPort = port;
	}

	/**
	 * Connects (retrying every 2 s until it succeeds or stopProxyReader is called), calls
	 * connected(), hands every received frame to handleProxyData, and when the link is lost or
	 * stopped calls disconnected() and returns. May be run again on the same instance.
	 */
	public void run() {
		Socket s = connect();
		if (s == null) {
			synchronized (lock) {
				stopped = false;
			}
			return;
		}
		try {
			demux.connected();
			readFrames(new DataInputStream(new BufferedInputStream(s.getInputStream())));
		} catch (IOException e) {
			boolean wanted;
			synchronized (lock) {
				wanted = stopped;
			}
			if (!wanted) {
				Traces.def.logWarn("Lost the connection to the sms stack " + s.getRemoteSocketAddress() + ": " + e);
			}
		} finally {
			synchronized (lock) {
				socket = null;
				out = null;
				stopped = false;
			}
			close(s);
			demux.disconnected();
		}
	}

	/** Ends the link (or the connection attempts) of the running run(), which then returns. */
	public void stopProxyReader() {
		synchronized (lock) {
			stopped = true;
			close(socket);
			lock.notifyAll();
		}
	}

	/** Frames are written at once by the calling thread, so none wait. */
	public int getQueueSize() {
		return 0;
	}

	/** Sends one frame; buf may be null when len is 0. Throws IOException when the link is down. */
	public void send(byte[] buf, int off, int len, long sessionId, int channelId, int flags) throws IOException {
		Socket s;
		DataOutputStream o;
		synchronized (lock) {
			s = socket;
			o = out;
		}
		if (o == null) {
			throw new IOException("Not connected to the sms stack");
		}
		int sequenceNo = 0;
		int commandNo = 0;
		if (len >= 16 && intAt(buf, off) == len) {
			commandNo = intAt(buf, off + 4);
			sequenceNo = intAt(buf, off + 12);
		}
		try {
			synchronized (writeLock) {
				o.writeInt(HEADER_LENGTH + len);
				o.writeByte(1);
				o.writeLong(sessionId);
				o.writeInt(channelId);
				o.writeInt(flags);
				o.writeInt(sequenceNo);
				o.writeInt(commandNo);
				if (len > 0) {
					o.write(buf, off, len);
				}
				o.flush();
			}
		} catch (IOException e) {
			// a frame may be cut: end the link, the reader then reports disconnected()
			close(s);
			throw e;
		}
	}

	private Socket connect() {
		boolean firstFailure = true;
		while (true) {
			String host = proxyHost;
			int port = proxyMuxPort;
			synchronized (lock) {
				if (stopped) {
					return null;
				}
			}
			if (host != null && port > 0) {
				Socket s = new Socket();
				try {
					s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
					s.setTcpNoDelay(true);
					DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
					synchronized (lock) {
						if (!stopped) {
							socket = s;
							out = o;
							Traces.def.logNotice("Connected to the sms stack " + host + ":" + port);
							return s;
						}
					}
					close(s);
					return null;
				} catch (IOException e) {
					close(s);
					String msg = "Cannot connect to the sms stack " + host + ":" + port + " (" + e + "), retrying every "
							+ RETRY_MS + " ms";
					if (firstFailure) {
						Traces.def.logWarn(msg);
						firstFailure = false;
					} else if (Traces.def.isEnabled(7)) {
						Traces.def.logDebug(msg);
					}
				}
			}
			synchronized (lock) {
				if (!stopped) {
					try {
						lock.wait(RETRY_MS);
					} catch (InterruptedException e) {
						stopped = true;
					}
				}
			}
		}
	}

	private void readFrames(DataInputStream in) throws IOException {
		while (true) {
			int length = in.readInt();
			if (length < HEADER_LENGTH) {
				throw new IOException("Invalid frame length " + length);
			}
			byte type = in.readByte();
			long sessionId = in.readLong();
			int channelId = in.readInt();
			int flags = in.readInt();
			int sequenceNo = in.readInt();
			int commandNo = in.readInt();
			byte[] data = new byte[length - HEADER_LENGTH];
			in.readFully(data);
			MuxHeader header;
			if (type == 1) {
				SmsMuxHeader h = new SmsMuxHeader();
				h.set(sessionId, channelId, flags, sequenceNo, commandNo);
				header = h;
			} else {
				header = new MuxHeader(sessionId, channelId, flags);
			}
			try {
				demux.handleProxyData(data, 0, data.length, header);
			} catch (RuntimeException e) {
				demux.handleProxyError(e, header);
			}
		}
	}

	private static int intAt(byte[] b, int i) {
		return ((b[i] & 0xff) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
	}

	private static void close(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}
