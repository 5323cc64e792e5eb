/*
 * Sits between an SMSC and an ESME for one command, in the direction from the SMSC. Each packet
 * from the SMSC is copied and parsed; deliver messages and deliver reports go to the engine, and
 * anything else, or anything that fails to parse, is written to the ESME as raw bytes. The
 * engine's integer result chooses one of three paths: forward the parsed message to the ESME,
 * answer the SMSC directly with a deliver response whose status sits in the low bits, or continue
 * in a pooled thread through run(). While that thread is alive, the synchronized close and error
 * handlers only set flags, which run() examines under the same lock.
 */
package com.caltarex.sms.agent;

import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletEngineException;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.DeliverMessageForEngine;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.DeliverReportForEngine;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxSocket;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.SmsMuxHeader;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.sms.DeliverMessage;
import com.caltarex.proxylet.sms.DeliverReport;
import com.caltarex.proxylet.sms.DeliverResp;
import com.caltarex.proxylet.sms.ResponseMessageException;
import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.ShortMessageResp;
import com.caltarex.proxylet.sms.SmsException;
import com.caltarex.proxylet.sms.UnsupportedMessageException;
import com.caltarex.proxylet.sms.event.DeliverRespEvent;

import java.io.IOException;

/**
 * Runnable so the command itself is the pool task; run() picks its work from the state set before
 * the task is started.
 */
public class SMSCCommand extends Command implements Runnable {

	/**
	 * The constructor is private, so commands are created only through this CommandFactory.
	 */
	public static class Factory implements CommandFactory {
		public Command makeCommand(int clientNo, int muxId, Client client) {
			return new SMSCCommand(clientNo, muxId, client);
		}
	}

	private SMSCCommand(int clientNo, int muxId, Client client) {
		super(clientNo, muxId, client);
		// 33: socket towards the SMSC, 65: socket towards the ESME
		this.smscSocket = client.makeSocket(clientNo, CLIENT_SOCKET_FLAGS);
		this.esmeSocket = client.makeSocket(clientNo, SERVER_SOCKET_FLAGS);

	}

	private PxSocket smscSocket;
	private PxSocket esmeSocket;
	private boolean pxError;
	private boolean pxErrorSource;
	private boolean shutdown;
	private boolean clientClosed;
	private boolean serverClosed;
	/**
	 * Last deliver message or deliver report from the SMSC; run() reprocesses it, and a deliver
	 * response from the ESME is linked back to it.
	 */
	private ShortMessage smscMessage;
	/**
	 * True from just before the pool task starts until run() clears it under the lock; while it is
	 * true, the handlers below only record flags.
	 */
	private boolean threadAlive = false;

	/**
	 * If no background thread is running, the command is closed here; otherwise exitThread() picks
	 * up the flag.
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

	/**
	 * Detaches the command from its client first, then records which side failed; the error is
	 * reported now only when no thread is running.
	 */
	public synchronized void handleProxyError(boolean isClient) {
		client.closeCommand(this);
		pxError = true;
		pxErrorSource = isClient;
		if (threadAlive) {
			return;
		}
		pxError();
	}

	/**
	 * Like clientClosed(), but it also detaches the command from its client before recording the
	 * close.
	 */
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

	/**
	 * Reports the error for this command's socket id with the recorded side, then marks the
	 * command shut down.
	 */
	private void pxError() {
		client.sendCloseError(clientSockId, pxErrorSource);
		this.close();
	}

	/**
	 * Only the shutdown flag changes; exitThread() returns true on it from then on.
	 */
	protected void close() {
		shutdown = true;
	}

	private void sendDataToSMSC(byte[] data) throws IOException {
		if (data == null)
			return;
		smscSocket.getOutputStream().write(data);
		smscSocket.getOutputStream().flush();
	}

	private void sendDataToSMSC(byte[] data, int offset, int length) throws IOException {
		if (data == null)
			return;
		smscSocket.getOutputStream().write(data, offset, length);
		smscSocket.getOutputStream().flush();
	}

	/**
	 * Writes the parsed message rather than raw bytes; a null message is skipped.
	 */
	private void sendMessageToESME(ShortMessage message) throws IOException {
		if (message == null)
			return;
		message.writeTo(esmeSocket.getOutputStream());
	}

	private void sendDataToESME(byte[] data) throws IOException {
		if (data == null)
			return;
		esmeSocket.getOutputStream().write(data);
		// Flushed after each write so the packet is not held in a buffer.
		esmeSocket.getOutputStream().flush();
	}

	private void sendDataToESME(byte[] data, int offset, int length) throws IOException {
		if (data == null)
			return;
		esmeSocket.getOutputStream().write(data, offset, length);
		esmeSocket.getOutputStream().flush();
	}

	/**
	 * Asks the engine about a fresh deliver report in foreground mode (false); an engine exception
	 * returns before anything is sent. -2 defers to run(), and -1 forwards the report to the ESME.
	 * A value with bit 31 or bit 30 set answers the SMSC with a deliver response.
	 */
	private void handleDeliverReport(DeliverReportForEngine msg) {
		int result;
		try {
			result = engine.handleDeliverReport(msg, false);
		} catch (ProxyletEngineException pee) {
			this.handleException(pee, false);
			return;
		}
		// -2: processing goes on in a background thread
		if (result == -2) {
			// Set before the pool starts the task, because run() reads it straight away.
			this.state = HANDLE_DELIVER_REPORT;
			try {
				// Raised before start so that a close arriving during start-up is left to the
				// thread; cleared again if the pool refuses the task.
				threadAlive = true;
				SmsAgent.getThreadPool().start(this);
			} catch (Exception e) {
				threadAlive = false;
				this.handleException(e, false);
				return;
			}
		} else {
			// -1: forward the report as is
			if (result == -1) {
				try {
					this.sendDeliverReport(msg);
				} catch (IOException ioe) {
					this.handleException(ioe, false);
				}
			} else {
				int status;
				// reject case: the low bits carry the response status
				if ((result & 0x80000000) == 0x80000000) {
					status = result & ~0x80000000;
					try {
						DeliverResp deliverResp = this.sendDeliverResp(status, msg);
						msg.fireDeliverRespEvent(new DeliverRespEvent(this, deliverResp));
					} catch (IOException e) {
						this.handleException(e, false);
					}
				} else
				// reject case
				if ((result & 0x40000000) == 0x40000000) {
					status = result & ~0x40000000;
					try {
						this.sendDeliverResp(status, msg);
					} catch (IOException e) {
						this.handleException(e, false);
					}
				}
			}

		}
	}

	/**
	 * Pool-thread counterpart of handleDeliverReport in background mode (true), with the same -1
	 * and mask handling but no -2 branch.
	 */
	private void handleBgDeliverReport(DeliverReportForEngine msg) {
		int result;
		try {
			result = engine.handleDeliverReport(msg, true);
		} catch (ProxyletEngineException e) {
			this.handleException(e, false);
			return;
		}
		try {
			if (-1 == result) {
				this.sendDeliverReport(msg);
			} else if ((result & 0x80000000) == 0x80000000) {
				DeliverResp respMsg = this.sendDeliverResp(result & ~0x80000000, msg);
				msg.fireDeliverRespEvent(new DeliverRespEvent(this, respMsg));

			} else if ((result & 0x40000000) == 0x40000000) {
				this.sendDeliverResp(result & ~0x40000000, msg);
			}
		} catch (IOException e) {
			this.handleException(e, false);
			return;
		}
	}

	/**
	 * The same dispatch as for reports, applied to deliver messages; here the engine exception is
	 * caught around the whole body.
	 */
	private void handleDeliverMessage(DeliverMessageForEngine msg) {
		try {
			int result = engine.handleDeliverMessage(msg, false);
			int status;
			// -2: processing goes on in a background thread
			if (-2 == result) {
				// run() treats both deliver states alike, because handleSMSCMessage() chooses the
				// handler from the stored message's type.
				this.state = HANDLE_DELIVER_MSG;
				try {
					threadAlive = true;
					SmsAgent.getThreadPool().start(this);
				} catch (Exception e) {
					threadAlive = false;
					this.handleException(e, false);
					return;
				}
			} else if (-1 == result) {
				try {
					this.sendDeliverMessage(msg);
				} catch (IOException e) {
					this.handleException(e, false);
				}
			} else {
				// reject case: the low bits carry the response status
				if ((result & 0x80000000) == 0x80000000) {
					status = result & ~0x80000000;
					try {
						DeliverResp deliverResp = this.sendDeliverResp(status, msg);
						msg.fireDeliverRespEvent(new DeliverRespEvent(this, deliverResp));
					} catch (IOException e) {
						this.handleException(e, false);
					}

				} else
				// reject case
				if ((result & 0x40000000) == 0x40000000) {
					status = result & ~0x40000000;
					try {
						this.sendDeliverResp(status, msg);
					} catch (IOException e) {
						this.handleException(e, false);
					}
				}

			}
		} catch (ProxyletEngineException pee) {
			this.handleException(pee, false);
		}
	}

	/**
	 * Runs on the pool thread with background mode true; the result handling matches
	 * handleBgDeliverReport.
	 */
	private void handleBgDeliverMessage(DeliverMessageForEngine msg) {
		int result;
		try {
			result = engine.handleDeliverMessage(msg, true);
		} catch (ProxyletEngineException e) {
			this.handleException(e, false);
			return;
		}
		try {
			if (-1 == result) {
				this.sendDeliverMessage(msg);
			} else if ((result & 0x80000000) == 0x80000000) {
				DeliverResp deliverResp = this.sendDeliverResp(result & ~0x80000000,
						msg);
				msg.fireDeliverRespEvent(new DeliverRespEvent(this, deliverResp));
			} else if ((result & 0x40000000) == 0x40000000) {
				this.sendDeliverResp(result & ~0x40000000, msg);
			}
		} catch (IOException e) {
			this.handleException(e, false);
			return;
		}
	}

	/**
	 * Writes the parsed report to the ESME, not the received bytes.
	 */
	private void sendDeliverReport(DeliverReport msg) throws IOException {
		msg.writeTo(esmeSocket.getOutputStream());
	}

	private void sendDeliverMessage(DeliverMessage msg) throws IOException {
		msg.writeTo(esmeSocket.getOutputStream());
	}

	/**
	 * The deliver response goes back to the SMSC and records that a response was sent. Example:
	 * agent hash 1234 and counter 7 give the id nx12347, with the parts joined directly.
	 */
	private DeliverResp sendDeliverResp(int status, ShortMessage orginMsg) throws IOException {
		DeliverResp deliverResp = client.getShortMessageManager().newDeliverResp(status, orginMsg);
		deliverResp.setMessageId("nx" + client.getAgent().hashCode() + client.getCounter());
		deliverResp.writeTo(smscSocket.getOutputStream());
		sentResponse = true;
		return deliverResp;

	}

	/**
	 * ESME data is not handled by this command.
	 */
	public void handleESMEData(byte[] data, int offset, int len, SmsMuxHeader header) {
		return;
	}

	/**
	 * Copies len bytes from offset into an array of their own before parsing; that copy is what
	 * any raw forward sends.
	 */
	public void handleSMSCData(byte[] data, int offset, int len, SmsMuxHeader header) {
		int sequenceNo = header.getSequenceNo();
		int commandId = header.getCommandNo();

		byte[] smscData = new byte[len];
		System.arraycopy(data, offset, smscData, 0, len);

		// Each of the three exception types leads to the copied bytes being forwarded to the ESME
		// unchanged.
		try {
			// construct and handle ShortMessage
			ShortMessage msg = client.getShortMessageManager()
					.makeShortMessage(smscData, header.getSequenceNo());
			this.handleSMSCMessage(msg, smscData);

		} catch (ResponseMessageException e) {
			// An exception occurs during short message construction
			// (It was just a message response)
			// Just forward data to ESME
			debug("SMSC data is a message response. Just forwarding");
			try {
				this.sendDataToESME(smscData);
			} catch (IOException e1) {
				this.handleException(e1, false);
				return;
			}
		} catch (UnsupportedMessageException e) {
			debug("SMSC data type not supported. Just forwarding");
			try {
				this.sendDataToESME(smscData);
			} catch (IOException e1) {
				this.handleException(e1, false);
				return;
			}
		} catch (SmsException e) {
			// Just forward data to ESME
			// And return
			debug("<-3 An exception occured when trying to construct shortMessage. Just forwarding: " + e);
			try {
				this.sendDataToESME(smscData);
			} catch (IOException e1) {
				this.handleException(e1, false);
				return;
			}
		}
	}

	/**
	 * Counts every parsed SMSC message. Deliver reports are tested first, so a message that is
	 * both a report and a deliver message takes the report path; any other type is forwarded as
	 * the raw bytes.
	 */
	private void handleSMSCMessage(ShortMessage msg, byte[] data) {
		// for statistics
		client.getAgent().incrementSMSCMessagesCounter();

		if (msg instanceof DeliverReportForEngine) {
			debug("SMSC data is a deliver report: " + msg);

			// Stored before processing because the background thread reads the message back from
			// this field.
			smscMessage = msg;
			this.handleDeliverReport((DeliverReportForEngine) smscMessage);
		} else if (msg instanceof DeliverMessageForEngine) {
			debug("SMSC data is a deliver: " + msg);

			smscMessage = msg;
			this.handleDeliverMessage((DeliverMessageForEngine) msg);
		} else {
			debug("SMSCData data not supported. Just forwarding.");

			try {
				this.sendDataToESME(data);
			} catch (IOException e1) {
				this.handleException(e1, false);
				return;
			}
		}
	}

	/**
	 * Passes an ESME response through to the SMSC. A deliver response is first tied to the stored
	 * message and announced through its event; statuses 0 and -1 are not logged as bad.
	 */
	private void handleESMEResponse(ShortMessageResp msg, byte[] data) {
		if (msg instanceof DeliverResp) {
			if ((msg.getStatus() != 0) && (msg.getStatus() != -1)) {
				debug("Received a deliver response with bad status: " + msg.getStatus() + " -> " + msg);
			}
			if (smscMessage != null) {
				((DeliverResp) msg).setOriginalMessage(smscMessage);
				smscMessage.fireDeliverRespEvent(new DeliverRespEvent(this, (DeliverResp) msg));
			}
		}
		try {
			this.sendDataToSMSC(data);
		} catch (IOException e1) {
			this.handleException(e1, true);
		}
	}

	/**
	 * Called from run(). A deliver message is tested first here; a stored message of neither type
	 * is written to the ESME as is.
	 */
	private void handleSMSCMessage() {
		if (smscMessage instanceof DeliverMessageForEngine)
			this.handleBgDeliverMessage((DeliverMessageForEngine) smscMessage);
		else if (smscMessage instanceof DeliverReportForEngine)
			this.handleBgDeliverReport((DeliverReportForEngine) smscMessage);
		else
			try {
				this.sendMessageToESME(smscMessage);
			} catch (IOException e1) {
				this.handleException(e1, true);
				return;
			}
	}

	private void debug(String error) {
		Traces.def.logDebug(error);
	}

	/**
	 * Acts on the first set flag in the order shutdown, client close, server close, proxy error;
	 * so a client close hides a pending proxy error report. In the waiting state it also stops
	 * once a response has been sent.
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
		// state 4: waiting for the ESME response
		if (state == WAITING_ESME_RESP && sentResponse) {
			return true;
		}
		return false;
	}

	/**
	 * Performs the deferred step, then polls exitThread() until it says stop or the elapsed time
	 * passes getCommandTimeout() milliseconds.
	 */
	public void run() {
		long current = System.currentTimeMillis();
		do {
			switch (state) {
			case HANDLE_DELIVER_MSG:
			case HANDLE_DELIVER_REPORT:
				// Runs only once, because the state changes to waiting right after.
				this.handleSMSCMessage();
				this.state = WAITING_ESME_RESP;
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
			// Cleared before the last check, so a handler called after this point closes by itself
			// instead of waiting for the thread.
			threadAlive = false;
			exitThread();
		}
		// Example: with a timeout of 3000, the loop stops on the first check after more than 3000
		// ms. If the command was still waiting, the warning names the pending message.
		if (Traces.def.isEnabled(4)) {
			if (this.state == WAITING_ESME_RESP)
				Traces.def.logWarn("Timeout occured while waiting for ESME resp for message: " + smscMessage);
			else
				Traces.def.logWarn("Timeout occured");
		}
	}
}
