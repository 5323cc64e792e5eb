/*
 * A single shared instance runs many numbered channels ("sock ids") over one multiplexed
 * connection to an sms stack through a PxMultiplexer, and sorts incoming frames back out per
 * channel. setProxyAddress starts the multiplexer thread, and the connected and disconnected
 * callbacks then raise and clear the connected flag that blocking sends wait on. A caller takes an
 * id with getFreeSocket, which also creates that id's queue, and then calls initChannel to send
 * the configuration lines. handleProxyData turns the stack's replies into queued data, bind or
 * unbind responses, or local closes. All per-id state lives in maps keyed by sock id, mostly
 * guarded by the instance's monitor.
 */
package com.caltarex.sms.toolkit;

import alcatel.tess.hometop.gateways.concurrent.QueueFactory;
import alcatel.tess.hometop.gateways.concurrent.QueueIF;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.MuxHeader;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxDemultiplexer;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxMultiplexer;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.SmsMuxHeader;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.IntHashtable;
import alcatel.tess.hometop.gateways.utils.Traces;

import org.smpp.pdu.BindReceiverResp;
import org.smpp.pdu.BindResponse;
import org.smpp.pdu.BindTranscieverResp;
import org.smpp.pdu.BindTransmitterResp;
import org.smpp.pdu.UnbindResp;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.util.ByteBuffer;
import com.caltarex.sms.config.SmscConfig;
import com.caltarex.sms.exceptions.NoFreeMuxSocketException;
import com.caltarex.sms.utils.SmsUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The instance passes itself to its PxMultiplexer, so the multiplexer hands received frames,
 * errors and connection changes back to the handler methods below.
 */
public class MuxConnectionManager implements PxDemultiplexer {

	/**
	 * One exception object is built when the class loads and is thrown every time getFreeSocket
	 * finds all 50 ids in use, so its stack trace always points at class initialisation.
	 */
	private final static NoFreeMuxSocketException NO_FREE_MUX_SOCKET_EXCEPTION = new NoFreeMuxSocketException(
			"All sockets are in use");

	/**
	 * Prefixes of the text the stack sends back in configure frames (flag 4); handleProxyData
	 * tests an incoming frame against them to choose a handler.
	 */
	public final static String BIND_RESP_STATUS = "bind_resp_status:";
	public final static String BIND_RESP_INTERFACE_VERSION = "bind_resp_version:";
	public final static String UNBIND_RESP_STATUS = "unbind_resp_status:";
	public final static byte[] UNBIND_MSG = "unbind".getBytes();
	/**
	 * These ids tell the handlers which field of the text to parse. BIND_RESP_STATUS_ID and
	 * UNBIND_RESP_STATUS_ID are both 1, but each goes only to its own handler.
	 */
	public final static short BIND_RESP_STATUS_ID = 1;
	public final static short BIND_RESP_INTERFACE_VERSION_ID = 2;
	public final static short UNBIND_RESP_STATUS_ID = 1;
	/**
	 * Keys for the configuration lines that initChannel sends. Each frame is the key followed
	 * directly by the value text, for example "smsc_port:2775".
	 */
	public final static String SYSTEM_TYPE = "system_type:";
	public final static String SYSTEM_ID = "system_id:";
	public final static String PASSWORD = "password:";
	public final static String CONNECTION_MODE = "connection_mode:";
	public final static String PROTOCOL = "proto:";
	public final static String PROTOCOL_VERSION = "proto_version:";
	public final static String SMSC_HOST = "smsc_host:";
	public final static String SMSC_PORT = "smsc_port:";
	public final static String LINK_INDEX = "link_index:";
	public final static String ADDRESS_TON = "address_ton:";
	public final static String ADDRESS_NPI = "address_npi:";
	public final static String ADDRESS_RANGE = "address_range:";
	public final static String FILTER_REQUESTS = "set_filtering:";

	/**
	 * Channel states stored in MuxSocket and compared with equals. WAITING_FOR_CLOSE_ACK is not
	 * assigned anywhere in this class.
	 */
	private static final Integer FREE = new Integer(0);
	private static final Integer IN_USE = new Integer(1);
	private static final Integer WAITING_FOR_CLOSE_ACK = new Integer(2);

	/**
	 * Maps sock id to the QueueIF that receives the data buffers and synthesized response PDUs for
	 * that channel. getFreeSocket fills it, and freeSockId or disconnected clear it.
	 */
	protected IntHashtable sockIdMessages = new IntHashtable(1);
	/**
	 * Maps sock id to the Integer connection mode recorded by initChannel. handleBindResp reads it
	 * to pick the response type.
	 */
	protected IntHashtable sockIdConnectionMode = new IntHashtable(5);
	/**
	 * Maps Integer sock id to MuxSocket. Entries are never removed; freed ids are overwritten with
	 * a FREE MuxSocket, and disconnected keeps this map, so ids are reused.
	 */
	protected Hashtable muxSockIds = new Hashtable(5);

	public static final byte[] soft_kill = "soft_kill".getBytes();

	/**
	 * Connection modes sent in "connection_mode:" lines. handleBindResp builds a response only for
	 * the first three; for any other mode it returns without queuing anything.
	 */
	public static final int TRANSMITTER = 1;
	public static final int TRANSCEIVER = 2;
	public static final int RECEIVER = 3;
	public static final int RECEIVER_TRANSMITTER = 4;

	/**
	 * Maps connection mode to a Hashtable that maps SmscConfig to BindResponse. Every sock id with
	 * the same config and mode shares one cached response object.
	 */
	protected IntHashtable bindResponses;
	/**
	 * Maps sock id to the SmscConfig given to initChannel. A bind reply for an id missing from
	 * this map is ignored.
	 */
	protected IntHashtable smscConfigs;

	// singleton instance
	protected static MuxConnectionManager instance = null;

	/**
	 * Called only from the static initializer, so the instance exists as soon as the class loads
	 * and the static methods can lock on it.
	 */
	protected static void init() {
		instance = new MuxConnectionManager();
	}

	public static MuxConnectionManager getInstance() {
		return instance;
	}

	static {
		init();
	}

	// return the message queue assigned to a sock id
	public synchronized QueueIF getSockIdMessages(int sockId) {
		return (QueueIF) sockIdMessages.get(sockId);
	}

	/**
	 * Looks up the cached response under the instance lock. It returns null when nothing is cached
	 * for this mode or config, for example for mode -1.
	 */
	public static BindResponse getBindResponse(SmscConfig smscConfig,
			int connectionMode) {
		synchronized (instance) {
			Hashtable smscResponses = (Hashtable) instance.bindResponses
					.get(connectionMode);
			if (smscResponses != null) {
				return (BindResponse) smscResponses.get(smscConfig);
			}
		}
		return null;
	}

	/**
	 * The fresh multiplexer is not started here; setProxyAddress starts it on its own thread.
	 */
	private MuxConnectionManager() {
		bindResponses = new IntHashtable(4);
		smscConfigs = new IntHashtable(1);
		pxMux = new PxMultiplexer(this, 0x10);
	}

	/**
	 * -1 and null until setProxyAddress sets them. connected and disconnected only print them in
	 * log messages.
	 */
	protected int muxPort = -1;
	protected String muxHost = null;
	protected PxMultiplexer pxMux = null;
	/**
	 * started means the multiplexer thread has been launched. connected means the connected
	 * callback has run and the disconnected callback has not run since.
	 */
	protected boolean started = false;
	protected boolean connected = false;

	/** Is the connection started ? */
	public synchronized boolean isStarted() {
		return started;
	}

	/** Is the connection started and connected to the sms stack ? */
	public synchronized boolean isConnected() {
		return connected;
	}

	public static void init(Config conf) throws ConfigException {
	}

	public static String getProxyHost() {
		return instance.muxHost;
	}

	public static int getProxyPort() {
		return instance.muxPort;
	}

	/**
	 * Only takes effect while not started: it sets the host and port, then starts the multiplexer
	 * on a new thread. Later calls do nothing until disconnect or the disconnected callback clears
	 * started.
	 */
	public static void setProxyAddress(String stackHost, int stackPort) {
		synchronized (instance) {
			if (!instance.started) {
				instance.muxHost = stackHost;
				instance.muxPort = stackPort;
				instance.pxMux.setProxyHost(instance.muxHost);
				instance.pxMux.setProxyMuxPort(instance.muxPort);
				Traces.def.logNotice("Starting sms mux connection client thread on host: "
						+ stackHost + " port: " + stackPort);
				new Thread(instance.pxMux).start();
				instance.started = true;
			}
		}
	}

	/**
	 * Stops the reader and replaces the multiplexer with a new, unstarted one, so a later
	 * setProxyAddress can start a fresh thread. It leaves the connected flag and the per-id maps
	 * as they are.
	 */
	public static void disconnect() {
		synchronized (instance) {
			if (instance.started) {
				if (Traces.def.isEnabled(6)) {
					Traces.def.logNotice("Disconnect a sms mux connection.");
				}
				instance.pxMux.stopProxyReader();
				instance.pxMux = new PxMultiplexer(instance, 0x10);
				instance.started = false;
			} else {
				Traces.def
						.logWarn("Disconnect a stopped sms mux connection.");
			}
		}
	}

	/**
	 * Reuses the first FREE entry in Hashtable enumeration order, which is not numeric order, and
	 * replaces it with an IN_USE socket for the caller's connection. If no entry is free, it adds
	 * the next id.
	 */
	public static MuxSocket getFreeSocket(MuxConnection muxConnection)
			throws NoFreeMuxSocketException {

		// start by finding a free sock id
		MuxSocket result = null;
		synchronized (instance) {
			Enumeration keys = instance.muxSockIds.keys();
			Integer sockId = null;

			// look into the pool of sock ids for a free one
			while (keys.hasMoreElements() && result == null) {
				Integer key = (Integer) keys.nextElement();
				MuxSocket sock = (MuxSocket) instance.muxSockIds.get(key);
				if (sock == null || FREE.equals(sock.getState())) {
					sockId = key;
					result = new MuxSocket(muxConnection, IN_USE, sockId);
					instance.muxSockIds.put(sockId, result);
				}
			}

			// if no sock id was found, create a new one
			if (result == null) {
				int nextId = instance.muxSockIds.size();
				// Ids are only ever added here as size+1 and are never removed (freeSockId marks
				// them FREE instead), so the pool holds ids 1..size; once 50 exist and none is
				// free, NoFreeMuxSocketException is thrown.
				if (nextId == 50) {
					if (Traces.def.isEnabled(3)) {
						Traces.def
								.logErr("No more free socket to communicate with the sms stack");
					}
					throw NO_FREE_MUX_SOCKET_EXCEPTION;
				}
				// Example: with ids 1, 2 and 3 all IN_USE, size is 3, so the new id is 4.
				sockId = new Integer(nextId + 1);
				result = new MuxSocket(muxConnection, IN_USE, sockId);
				instance.muxSockIds.put(sockId, result);
			}

			// create a message queue to pass messages to this sock id
			instance.sockIdMessages
					.put(sockId, QueueFactory.create("buffer", 1024));
			if (Traces.def.isEnabled(7)) {
				Traces.def.logDebug("Getting free socket id: " + sockId);
			}
		}
		return result;
	}

	/**
	 * Marks the id FREE and drops its queue, config and mode, so frames that arrive later for this
	 * id are logged and dropped by handleProxyData.
	 */
	static void freeSockId(int sockId) {
		synchronized (instance) {
			if (Traces.def.isEnabled(7)) {
				Traces.def.logDebug("Freeing socket id: " + sockId);
			}
			instance.muxSockIds.put(new Integer(sockId), new MuxSocket(
					null, FREE, sockId));
			instance.sockIdMessages.remove(sockId);
			instance.smscConfigs.remove(sockId);
			instance.sockIdConnectionMode.remove(sockId);
		}
	}

	/** Close the given socket */
	public synchronized void close(int sockId) throws IOException {
		if (connected) {
			close(sockId, true);
		} else {
			close(sockId, false);
		}
	}

	/**
	 * Sends flag 2 (close) with no payload. Even if that send fails, it still marks the owning
	 * connection not connected and closed and frees the id, then rethrows the send error.
	 */
	public void close(int sockId, boolean isConnected) throws IOException {
		IOException exc = null;
		if (isConnected) {
			try {
				send(null, 0, 0, 1, sockId, 2);
			} catch (IOException ex) {
				exc = ex;
			}
		}
		MuxSocket sock = (MuxSocket) muxSockIds.get(new Integer(sockId));
		if (sock != null) {
			MuxConnection conn = sock.getConnection();
			if (conn != null) {
				conn.setNotConnected();
				conn.setIsClosed(true);
			}
		}
		freeSockId(sockId);
		if (exc != null) {
			throw exc;
		}
	}

	public void send(byte[] buf, int off, int len, long sessionId,
			int channelId, int flags) throws IOException {
		send(buf, off, len, sessionId, channelId, flags, true);
	}

	/**
	 * In non-blocking mode it fails at once when not connected. In blocking mode it waits on this
	 * object's monitor until connected() notifies it; interrupts are swallowed and the loop checks
	 * again. The notifyAll wakes any other waiting senders.
	 */
	public void send(byte[] buf, int off, int len, long sessionId,
			int channelId, int flags, boolean block) throws IOException {
		if (!block) {
			if (!connected) {
				throw new IOException(
						"No connection to sms stack. Sms stack must be down");
			}
			pxMux.send(buf, off, len, sessionId, channelId, flags);
		} else {
			while (!connected) {
				synchronized (this) {
					try {
						if (!connected) wait();
					} catch (java.lang.InterruptedException ie) {
					}
					notifyAll();
				}
			}
			pxMux.send(buf, off, len, sessionId, channelId, flags);
		}
	}

	/**
	 * Writes straight to the multiplexer without waiting for the connection. The stack answers
	 * with an "unbind_resp_status:" frame, which handleUnbindResp turns into an UnbindResp.
	 */
	public void sendUnbind(int sockId) throws IOException {
		pxMux.send(UNBIND_MSG, 0, UNBIND_MSG.length, 0, sockId, 4);
	}

	/**
	 * Records the config and mode before sending anything, so a bind reply that arrives during the
	 * sends can be matched. Each field goes out as its own flag-4 frame in a fixed order. Protocol
	 * and protocol version are skipped when null; the other text fields are sent with an empty
	 * value. On any send failure the id is freed and the exception rethrown, so the caller needs a
	 * new socket.
	 */
	public void initChannel(int sockId, SmscConfig smscConfig, int linkIndex,
			int connectionMode, boolean filterRequests) throws IOException {
		byte[] message = null;
		boolean debug = Traces.def.isEnabled(7);

		smscConfigs.put(sockId, smscConfig);
		sockIdConnectionMode.put(sockId, new Integer(connectionMode));
		try {
			// ------------------------------------------------------------
			// get system type
			String data = SYSTEM_TYPE;
			String systemType = smscConfig.getSystemType();

			if (systemType != null) {
				data = data + systemType;
			}
			message = data.getBytes();

			if (debug) {
				Traces.def
						.logDebug("Sending message configuration to sms stack for system_type: "
								+ data);
			}
			send(message, 0, message.length, 0, sockId, 4);

			// ------------------------------------------------------------
			// get system id
			data = SYSTEM_ID;
			String systemId = smscConfig.getSystemId();

			if (systemId != null) {
				data = data + systemId;
			}
			message = data.getBytes();

			if (debug) {
				Traces.def
						.logDebug("Sending message configuration to sms stack for system_id: "
								+ data);
			}
			send(message, 0, message.length, 0, sockId, 4);

			// ------------------------------------------------------------
			// get password
			data = PASSWORD;

			String password = smscConfig.getPassword();
			if (password != null) {
				data = data + password;
			}
			message = data.getBytes();

			if (debug) {
				// the password value itself is kept out of the traces
				Traces.def
						.logDebug("Sending message configuration to sms stack for password: "
								+ PASSWORD + "****");
			}
			send(message, 0, message.length, 0, sockId, 4);

			// ------------------------------------------------------------
			// get connection mode
			data = CONNECTION_MODE + connectionMode;
			message = data.getBytes();

			if (debug) {
				Traces.def
						.logDebug("Sending message configuration to sms stack for connection_mode: "
								+ data);
			}
			send(message, 0, message.length, 0, sockId, 4);

			// ------------------------------------------------------------
			// get protocol
			data = PROTOCOL;

			String protocol = smscConfig.getProtocol();
			if (protocol != null) {
				data = data + protocol;
				message = data.getBytes();

				if (debug) {
					Traces.def.logDebug(
							"Sending message configuration to sms stack for protocol: "
									+ data);
				}
				send(message, 0, message.length, 0, sockId, 4);
			}

			// ------------------------------------------------------------
			// get protocol version
			data = PROTOCOL_VERSION;

			String protocolVersion = smscConfig.getProtocolVersion();
			if (protocolVersion != null) {
				data = data + protocolVersion;
				message = data.getBytes();

				if (debug) {
					Traces.def.logDebug(
							"Sending message configuration to sms stack for protocol_version: "
									+ data);
				}
				send(message, 0, message.length, 0, sockId, 4);
			}

			// ------------------------------------------------------------
			// get smsc host
			data = SMSC_HOST;
			String remoteHost = smscConfig.getHost();

			if (remoteHost != null) {
				data = data + remoteHost;
			}
			message = data.getBytes();

			if (debug) {
				Traces.def
						.logDebug("Sending message configuration to sms stack for smsc_host: "
								+ data);
			}
			send(message, 0, message.length, 0, sockId, 4);

			// ------------------------------------------------------------
			// get smsc port
			data = SMSC_PORT + smscConfig.getPort();
			message = data.getBytes();

			if (debug) {
				Traces.def
						.logDebug("Sending message configuration to sms stack for smsc_port: "
								+ data);
			}
			send(message, 0, message.length, 0, sockId, 4);

			// ------------------------------------------------------------
			// get link index
			data = LINK_INDEX + linkIndex;
			message = data.getBytes();

			if (debug) {
				Traces.def
						.logDebug("Sending message configuration to sms stack for link_index: "
								+ data);
			}
			send(message, 0, message.length, 0, sockId, 4);

			// ------------------------------------------------------------
			// get address ton
			data = ADDRESS_TON;
			// -1 marks an unset value, which is sent as the bare key "address_ton:".
			if (smscConfig.getAddressTon() != -1) {
				data = data + smscConfig.getAddressTon();
			}
			message = data.getBytes();

			if (debug) {
				Traces.def
						.logDebug("Sending message configuration to sms stack for smsc_address_ton: "
								+ data);
			}
			send(message, 0, message.length, 0, sockId, 4);

			// ------------------------------------------------------------
			// get address npi
			data = ADDRESS_NPI;
			if (smscConfig.getAddressNpi() != -1) {
				data = data + smscConfig.getAddressNpi();
			}
			message = data.getBytes();

			if (debug) {
				Traces.def
						.logDebug("Sending message configuration to sms stack for smsc_address_npi: "
								+ data);
			}
			send(message, 0, message.length, 0, sockId, 4);

			// ------------------------------------------------------------
			// get address range
			data = ADDRESS_RANGE;
			if (smscConfig.getAddressRange() != null) {
				data = data + smscConfig.getAddressRange();
			}

			message = data.getBytes();

			if (debug) {
				Traces.def
						.logDebug("Sending message configuration to sms stack for smsc_address_range: "
								+ data);
			}
			send(message, 0, message.length, 0, sockId, 4);

			// ------------------------------------------------------------
			// get filter requests

			data = FILTER_REQUESTS;
			// The flag is sent in brackets, for example "set_filtering:[true]".
			if (filterRequests) {
				data = data + "[true]";
			} else {
				data = data + "[false]";
			}

			message = data.getBytes();

			if (debug) {
				Traces.def
						.logDebug("Sending message configuration to sms stack for filter_requests: "
								+ data);
			}
			send(message, 0, message.length, 0, sockId, 4);

		} catch (IOException ex) {
			if (Traces.def.isEnabled(7)) {
				Traces.def
						.logDebug("An exception occured while trying to init mux connection: "
								+ ex);
			}
			freeSockId(sockId);
			throw ex; // rethrow this exception
		}
	}

	public String getTracerContext(long sessionId, int channelId, int flags) {
		return null;
	}

	// just dispatch the received bytes to the desired queue depending on sockid
	public void handleProxyData(byte[] data, int offset, int length,
			MuxHeader header) {
		long sessionId = header.getSessionId();
		int sockId = header.getChannelId();
		int flags = header.getFlags();
		QueueIF queue;
		boolean debug = Traces.def.isEnabled(7);
		String hexDump = null;

		if (debug) {
			hexDump = getDataDescription(length, header, sessionId, sockId,
					flags, offset, data);
		}

		switch (flags) {
		case 1:
			if (debug) {
				Traces.def.logDebug(hexDump);
			}
			// classic data
			byte[] copyOfData = new byte[length];
			System.arraycopy(data, offset, copyOfData, 0, length);
			ByteBuffer received = new ByteBuffer(copyOfData);
			queue = (QueueIF) sockIdMessages.get(sockId);
			if (queue != null) {
				try {
					queue.put(received);
				} catch (InterruptedException ex) {
				}
			} else {
				Traces.def
						.logWarn("Ignoring data received message on unused sock id: "
								+ sockId);
			}
			break;

		case 2:
			// close
			if (debug) {
				String detailedHexDump = hexDump + ": CLOSED";
				Traces.def.logDebug(detailedHexDump);
			}
			handleClose(sockId);
			break;

		case 4:
			if (debug) {
				String detailedHexDump = hexDump + ": CONFIGURE";
				Traces.def.logDebug(detailedHexDump);
			}
			// Decoded with the platform default charset. The unbind prefix is tested first, and
			// configure text that matches no prefix is ignored.
			String msgContent = new String(data, offset, length);
			if (msgContent.startsWith(UNBIND_RESP_STATUS)) {
				handleUnbindResp(msgContent, sockId, UNBIND_RESP_STATUS_ID);
			} else if (msgContent.startsWith(BIND_RESP_STATUS)) {
				handleBindResp(msgContent, sockId, BIND_RESP_STATUS_ID);
			} else if (msgContent.startsWith(BIND_RESP_INTERFACE_VERSION)) {
				handleBindResp(msgContent, sockId,
						BIND_RESP_INTERFACE_VERSION_ID);
			}
			break;

		case 130:
			if (debug) {
				String detailedHexDump = hexDump + ": ACK_CLOSED";
				Traces.def.logDebug(detailedHexDump);
			}
			handleCloseAck(sockId);
			break;

		// Any other flag value is answered by closing the channel toward the stack.
		default:
			if (debug) {
				String detailedHexDump = hexDump
						+ ": unsupported data";
				Traces.def.logDebug(detailedHexDump);
			}
			sendCloseError(sockId);
		}
	}

	/**
	 * Only logs when the id is unknown. Local state was already released by the close that sent
	 * the close frame.
	 */
	private void handleCloseAck(int sockId) {
		if (Traces.def.isEnabled(7)) {
			MuxSocket sock = (MuxSocket) muxSockIds
					.get(new Integer(sockId));
			if (sock != null) {
			} else {
				Traces.def
						.logDebug("Received close ack for an unknown channel: "
								+ sockId);
			}
		}
	}

	/**
	 * The stack closed the channel. This method acks with flag 130, using a blocking send, then
	 * releases the id locally without sending a second close frame. A failed local close is
	 * ignored.
	 */
	private void handleClose(int sockId) {
		try {
			if (Traces.def.isEnabled(7)) {
				Traces.def
						.logDebug("Sending close_ack to the sms stack on channel id: "
								+ sockId);
			}
			send(null, 0, 0, 1, sockId, 130);
		} catch (java.io.IOException e) {
			Traces.def
					.logWarn("Failed to ack close sms mux connection (channelId="
							+ sockId + ") to the sms stack");
		}
		try {
			close(sockId, false);
		} catch (java.io.IOException e) {
		}
	}

	/**
	 * Example: "unbind_resp_status: 0" trims to "0", giving status 0. Any exception, such as a bad
	 * number or a missing socket for the id, is caught by the outer handler and logged.
	 */
	private void handleUnbindResp(String msgContent, int sockId, short msgId) {
		try {
			int status = -1;
			String responseStatus = msgContent.substring(
					UNBIND_RESP_STATUS.length()).trim();
			status = Integer.parseInt(responseStatus);

			// create a new unbind response
			UnbindResp unbindResp = new UnbindResp();
			// The sequence number is that of the unbind the connection sent.
			unbindResp.setSequenceNumber(((MuxSocket) muxSockIds.get(new Integer(sockId))).getConnection().unbindSequenceNumber);
			// set its command status
			unbindResp.setCommandStatus(status);

			// log a warning if status is an error
			if (status != 0) {
				Traces.def.logWarn("Unbind failed with status: " + status);
			}

			// push the unbind response in the queue for this sock id
			QueueIF queue = (QueueIF) sockIdMessages.get(sockId);

			if (queue != null) {
				try {
					queue.put(unbindResp.getData());
				} catch (InterruptedException e) {
				} catch (ValueNotSetException e) {
					Traces.def.logWarn("Invalid unbind response: " + e);
				}
			}
		} catch (Exception ex) {
			Traces.def.logErr(
					"An exception occured when trying to handle unbind resp: "
							+ ex, ex);
		}
	}

	/**
	 * The status frame and the version frame both update one cached BindResponse per mode and
	 * config. Only the status frame queues it. The sequence number is always 1.
	 */
	private void handleBindResp(String msgContent, int sockId, short msgId) {
		SmscConfig smscConfig = (SmscConfig) smscConfigs.get(sockId);

		if (smscConfig == null) {
			Traces.def
					.logDebug("No smsc configuration found for channel id: "
							+ sockId + ". Ignoring configuration message");
			return;
		}

		//find bind response from config.
		BindResponse bindResponse = null;

		// An id with no recorded mode gets -1. Nothing is cached under -1, so the switch reaches
		// its default case and the frame is ignored.
		int sockIdConnectionMode = getSockIdConnectionMode(sockId);
		bindResponse = getBindResponse(smscConfig, sockIdConnectionMode);

		// if we did not find a bind response, create one
		if (bindResponse == null) {
			switch (sockIdConnectionMode) {
			case MuxConnectionManager.TRANSMITTER:
				bindResponse = new BindTransmitterResp();
				break;
			case MuxConnectionManager.TRANSCEIVER:
				bindResponse = new BindTranscieverResp();
				break;
			case MuxConnectionManager.RECEIVER:
				bindResponse = new BindReceiverResp();
				break;
			default:
				return;
			}
		}
		if (bindResponse != null) {
			bindResponse.setSequenceNumber(1);
		}

		// add the bind response into the list for this smsc configuration and
		// connection mode
		Hashtable smscResponses = null;
		// Locks the bindResponses map itself, not the instance, to create the per-mode table. The
		// inner put is a single synchronized Hashtable call.
		synchronized (bindResponses) {
			smscResponses = (Hashtable) bindResponses
					.get(sockIdConnectionMode);
			if (smscResponses == null) {
				smscResponses = new Hashtable(4);
				bindResponses.put(sockIdConnectionMode, smscResponses);
			}
		}

		smscResponses.put(smscConfig, bindResponse);
		// if we need to find a response status
		if (msgId == BIND_RESP_STATUS_ID) {
			try {
				int status = -1;
				String responseStatus = msgContent.substring(
						BIND_RESP_STATUS.length()).trim();
				status = Integer.parseInt(responseStatus);
				// set its command status
				bindResponse.setCommandStatus(status);

				// if the status is ok, we indicate that the socket to the sms
				// stack is now
				// opened to the transmitter/receiver/transceiver
				if (status == 0) {
					// look up the socket bound to this sock id
					MuxSocket muxSock = (MuxSocket) muxSockIds
							.get(new Integer(sockId));

					if (muxSock != null) {
						if (IN_USE.equals(muxSock.getState())) {
							MuxConnection conn = muxSock
									.getConnection();
							if (conn != null) {
								conn.setConnected();
							}
						}
					}
				}

				// push the bind response in the queue for this sock id
				QueueIF queue = (QueueIF) sockIdMessages.get(sockId);

				if (queue != null) {
					try {
						queue.put(bindResponse.getData());
					} catch (InterruptedException e) {
					} catch (ValueNotSetException ex) {
						Traces.def.logWarn("Invalid bind response: " + ex);
					}
				}
			} catch (NumberFormatException ex) {
				Traces.def.logWarn("Invalid value for bind response status: "
						+ msgContent);
				return;
			}
		} else if (msgId == BIND_RESP_INTERFACE_VERSION_ID) {
			// we need to handle interface version
			try {
				String interfaceVersion = msgContent.substring(
						BIND_RESP_INTERFACE_VERSION.length()).trim();
				// The version must fit a signed byte. Example: "bind_resp_version: 52" gives 52,
				// while 200 throws NumberFormatException and is logged.
				byte numericInterfaceVersion = Byte
						.parseByte(interfaceVersion);
				bindResponse.setScInterfaceVersion(numericInterfaceVersion);
			} catch (NumberFormatException ex) {
				Traces.def
						.logWarn("Invalid value for interface version: "
								+ msgContent);
				return;
			}
		}
	}

	/**
	 * Returns -1 before initChannel or after the id is freed.
	 */
	private int getSockIdConnectionMode(int sockId) {
		Integer connMode = (Integer) sockIdConnectionMode.get(sockId);

		if (connMode != null) {
			return connMode.intValue();
		} else {
			return -1;
		}
	}

	// just close the socket
	public void handleProxyError(Throwable e, MuxHeader header) {
		// Only headers of type 1 are handled, because the method goes on to read fields through an
		// SmsMuxHeader cast.
		if (header.getType() != 1) { // not a sms header
			return;
		}

		SmsMuxHeader h = (SmsMuxHeader) header;
		long sessionId = h.getSessionId();
		int sockId = h.getChannelId();
		int flags = h.getFlags();
		boolean isLoggable = Traces.def.isEnabled(3);
		String msg = null;
		if (isLoggable) {
			// build the error message
			StringBuffer buf = new StringBuffer();
			buf.append("sms stack error (clid/cliSockId/flags ");
			buf.append(String.valueOf(sessionId));
			buf.append('/');
			buf.append(String.valueOf(sockId));
			buf.append('/');
			buf.append(String.valueOf(flags));
			buf.append(')');
			msg = buf.toString();
			Traces.def.logErr(msg, e);
		}
		sendCloseError(sockId);
	}

	/**
	 * Sends a flag-2 frame with session 0 directly through the multiplexer, without waiting for
	 * the connection, and does not free the id locally.
	 */
	public void sendCloseError(int sockId) {
		if (Traces.def.isEnabled(7)) {
			Traces.def.logDebug("Sending close_error to the sms stack");
		}
		try {
			pxMux.send(null, 0, 0, 0, sockId, 0x02);
		} catch (java.io.IOException error) {
			Traces.def.logWarn("failed to send close_error to the stack",
					error);
		}
	}

	/**
	 * Wakes every sender blocked in send, which can then go on writing.
	 */
	public void connected() {
		synchronized (this) {
			connected = true;
			notifyAll();
		}
		Traces
				.def
				.logNotice("Mux Connection: connected to [" + "host=" + muxHost
						+ ", muxport="
						+ muxPort + "]");
	}

	/**
	 * Woken senders find connected false and wait again. Every known id is closed locally without
	 * sending, which marks even FREE ids FREE again. Then the per-id maps and the bind cache are
	 * replaced with empty ones, while muxSockIds is kept so the ids are reused.
	 */
	public void disconnected() {
		Traces.def
				.logNotice("Mux Connection: disconnected from [" + "host="
						+ muxHost + ", muxport=" + muxPort + "]");

		synchronized (this) {
			connected = false;
			started = false;
			notifyAll();
			Enumeration muxSocks = muxSockIds.keys();

			while (muxSocks.hasMoreElements()) {
				Integer sockId = (Integer) muxSocks.nextElement();

				try {
					close(sockId.intValue(), false);
				} catch (IOException ex) {
				}
			}

			sockIdMessages = new IntHashtable(1);
			sockIdConnectionMode = new IntHashtable(5);
			bindResponses = new IntHashtable(4);
			smscConfigs = new IntHashtable(1);
		}
	}

	/**
	 * Builds one trace line: sock id, direction, length, command name and sequence number for SMS
	 * headers, then the session id, the payload as text, and the payload in hex.
	 */
	private String getDataDescription(int length, MuxHeader header,
			long sessionId, int sockId, int flags, int offset, byte[] data) {
		StringBuffer sb = new StringBuffer();

		sb.append("sockid ").append(sockId);
		SmsUtils.appendSpaces(sb, 10);
		sb.append(" <- ");
		SmsUtils.appendSpaces(sb, 15);
		sb.append(String.valueOf(length));
		SmsUtils.appendSpaces(sb, 20);

		if (header instanceof SmsMuxHeader) {
			SmsMuxHeader h = (SmsMuxHeader) header;
			// adds command name
			int commandNo = h.getCommandNo();
			sb.append(String.valueOf(SmsUtils.getCommandName(commandNo)));
			SmsUtils.appendSpaces(sb, 40);
			sb.append(String.valueOf(h.getSequenceNo()));
		} else {
			sb.append(" - ");
			SmsUtils.appendSpaces(sb, 40);
			sb.append(" - ");
		}

		SmsUtils.appendSpaces(sb, 50);
		// Prints the high 32 bits and the low 16 bits of the session id. Example:
		// 0x0000000500000007 prints "5/7".
		sb.append(String.valueOf(sessionId >> 32)).append('/').append(
				String.valueOf(sessionId & 0xFFFF)).append(" ");
		int count = offset + length;
		for (int i = offset; i < count; ++i) {
			// Bytes from 0x20 to 0x7E are printed as characters and all others as dots. Example:
			// 'a' and 0x0A print "a.", and the hex part that follows prints "61 a " because hex
			// values are not zero-padded.
			char c = (char) data[i];
			if (0x1F < c && c < 0x7F) {
				sb.append((char) data[i]);
			} else {
				sb.append('.');
			}
		}

		sb.append("  ||  ");
		for (int i = offset; i < (length + offset); ++i) {
			sb.append(Integer.toHexString(0xFF & data[i])).append(' ');
		}
		return sb.toString();
	}

}
