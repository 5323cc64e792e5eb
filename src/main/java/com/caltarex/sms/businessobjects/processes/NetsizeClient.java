/*
 * Sends and receives SMS through CAGEndpoint broker connections built from settings read by
 * setProperties. start calls bind, which opens an asynchronous receiver endpoint only when
 * receiverConnection is set, and starts a NetsizePoller thread. That thread loops on Get: it logs
 * delivery notifications, and it turns incoming messages into SMSDeliver objects passed to
 * receivedMessage. Each sendToSMSC call opens its own synchronous transmitter endpoint, sends a
 * login frame and an SMS frame together in one array, reads the reply through WaitForResponse and
 * closes the endpoint. On a receive error the poller calls bindReceiver, which starts a fresh
 * poller thread, and the old one returns; stop flags only the poller held in poll at that moment.
 */
package com.caltarex.sms.businessobjects.processes;

import alcatel.tess.hometop.gateways.utils.Config;

import com.netsize.agendpoint.CAGArray;
import com.netsize.agendpoint.CAGDateTime;
import com.netsize.agendpoint.CAGEndpoint;
import com.netsize.agendpoint.CAGFrame;
import com.netsize.agendpoint.iAGConstants;
import com.netsize.agendpoint.iAGEndpointConstants;
import com.netsize.nsg.constants.iAGSmsConstants;
import com.netsize.nsg.constants.iAGSmsExtConstants;
import com.caltarex.proxylet.sms.DeliverMessage;
import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.sms.SmsHandler;
import com.caltarex.sms.businessobjects.databeans.SMSDeliver;

/**
 * Implements the constant interfaces so the AG_* slot names and parameters can be used without
 * qualification.
 */
public class NetsizeClient
	extends SMSCClient
	implements
	iAGSmsConstants,
	iAGSmsExtConstants,
	iAGConstants,
	iAGEndpointConstants {

	/**
	 * Selects which configured endpoint name createEndpoint writes; any value other than
	 * TRANSMITTER is treated as the receiver.
	 */
	protected static final int TRANSMITTER = 1;
	protected static final int RECEIVER = 2;

	// Configuration properties
	protected String server;
	protected int port;
	protected String transEndpoint;
	protected String rcvEndpoint;
	protected String login;
	protected String password;
	protected String proxyIp;
	protected int proxyPort;
	protected String proxyLogin;
	protected String proxyPassword;
	protected String asyncPeerName;
	protected String syncPeerName;
	protected boolean encrypt;

	/**
	 * Replaced on every bindReceiver call; each poller keeps its own reference to the endpoint it
	 * was started with.
	 */
	protected CAGEndpoint oEndpointReceive = null;
	protected NetsizePoller poll = null;

	/**
	 * Milliseconds the poller sleeps after an empty-queue result; setProperties overwrites it,
	 * with 10000 as the fallback there too.
	 */
	protected int pollingPeriod = 10000;

	public NetsizeClient() {
	}

	/**
	 * A RuntimeException is logged here and rethrown; an SMSCLinkException from bind passes
	 * through unlogged, since bindReceiver already logs it.
	 */
	public void start() throws SMSCLinkException {
		try {
			bind();
		} catch (RuntimeException e) {
			deflog.logErr("Cannot bind to Netsize gateway: " + e, e);
			throw e;
		}
	}

	/**
	 * Sets the stop flag on the current poller; that thread exits only after its current Get or
	 * sleep finishes.
	 */
	public void stop() {
		super.stop();
		if (poll != null) {
			poll.stopPolling();
		}
	}

	public void reload() {
	}

	/**
	 * Only the receiver is bound up front, because sendToSMSC opens a transmitter endpoint for
	 * each message.
	 */
	public void bind() throws SMSCLinkException {
		if (receiverConnection) {
			bindReceiver();
		}
	}

	/**
	 * All reads share one try block, so an exception on one key leaves that field and every later
	 * field at its previous value.
	 */
	public void setProperties(Config prop) {
		super.setProperties(prop);
		try {
			server = prop.getString("smsclient.NSZHost");
			port = prop.getInt("smsclient.NSZPort", 38000);
			transEndpoint = prop.getString("smsclient.NSZTransEndpoint", "");
			rcvEndpoint = prop.getString("smsclient.NSZRcvEndpoint", "");
			login = prop.getString("smsclient.NSZLogin", "");
			password = prop.getString("smsclient.NSZPassword", "");
			proxyIp = prop.getString("smsclient.NSZProxyIp", "");
			proxyPort = prop.getInt("smsclient.NSZProxyPort", 3128);
			proxyLogin = prop.getString("smsclient.NSZProxyLogin", "");
			proxyPassword = prop.getString("smsclient.NSZProxyPassword", "");
			encrypt = prop.getBoolean("smsclient.NSZEncrypt", false);
			pollingPeriod = prop.getInt("smsclient.NSZPollingPeriod", 10000);
			asyncPeerName =
				prop.getString("smsclient.NSZAsyncPeerName", "AGSMSExt^Netsize");
			syncPeerName =
				prop.getString("smsclient.NSZSyncPeerName", "AGSMSExt^Netsize");

		} catch (Exception e) {
			deflog.logErr("Configuration error: " + e);
		}
	}

	/**
	 * Builds the open frame for one endpoint. sync picks syncPeerName with communication mode 0,
	 * otherwise asyncPeerName with mode 1; type picks the endpoint name.
	 */
	protected CAGEndpoint createEndpoint(boolean sync, int type)
		throws SMSCLinkException {
		deflog.logDebug("Creating end point to Netsize");
		CAGEndpoint oEndpoint = new CAGEndpoint();
		CAGFrame oOpenFrame = new CAGFrame();
		oOpenFrame.SetSlotValue(AG_BROKER_ADDRESS_PARAM, server);
		oOpenFrame.SetSlotValue(AG_BROKER_PORT_PARAM, port);
		String kind;
		if (type == TRANSMITTER) {
			kind = "transmitter endpoint: " + transEndpoint;
			oOpenFrame.SetSlotValue(AG_ENDPOINT_NAME_PARAM, transEndpoint);
		} else {
			kind = "receiver endpoint: " + rcvEndpoint;
			oOpenFrame.SetSlotValue(AG_ENDPOINT_NAME_PARAM, rcvEndpoint);
		}
		oOpenFrame.SetSlotValue(AG_TIMEOUT_PARAM, 10000);
		
		// synchronous or asynchronous communication mode
		if (sync) {
			oOpenFrame.SetSlotValue(AG_PEER_NAME_PARAM, syncPeerName);
			oOpenFrame.SetSlotValue(
				AG_COMMUNICATION_MODE_PARAM,
				(byte) 0);
		} else {
			oOpenFrame.SetSlotValue(AG_PEER_NAME_PARAM, asyncPeerName);
			oOpenFrame.SetSlotValue(
				AG_COMMUNICATION_MODE_PARAM,
				(byte) 1);
		}

		// This channel type is always replaced below: it ends as 5 only with a proxy and no
		// encryption, otherwise 0.
		oOpenFrame.SetSlotValue(
			AG_CHANNEL_TYPE_PARAM,
			(byte) 5);

		// The encryption slot is written only when encrypt is true; otherwise it is absent from
		// the frame.
		if (encrypt) {
			oOpenFrame.SetSlotValue(
				AG_ENCRYPTION_PARAM,
				(byte) 2);
		}

		// A proxy is configured only when proxyIp is non-empty; the "" default therefore means a
		// direct connection.
		if (!"".equals(proxyIp)) {
			if (!encrypt) {
				oOpenFrame.SetSlotValue(
					AG_CHANNEL_TYPE_PARAM,
					(byte) 5);
			} else {
				oOpenFrame.SetSlotValue(
					AG_CHANNEL_TYPE_PARAM,
					(byte) 0);
			}
			oOpenFrame.SetSlotValue(AG_PROXY_ADDRESS_PARAM, proxyIp);
			oOpenFrame.SetSlotValue(AG_PROXY_PORT_PARAM, proxyPort);
			oOpenFrame.SetSlotValue(AG_PROXY_USER_LOGIN, proxyLogin);
			oOpenFrame.SetSlotValue(AG_PROXY_USER_PASSWORD, proxyPassword);

		} else {
			oOpenFrame.SetSlotValue(
				AG_CHANNEL_TYPE_PARAM,
				(byte) 0);
		}

		deflog.logDebug(oOpenFrame.Dump());

		// A nonzero Open result means failure; the endpoint is closed before throwing, so the
		// caller never receives an unopened endpoint.
		if (oEndpoint.Open(oOpenFrame) != 0) {
			deflog.logErr(
				"While opening endpoint: "
					+ oEndpoint.GetErrorString()
					+ " "
					+ oEndpoint.GetErrorReason());
			oEndpoint.Close();
			throw new SMSCLinkException(
				"While opening endpoint: "
					+ oEndpoint.GetErrorString()
					+ " "
					+ oEndpoint.GetErrorReason());
		}
		deflog.logNotice(kind + " opened");
		return oEndpoint;
	}

	protected void bindTransmitter() throws SMSCLinkException {
	}

	/**
	 * Opens in asynchronous mode and starts a new polling thread on each call; the poller also
	 * calls this to reconnect.
	 */
	protected void bindReceiver() throws SMSCLinkException {
		try {
			oEndpointReceive = createEndpoint(false, RECEIVER);
			deflog.logDebug("binding receiver");
			poll = new NetsizePoller(oEndpointReceive, this);
			Thread poll_thread = new Thread(poll);
			poll_thread.start();
		} catch (SMSCLinkException e) {
			deflog.logDebug("NetsizeClient cant bind as receiver: " + e, e);
			deflog.logErr("NetsizeClient cant bind as receiver: " + e);
			throw e;
		}
	}

	public void checkSMSCLinkConnection() {
	}

	/**
	 * Retries Get while it returns 22, for at most five Get calls in total, because the
	 * post-increment lets nb_retries reach 4. It then checks reply entry 0 (the login result)
	 * before entry 1 (the SMS result) and returns the first nonzero code found, or 0.
	 */
	private int WaitForResponse(CAGEndpoint oEndpoint, CAGFrame oGotFrame) {
		deflog.logDebug("NetsizeClient:  waiting for a response...");
		int nGetError = 1;
		int nb_retries = 0;
		// Wait until there is something to perform
		while ((nGetError = oEndpoint.Get(oGotFrame)) == 22
			&& nb_retries++ <= 3)
			;

		if (nGetError != 0) {
			deflog.logDebug("NetsizeClient: unable to get request response");
			return nGetError;
		}

		// A missing result code counts as an error (1); a present one is the gateway's own code.
		int nGotAuthentError =
			oGotFrame.IsInt(AG_EXTENSION_REQUEST + "." + 0 + "." + AG_EXTENSION_RESULT_CODE) != 0 ? 1
				: oGotFrame.GetIntValue(AG_EXTENSION_REQUEST + "." + 0 + "." + AG_EXTENSION_RESULT_CODE);
		// A failed login returns here, so entry 1 is never examined.
		if (nGotAuthentError != 0) {
			String strGotAuthentError = "";
			String strGotAuthentReason = "";
			if (oGotFrame.IsString(
				AG_EXTENSION_REQUEST
					+ "."
					+ 0
					+ "."
					+ AG_EXTENSION_RESULT_MESSAGE)
				== 0) {
				strGotAuthentError =
					(String) oGotFrame.GetSlotValue(
						AG_EXTENSION_REQUEST
							+ "."
							+ 0
							+ "."
							+ AG_EXTENSION_RESULT_MESSAGE);
			}
			if (oGotFrame.IsString(
				AG_EXTENSION_REQUEST
					+ "."
					+ 0
					+ "."
					+ AG_EXTENSION_RESULT_REASON)
				== 0) {
				strGotAuthentReason =
					(String) oGotFrame.GetSlotValue(
						AG_EXTENSION_REQUEST
							+ "."
							+ 0
							+ "."
							+ AG_EXTENSION_RESULT_REASON);
			}
			deflog.logDebug(
				"NetsizeClient: Authentication error: "
					+ strGotAuthentError
					+ " - "
					+ strGotAuthentReason);
			return nGotAuthentError;
		}

		// Same check as for entry 0, applied to the SMS request's result.
		int nGotError =
			oGotFrame.IsInt(AG_EXTENSION_REQUEST + "." + 1 + "." + AG_EXTENSION_RESULT_CODE) != 0 ? 1
				: oGotFrame.GetIntValue(AG_EXTENSION_REQUEST + "." + 1 + "." + AG_EXTENSION_RESULT_CODE);
		if (nGotError != 0) {
			String strGotError = "";
			String strGotReason = "";
			if (oGotFrame.IsString(
				AG_EXTENSION_REQUEST
					+ "."
					+ 1
					+ "."
					+ AG_EXTENSION_RESULT_MESSAGE)
				== 0) {
				strGotError =
					(String) oGotFrame.GetSlotValue(
						AG_EXTENSION_REQUEST
							+ "."
							+ 1
							+ "."
							+ AG_EXTENSION_RESULT_MESSAGE);
			}
			if (oGotFrame.IsString(
				AG_EXTENSION_REQUEST
					+ "."
					+ 1
					+ "."
					+ AG_EXTENSION_RESULT_REASON)
				== 0) {
				strGotReason =
					(String) oGotFrame.GetSlotValue(
						AG_EXTENSION_REQUEST
							+ "."
							+ 1
							+ "."
							+ AG_EXTENSION_RESULT_REASON);
			}
			deflog.logDebug(
				"NetsizeClient Error: " + strGotError + " - " + strGotReason);
			return nGotError;
		}
		return 0;
	}

	/**
	 * Returns false, counting the message as failed and logging it with status 1, when this is not
	 * a transmitter connection or the endpoint cannot be opened. Otherwise the ticket decides the
	 * outcome: an ID_TICKET.0 int sets status true even after a wait failure or a STATUS message,
	 * and increaseOutgoing runs on both outcomes.
	 */
	protected boolean sendToSMSC(
		SubmitMessage message,
		String data,
		int part,
		int maxParts) {
		if (!transmitterConnection) {
			deflog.logErr("Not a transmitter connection. Cannot send message");
			increaseOutgoingFailed();
			logOutgoing(message, 1, "", part, maxParts);
			return false;
		}

		CAGEndpoint oEndpoint;
		try {
			oEndpoint = createEndpoint(true, TRANSMITTER);
		} catch (Exception e) {
			deflog.logErr("NetsizeClient: can't open send endpoint " + e);
			increaseOutgoingFailed();
			logOutgoing(message, 1, "", part, maxParts);
			return false;
		}
		boolean status = true;

		String payload = null;
		// A non-null data argument replaces the message's own user data as the text that is sent.
		if (data != null)
			payload = data;
		else
			payload = message.getUserDataAsString();

		deflog.logDebug(
			"SMS Send request to "
				+ message.getDestinationAddress()
				+ " ("
				+ part
				+ "/"
				+ maxParts
				+ "): "
				+ payload);

		CAGFrame oSmsRequestFrame = new CAGFrame();
		oSmsRequestFrame.SetSlotValue(AG_EXTENSION_REQUEST, "r_s_sms");
		oSmsRequestFrame.SetSlotValue(
			"TARGET",
			message.getDestinationAddress());

		// An EXTENDED frame is added when UDHI is set, PID is nonzero, the class differs from 1
		// (including -1) or a PremiumRequestId attribute exists. Inside it, TPUDHI is always
		// written, TPPID only when nonzero and REQUESTID only when non-empty.
		if (message.getUserDataHeaderIndicator()
			|| message.getPID() != 0
			|| message.getMessageClass() != 1
			|| message.getAttribute("PremiumRequestId") != null) {			
			CAGFrame extended = new CAGFrame();
			extended.SetSlotValue(
				"TPUDHI",
				message.getUserDataHeaderIndicator());
			if (message.getPID() != 0)
				extended.SetSlotValue("TPPID", message.getPID());
			// handle premium flags (supported via extended frame REQUESTID)
			String premiumRequestId = (String)message.getAttribute("PremiumRequestId");
			if(premiumRequestId != null && !"".equals(premiumRequestId)){
				deflog.logDebug("Found requestid for sms: "+premiumRequestId);
				extended.SetSlotValue("REQUESTID",premiumRequestId);
			} else {
				deflog.logDebug("No requestid found for sms");
			}
				
			oSmsRequestFrame.SetSlotValue(
				"EXTENDED",
				extended);
		}
		// A class other than -1 is sent as it is; -1 with DCS 5 sends class 1; -1 with any other
		// DCS sends no CLASS_TYPE.
		if (message.getMessageClass() != -1)
			oSmsRequestFrame.SetSlotValue(
				"CLASS_TYPE",
				(int) message.getMessageClass());
		else if (message.getDCS() == 5)
			oSmsRequestFrame.SetSlotValue(
				"CLASS_TYPE",
				1);

		// Messages of type 0 are sent with HexString set to 1.
		if (message.getType() == 0) {
			oSmsRequestFrame.SetSlotValue(
				"HexString",
				1);
		}

		oSmsRequestFrame.SetSlotValue("MESSAGE", payload);

		// The login frame must come before the SMS frame in the array, because the reply is read
		// by index: 0 for login, 1 for the SMS.
		CAGFrame oFrame = new CAGFrame();
		oFrame.SetSlotValue(AG_EXTENSION_REQUEST, "r_l_sms");
		oFrame.SetSlotValue("LOGIN", login);
		oFrame.SetSlotValue("PASSWORD", password);

		CAGArray oArray = new CAGArray();
		oArray.AddArraySlot(oFrame);
		oArray.AddArraySlot(oSmsRequestFrame);

		CAGFrame oFrameAll = new CAGFrame();
		oFrameAll.SetSlotValue(AG_EXTENSION_REQUEST, oArray);

		deflog.logDebug(oFrameAll.Dump());

		int nSendError;
		// A send failure is only logged; the wait below and the ticket check still decide the
		// status.
		if ((nSendError = oEndpoint.Send(oFrameAll))
			!= 0) {
			deflog.logErr(
				"Unable to send request: "
					+ oEndpoint.GetErrorString()
					+ " "
					+ oEndpoint.GetErrorReason());
		}

		int nError;
		CAGFrame oErrorFrame = new CAGFrame();
		nError = WaitForResponse(oEndpoint, oErrorFrame);
		// A wait failure sets status false, but a ticket found below can still set it back to
		// true.
		if (nError != 0) {
			deflog.logDebug("NetsizeClient: could not get response");
			oEndpoint.Close();
			status = false;
		}

		oEndpoint.Close();

		deflog.logDebug("return frame: " + oErrorFrame.Dump());

		// A result message under entry 1's STATUS.0 marks the send as failed unless a ticket
		// follows.
		if (oErrorFrame.IsString(
			AG_EXTENSION_REQUEST
				+ "."
				+ 1
				+ "."
				+ "STATUS"
				+ "."
				+ "0"
				+ "."
				+ AG_EXTENSION_RESULT_MESSAGE)
			== 0) {
			String status_temp =
				(String) oErrorFrame.GetSlotValue(
					AG_EXTENSION_REQUEST
						+ "."
						+ 1
						+ "."
						+ "STATUS"
						+ "."
						+ "0"
						+ "."
						+ AG_EXTENSION_RESULT_MESSAGE);
			deflog.logDebug("NetsizeClient Status: " + status_temp);
			status = false;
		}
		// Stays -1 when the reply has no ticket, so a failure is logged with the reference "-1".
		int ticket = -1;
		if (oErrorFrame.IsInt(
			AG_EXTENSION_REQUEST + "." + 1 + "." + "ID_TICKET" + "." + "0")
			== 0) {
			ticket =
				oErrorFrame.GetIntValue(
					AG_EXTENSION_REQUEST
						+ "."
						+ 1
						+ "."
						+ "ID_TICKET"
						+ "."
						+ "0");
			deflog.logDebug("NetsizeClient Ticket ID: " + ticket);
			status = true;
		}

		if (status) {
			logOutgoing(
				message,
				0,
				"" + ticket,
				part,
				maxParts);
		} else {
			logOutgoing(
				message,
				1,
				"" + ticket,
				part,
				maxParts);
		}

		increaseOutgoing();
		return status;
	}

	public String getName() {
		return "NetsizeClient";
	}

	/**
	 * Runs on its own thread; it is created by bindReceiver with the endpoint just opened and the
	 * owning client.
	 */
	private class NetsizePoller implements Runnable {
		CAGEndpoint oEndpointReceive;
		NetsizeClient netsizeClient;
		boolean stopPolling;

		public NetsizePoller(CAGEndpoint oEndpoint, NetsizeClient smsc) {
			stopPolling = false;
			oEndpointReceive = oEndpoint;
			netsizeClient = smsc;
		}
		void stopPolling() {
			stopPolling = true;
		}

		public void run() {
			CAGFrame oGotFrame;
			int nGetError = 1;

			while (!stopPolling) {
				// A new frame for each Get, so nothing from the previous message carries over.
				oGotFrame = new CAGFrame();
				try {
					deflog.logDebug("Trying to get messages from endpoint");
					nGetError = oEndpointReceive.Get(oGotFrame);
					if (nGetError != 32
						&& nGetError != 0) {
						deflog.logDebug(
							"Received error from Netsize: <"
								+ nGetError
								+ ">\n"
								+ oGotFrame.Dump());
					}
				} catch (Exception e) {
					// When Get throws, nGetError keeps its previous value, which is 1 before any
					// Get has returned, and the branches below act on that value.
					deflog.logErr("unexpected exception ", e);
				}

				if (nGetError == 32) {
					// no data in queue: wait before polling again
					deflog.logDebug("NXSMS agNoDataInQueue");
					try {
						Thread.sleep(pollingPeriod);
					} catch (Exception e) {
						deflog.logErr("unexpected exeption ", e);
					}
					continue;
				} else if (nGetError != 0) {
					// Assume that the connection has died somehow.
					// In that case, retry to reconnect to Netsize server
					// and stop this thread

					deflog.logDebug(
						"NetsizeClient: Error while getting message: "
							+ oEndpointReceive.GetError()
							+ " - "
							+ oEndpointReceive.GetErrorReason());
					// Waiting for a while, then retrying
					boolean connected = false;
					// Makes up to maxReconnectTrials attempts, each after sleeping retryPeriod.
					// For example, with 3 trials and three failed binds, the thread logs the
					// failure and ends without a receiver.
					int trials = 0;

					while (!connected && trials < maxReconnectTrials) {
						trials++;
						try {
							try {
								Thread.sleep(retryPeriod);
							} catch (Exception e) {
							}
							netsizeClient.bindReceiver();
							// reaching here means the receiver is bound again
							connected = true;
						} catch (SMSCLinkException e) {
							deflog.logDebug(
								"Cannot reconnect to Netsize gateway: " + e);
						}
					}
					// failure
					if (!connected) {
						deflog.logErr(
							"Reconnection failed after "
								+ maxReconnectTrials
								+ " trials. Stop connection retry");
					}
					// Returns whether or not reconnection succeeded, because a successful
					// bindReceiver has already started a replacement poller.
					return;
				}

				int nKindOfEvent = -1;

				// Evt 1 marks a delivery notification; any other value is handled as an incoming
				// message.
				nKindOfEvent = oGotFrame.GetIntValue("Evt");
				if (nKindOfEvent == 1) {
					// notification event
					CAGDateTime oNotifDate = new CAGDateTime();
					int nNotifId;
					int nNotifEvent;

					nNotifId = -1;
					nNotifEvent = oGotFrame.GetIntValue("NotifEvent");
					oNotifDate =
						(CAGDateTime) oGotFrame.GetSlotValue("NotifDate");
					try {
						// NotifId stays -1 when reading it throws.
						nNotifId = oGotFrame.GetIntValue("NotifId");
					} catch (Exception e) {

					}
					// Only events 3 and 5 are logged; every other notification is dropped
					// silently.
					switch (nNotifEvent) {
						case 3 :
							{
								deflog.logNotice(
									"TicketID: "
										+ nNotifId
										+ " Sent to SMS-C");
								break;
							}
						case 5 :
							{
								deflog.logNotice(
									"TicketID: "
										+ nNotifId
										+ " Sent and delivered");
								break;
							}
						default :
							break;
					} // End switch notifevent

				} else {
					// A received message:
					deflog.logDebug("Received message from Netsize");
					int ticketId;
					String strSmsMessage;
					String strSmsOrigin;
					String strSmsAlias;
					CAGDateTime oSmsDate;
					ticketId = -1;
					strSmsMessage = (String) oGotFrame.GetSlotValue("SMSMessage");
					strSmsOrigin = (String) oGotFrame.GetSlotValue("SMSOrigin");
					try {
						// ticketId stays -1 when SMSMessageId cannot be read as an int.
						ticketId = oGotFrame.GetIntValue("SMSMessageId");
					} catch (Exception e) {

					}
					strSmsAlias = (String) oGotFrame.GetSlotValue("SMSAlias");
					oSmsDate = (CAGDateTime) oGotFrame.GetSlotValue("SMSDate");

					deflog.logNotice(
						"TicketID: " + ticketId + " from " + strSmsOrigin + ": " + strSmsMessage);
					// With no ticket the incoming log gets an empty reference instead of "-1".
					if (ticketId == -1) {
						NetsizeClient.this.logIncoming(strSmsOrigin, "", strSmsOrigin, 0, "");
					} else {
						NetsizeClient.this.logIncoming(strSmsOrigin, "", strSmsOrigin, 0, "" + ticketId);
					}
					
					// The converted message reads SMSMessageReceived, whereas the log line above
					// used SMSMessage.
					ShortMessage msg = NetsizeClient.this.convertToNiceMessage(oGotFrame);
					NetsizeClient.this.receivedMessage(msg); 
				}
			}
		}
	}

	/**
	 * Runs the handlers in list order; an exception from one is logged and skips the remaining
	 * handlers for that message.
	 */
	protected void handleReceivedMessage(ShortMessage message) {
		try {
			for (int i = 0; i < smsHandlers.size(); i++) {
				((SmsHandler) smsHandlers.get(i))
					.handleMessage(message);
			}
		} catch (Exception e) {
			deflog.logWarn(
				"An exception occured while trying to apply sms handlers on sms: "
					+ e,
				e);
		}
	}

	/**
	 * Always returns false; no deliver messages are sent through this client.
	 */
	protected boolean sendDeliver(DeliverMessage m) {
		return false;
	}

	/**
	 * Source and billing number both come from SMSOrigin, and the destination from
	 * SMSLargeAccountNumber. The PremiumRequestId attribute is set only for a non-empty
	 * EXTENDED.REQUESTID, and a lookup exception is ignored.
	 */
	protected ShortMessage convertToNiceMessage(CAGFrame frame) {
		deflog.logDebug("Converting netsize frame to nxSMS");
		ShortMessage msg = new SMSDeliver();
		msg.setSourceAddress((String) frame.GetSlotValue("SMSOrigin"));
		msg.setBillingNumber((String) frame.GetSlotValue("SMSOrigin"));
		msg.setDestinationAddress(
			(String) frame.GetSlotValue("SMSLargeAccountNumber"));
		msg.setUserData((String) frame.GetSlotValue("SMSMessageReceived"));
		// premium request id is in the "EXTENDED.REQUESTID" slot, if it exists
		try{
		String premiumRequestId = (String)frame.GetSlotValue("EXTENDED.REQUESTID");
			if(premiumRequestId != null && !"".equals(premiumRequestId)){
				deflog.logDebug("Sms has a requestid: "+premiumRequestId);
				msg.setAttribute("PremiumRequestId",premiumRequestId);
			}
		}catch(Exception e){
			// no premium 
		}
		return msg;
	}

	private static short randomByte = 0;
	/**
	 * Returns the shared counter modulo 250 and then advances it, so calls starting from zero give
	 * 0, 1, … 249, 0.
	 */
	private static short getRandomByte(){
		return (short)(randomByte++ % 250);
	}

}
