/*
 * Sits between an ESME and an SMSC for one command: each packet from the ESME is copied and
 * parsed, submit messages go to the engine, and anything else, or anything that fails to parse, is
 * written to the SMSC as raw bytes. The engine's integer result chooses one of three paths:
 * forward the message, answer the ESME directly with a response whose status sits in the low bits,
 * or finish the work in a pooled thread through run(). While that thread is alive, the
 * synchronized close and error handlers only record flags, and run() acts on them under the same
 * lock. A close is therefore carried out either by the handler or by the thread.
 */
package com.caltarex.sms.agent;

import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletEngineException;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SubmitMessageForEngine;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxSocket;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.SmsMuxHeader;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.sms.ResponseMessageException;
import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.ShortMessageResp;
import com.caltarex.proxylet.sms.SmsException;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.SubmitMessageResp;
import com.caltarex.proxylet.sms.UnsupportedMessageException;
import com.caltarex.proxylet.sms.event.SubmitMessageRespEvent;

import java.io.IOException;

/**
 * Runnable so the command itself is the pool task; run() switches on the state field that is set
 * just before the task is started.
 */
public class ESMECommand extends Command implements Runnable {

	/**
	 * Commands are created only through this CommandFactory, since the constructor is private.
	 */
	public static class Factory implements CommandFactory {
		public Command makeCommand(int clientNo, int muxId, Client client) {
			return new ESMECommand(clientNo, muxId, client);
		}
	}

	private ESMECommand(int clientNo, int muxId, Client client) {
		super(clientNo, muxId, client);
		// 33: socket towards the SMSC, 65: socket towards the ESME
		this.smscSocket = client.makeSocket(clientNo, CLIENT_SOCKET_FLAGS);
		this.esmeSocket = client.makeSocket(clientNo, SERVER_SOCKET_FLAGS);

	}

	private PxSocket smscSocket;
	private PxSocket esmeSocket;
	/**
	 * Set by handleProxyError; pxError() acts on it either at once or later from exitThread().
	 */
	private boolean pxError;
	/**
	 * Which side reported the proxy error, passed unchanged to sendCloseError.
	 */
	private boolean pxErrorSource;
	/**
	 * Raised only by close(); it is the first condition exitThread() checks, so once set the
	 * background loop ends on its next check.
	 */
	private boolean shutdown;
	private boolean clientClosed;
	private boolean serverClosed;
	/**
	 * Last submit message taken from the ESME; the background thread reprocesses it, and a submit
	 * response from the SMSC is linked back to it.
	 */
	private ShortMessage esmeMessage;
	/**
	 * True from just before the task is handed to the pool until run() clears it under the lock;
	 * while it is true, the close handlers leave the closing to run().
	 */
	private boolean threadAlive = false;

	/**
	 * Records the close and, when no background thread is running, closes immediately; otherwise
	 * exitThread() sees the flag on its next check.
	 */
	public synchronized void clientClosed() {
		clientClosed = true;
		if (threadAlive) {
			return;
		}
		this.close();
	}

	public void handleAck(int size) {
	}

	public synchronized void handleProxyError(boolean isClient) {
		// The command is detached from its client before the flags are set, whether or not the
		// thread is still running.
		client.closeCommand(this);
		pxError = true;
		pxErrorSource = isClient;
		if (threadAlive) {
			return;
		}
		// No thread will read the flags, so the error is reported and the command closed here.
		pxError();
	}

	public synchronized void handleClientClose() {
		client.closeCommand(this);
		clientClosed = true;
		if (threadAlive) {
			return;
		}
		this.close();
	}

	public synchronized void handleServerClose() {
		serverClosed = true;
		if (threadAlive) {
			return;
		}
		this.close();
	}

	private void pxError() {
		// Reports the failure for this command's socket id, then marks the command shut down.
		client.sendCloseError(clientSockId, pxErrorSource);
		this.close();
	}

	protected void close() {
		// Closing only raises the flag that ends the background loop; the sockets are not touched
		// here.
		shutdown = true;
	}

	/**
	 * Asks the engine about a fresh submit message in foreground mode (false) and dispatches on
	 * the result. -2 hands the rest to run(), and -1 forwards the message. A value with bit 31 or
	 * bit 30 set is answered to the ESME with the status taken from the remaining bits.
	 */
	private void handleSubmitMessage(SubmitMessageForEngine msg) {
		int result, status;
		try {
			result = engine.handleSubmitMessage(msg, false);
			// -2: processing goes on in a background thread
			if (-2 == result) {
				// Set before the pool starts the task, because run() switches on it at once.
				this.state = HANDLE_SUBMIT_MSG;
				try {
					// Raised before start so that a close arriving while the task starts is
					// deferred to the thread; it is reset if start throws.
					threadAlive = true;
					SmsAgent.getThreadPool().start(this);
				} catch (Exception e) {
					threadAlive = false;
					this.handleException(e, true);
				}
			} else if (-1 == result) {
				// -1: forward the message as is
				try {
					this.sendSubmitMessage(msg);
				} catch (IOException ioe) {
					this.handleException(ioe, true);
				}
			} else {
				// reject case: the low bits carry the response status
				if ((result & 0x80000000) == 0x80000000) {
					status = result & ~0x80000000;
					try {
						SubmitMessageResp submitResp = this.sendSubmitMessageResp(status, msg);
						msg.fireSubmitMessageRespEvent(new SubmitMessageRespEvent(this, submitResp));
					} catch (IOException e) {
						this.handleException(e, false);
					}
				} else
				// reject case
				if ((result & 0x40000000) == 0x40000000) {
					status = result & ~0x40000000;
					try {
						this.sendSubmitMessageResp(status, msg);
					} catch (IOException e) {
						this.handleException(e, false);
					}
				}
			}
		} catch (ProxyletEngineException e) {
			this.handleException(e, true);
		}
	}

	/**
	 * Runs on the pool thread with background mode true and uses the same dispatch as
	 * handleSubmitMessage, but has no -2 branch. An engine exception returns before anything is
	 * sent.
	 */
	private void handleBgSubmitMessage(SubmitMessageForEngine msg) {
		int result;
		try {
			result = engine.handleSubmitMessage(msg, true);
		} catch (ProxyletEngineException e) {
			this.handleException(e, true);
			return;
		}
		try {
			if (-1 == result) {
				this.sendSubmitMessage(msg);
			} else if ((result & 0x80000000) == 0x80000000) {
				SubmitMessageResp respMsg = this.sendSubmitMessageResp(result & ~0x80000000, msg);
				msg.fireSubmitMessageRespEvent(new SubmitMessageRespEvent(this, respMsg));

			} else if ((result & 0x40000000) == 0x40000000) {
				this.sendSubmitMessageResp(result & ~0x40000000, msg);
			}
		} catch (IOException e) {
			this.handleException(e, true);
			return;
		}
	}

	/**
	 * Writes the parsed message rather than the received bytes.
	 */
	private void sendSubmitMessage(SubmitMessage msg) throws IOException {
		msg.writeTo(smscSocket.getOutputStream());
	}

	private void sendDataToSMSC(byte[] data) throws IOException {
		if (data == null)
			return;
		// Flushed after each write so the bytes leave at once.
		smscSocket.getOutputStream().write(data);
		smscSocket.getOutputStream().flush();
	}

	private void sendDataToSMSC(byte[] data, int offset, int length) throws IOException {
		if (data == null)
			return;
		smscSocket.getOutputStream().write(data, offset, length);
		smscSocket.getOutputStream().flush();
	}

	private void sendDataToESME(byte[] data) throws IOException {
		if (data == null)
			return;
		esmeSocket.getOutputStream().write(data);
		esmeSocket.getOutputStream().flush();
	}

	private void sendMessageToSMSC(ShortMessage message) throws IOException {
		if (message == null)
			return;
		message.writeTo(smscSocket.getOutputStream());
	}

	/**
	 * Builds the response through the client's manager, gives it a generated id, writes it to the
	 * ESME and records that a response went out. Example: agent hash 1234 and counter 7 give the
	 * id nx12347, with no separator between the parts.
	 */
	private SubmitMessageResp sendSubmitMessageResp(int status, SubmitMessage orginMsg) throws IOException {
		SubmitMessageResp submitResp = client.getShortMessageManager().newSubmitMessageResp(status, orginMsg);
		submitResp.setMessageId("nx" + client.getAgent().hashCode() + client.getCounter());
		submitResp.writeTo(esmeSocket.getOutputStream());
		sentResponse = true;
		return submitResp;

	}

	/**
	 * SMSC data is not handled by this command.
	 */
	public void handleSMSCData(byte[] data, int offset, int len, SmsMuxHeader header) {
		return;
	}

	/**
	 * Copies the packet out of the caller's buffer into an array of exactly len bytes, which both
	 * the parser and any raw forward use.
	 */
	public void handleESMEData(byte[] data, int offset, int len, SmsMuxHeader header) {
		int sequenceNo = header.getSequenceNo();
		int commandId = header.getCommandNo();

		byte[] esmeData = new byte[len];
		System.arraycopy(data, offset, esmeData, 0, len);

		// Each of the three exception types leads to the copied bytes being forwarded to the SMSC
		// unchanged.
		try {
			// construct and handle ShortMessage
			ShortMessage msg = client.getShortMessageManager().makeShortMessage(esmeData, header.getCommandNo());
			msg.setSmscConfig(client.getSmscConfig(clientSockId));
			this.handleESMEMessage(msg, esmeData);

		} catch (ResponseMessageException e) {
			// An exception occurs during short message construction
			// (It was just a message response)
			// Just forward data to SMSC
			debug("ESME data is a message response: " + e.getResponse() + ". Just forwarding");
			try {
				this.sendDataToSMSC(esmeData);
			} catch (IOException e1) {
				this.handleException(e1, true);
				return;
			}
		} catch (UnsupportedMessageException e) {
			debug("ESME data type not supported. Just forwarding");
			try {
				this.sendDataToSMSC(esmeData);
			} catch (IOException e1) {
				this.handleException(e1, true);
				return;
			}
		} catch (SmsException e) {
			// Just forward data to SMSC
			// And return
			debug("1-> An exception occured when trying to construct shortMessage. Just forwarding: " + e);
			try {
				this.sendDataToSMSC(esmeData);
			} catch (IOException e1) {
				this.handleException(e1, true);
				return;
			}
		}
	}

	/**
	 * Counts every parsed ESME message, then keeps and engine-processes only submit messages;
	 * other types go to the SMSC as the raw bytes.
	 */
	public void handleESMEMessage(ShortMessage msg, byte[] data) {
		// for statistics
		client.getAgent().incrementESMEMessagesCounter();

		if (msg instanceof SubmitMessageForEngine) {
			// Stored before processing because the background thread reads the message back from
			// this field.
			esmeMessage = msg;
			debug("ESME data is a submit message: " + msg);
			this.handleSubmitMessage((SubmitMessageForEngine) msg);
		} else {
			debug("ESME data not supported. Just forwarding.");
			try {
				this.sendDataToSMSC(data);
			} catch (IOException e1) {
				this.handleException(e1, false);
			}
		}
	}

	/**
	 * Passes an SMSC response through to the ESME. A submit response is first tied to the stored
	 * submit message and announced through its event; statuses 0 and -1 are not logged as bad.
	 */
	private void handleSMSCResponse(ShortMessageResp msg, byte[] data) {
		if (msg instanceof SubmitMessageResp) {

			if ((msg.getStatus() != 0) && (msg.getStatus() != -1)) {
				debug("Received a submit response with bad status: " + msg.getStatus() + " -> " + msg);
			}

			if (esmeMessage != null) {
				((SubmitMessageResp) msg).setOriginalMessage(esmeMessage);
				esmeMessage.fireSubmitMessageRespEvent(new SubmitMessageRespEvent(this, (SubmitMessageResp) msg));
			}

		}
		try {
			this.sendDataToESME(data);
			// Lets exitThread() end the wait once the command is in the waiting state.
			sentResponse = true;
		} catch (IOException e1) {
			this.handleException(e1, false);
		}
	}

	/**
	 * Called from run() to reprocess the stored message; a message that is not a submit is written
	 * to the SMSC as is.
	 */
	private void handleESMEMessage() {
		if (esmeMessage instanceof SubmitMessageForEngine)
			this.handleBgSubmitMessage((SubmitMessageForEngine) esmeMessage);
		else
			try {
				this.sendMessageToSMSC(esmeMessage);
			} catch (IOException e1) {
				this.handleException(e1, true);
				return;
			}
	}

	private void debug(String error) {
		Traces.def.logDebug(error);
	}

	/**
	 * Checks the flags in a fixed order and acts on the first one set. For example, with
	 * clientClosed and pxError both set, the command is closed without sending the close error.
	 * Returns false only while nothing was recorded and no response has been sent in the waiting
	 * state.
	 */
	private boolean exitThread() {
		if (shutdown)
			return true;
		if (clientClosed) {
			this.close();
			return true;
		}
		if (serverClosed) {
			this.close();
			return true;
		}
		if (pxError) {
			pxError();
			return true;
		}
		// state 5: waiting for the SMSC response
		if (state == WAITING_SMSC_RESP && sentResponse) {
			return true;
		}
		return false;
	}

	/**
	 * Pool task body: it performs the deferred step once, then polls exitThread() until it asks to
	 * stop or more than getCommandTimeout() milliseconds have passed since the start.
	 */
	public void run() {
		long current = System.currentTimeMillis();
		do {
			switch (state) {
			case HANDLE_SUBMIT_MSG:
				// Runs at most once, since the state moves to waiting right after.
				this.handleESMEMessage();
				this.state = WAITING_SMSC_RESP;
				break;
			}
			// Checked under the lock that the close handlers take, so a flag they set is either
			// seen here or finds threadAlive cleared and closes at once.
			synchronized (this) {
				if (exitThread()) {
					threadAlive = false;
					return;
				}
			}
		}
		while ((System.currentTimeMillis() - current) <= client.getCommandTimeout());
		// a close recorded since the last check is acted on now
		synchronized (this) {
			// Cleared before the final check, so any handler called after this point closes by
			// itself.
			threadAlive = false;
			exitThread();
		}
		// Example: with a timeout of 5000, the loop ends on the first check after more than 5000
		// ms. If the command was still waiting, the warning names the pending message.
		if (Traces.def.isEnabled(4)) {
			if (this.state == WAITING_SMSC_RESP)
				Traces.def.logWarn("Timeout occured while waiting for SMSC resp for message: " + esmeMessage);
			else
				Traces.def.logWarn("Timeout occured");
		}
	}
}
