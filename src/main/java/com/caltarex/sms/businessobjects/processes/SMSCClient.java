/*
 * Abstract base for a link to an SMS center: it reads per-client settings (setProperties) and
 * retry settings (setGlobalConfig), turns each outgoing submit into parts for the subclass's
 * sendToSMSC, and routes each incoming deliver message or report either straight to
 * handleReceivedMessage or through a proxylet engine first. The two setters fill the fields that
 * later calls read, so they need to run before sending or connecting. Premium submits go to
 * handlePremiumSms instead, which stores the parts through PremiumMsgHandler and sends a limited
 * window of them per call. Listeners are notified through the fire methods, and four synchronized
 * counters track traffic.
 */
package com.caltarex.sms.businessobjects.processes;

import alcatel.tess.hometop.gateways.concurrent.ThreadPool;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.DeliverMessageForEngine;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.DeliverReportForEngine;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletContainer;
import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.ShortMessageResp;
import com.caltarex.proxylet.sms.SmsException;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.client.SubmitResp;
import com.caltarex.sms.SmsHandler;
import com.caltarex.sms.SmsListener;
import com.caltarex.sms.businessobjects.connectors.SmsConnector;
import com.caltarex.sms.businessobjects.monitoring.DRManager;
import com.caltarex.sms.toolkit.AlphabetTranslator;
import com.caltarex.sms.toolkit.MessageSplitter;
import com.caltarex.sms.toolkit.PremiumMsgHandler;
import com.caltarex.sms.toolkit.Reloadable;
import com.caltarex.sms.toolkit.Reloader;
import com.caltarex.sms.toolkit.SmsClientImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

/**
 * Subclasses supply start, reload, getName, the wire send of one part (sendToSMSC) and the final
 * handling of a received message (handleReceivedMessage).
 */
public abstract class SMSCClient extends SmsConnector implements Reloadable {
	public static final String PXLETS_PROP = "smsclients.pxletconf";

	/**
	 * Shared by all clients; receivedMessage draws from it to build a reference for messages that
	 * arrive without one.
	 */
	private static Random rand = new Random();

	public static Tracer deflog = TracerManager.getTracer();

	/**
	 * Set by setGlobalConfig and returned by getGlobalConfig; it is kept apart from gconfig, which
	 * setProperties fills.
	 */
	protected Config globalConfig;

	protected String clientId;

	/**
	 * Stamped on every received message, and used as the key under which this client registers
	 * with the submit table listener; setProperties defaults it to "Caltarex".
	 */
	protected String channel = null;

	protected String configFile = null;

	/**
	 * Host and port are only read here to build the fatal reconnect log line.
	 */
	protected String SMSChost;

	protected int SMSCport;

	protected int maxRecipientsPerMessage;

	/**
	 * Hard cap on parts per message and the size of every split array; setProperties defaults it
	 * to 5.
	 */
	protected int maxPartsPerMessage;

	/**
	 * Part cap used when a request's maxPartsToSend is 0; defaults to 1, so by default only the
	 * first part of a split message goes out.
	 */
	protected int defPartsPerMessage;

	/**
	 * Passed unchanged to MessageSplitter for the default text split and for the premium split;
	 * defaults to 10.
	 */
	protected int textsplitwrap;

	// this boolean is only used for segmented text messages that use CONCAT mode
	protected boolean use8bitTextEncoding;

	/**
	 * Sized in setProperties; sendAllPartsToSMSC splits into a local array of the same size
	 * instead.
	 */
	protected String msgparts[] = null;

	protected String connectionPhoneNumber = null;

	/**
	 * When transceiverConnection is configured true, setProperties skips reading these two flags,
	 * so they keep their earlier values (false on a new instance).
	 */
	protected boolean transmitterConnection = false;

	protected boolean receiverConnection = false;

	protected boolean transceiverConnection = false;

	// stuff to handle retry when accessing SMSC
	protected Reloader connectionReloader = null;

	/**
	 * Default of 2 until setGlobalConfig runs; that method uses 5 when its key is missing.
	 */
	protected int maxReconnectTrials = 2;

	/**
	 * Milliseconds. setGlobalConfig multiplies the configured seconds by 1000, or falls back to
	 * 10000.
	 */
	protected int retryPeriod = 3000;

	// monitoring
	public boolean monitored = false;

	protected DRManager drManager = null;

	// 0: num incoming, 1: num outgoing, 2: num in failed, 3: num out failed
	protected int counters[] = new int[4];

	/**
	 * Kept by setProperties; globalConfig is the separate object used for the retry settings.
	 */
	protected Config gconfig;

	// Premium messages handler
	protected PremiumMsgHandler premiumMsgHandler = null;

	public SMSCClient() {
	}

	/**
	 * Every read sits in one try block, so the first failing read logs an error and leaves all
	 * later fields at their earlier values. For example, msgparts is then never allocated.
	 */
	public void setProperties(Config config) {
		gconfig = config;
		try {
			channel = gconfig.getString("smsclient.channel", "Caltarex");
			SMSChost = gconfig.getString("smsclient.SMSChost", "");
			SMSCport = gconfig.getInt("smsclient.SMSCport", 0);
			transceiverConnection = gconfig.getBoolean("smsclient.transceiverConnection", false);

			// gets the configuration mode only if transceiver mode is not
			// selected.
			if (!transceiverConnection) {
				transmitterConnection = gconfig.getBoolean("smsclient.transmitterConnection", false);
				receiverConnection = gconfig.getBoolean("smsclient.receiverConnection", false);
			}

			// Registration happens only when the JVM property equals "Sms Agent"; calling equals
			// on the literal keeps an unset property from throwing. The listener is static, so the
			// first client to get here creates it, and each client registers under its own
			// channel.
			if ("Sms Agent".equals(System.getProperty("nx.agent.instance.type"))) {
				if (submitTableListener == null) {
					submitTableListener = new SubmitTableListener();
				}
				submitTableListener.addHandler(channel, this);
			}

			maxRecipientsPerMessage = gconfig.getInt("smsclient.maxRecipientsPerMessage", 1);

			maxPartsPerMessage = gconfig.getInt("smsclient.maxPartsPerMessage", 5);

			textsplitwrap = gconfig.getInt("smsclient.textsplitwrap", 10);

			// create array to store the sms
			msgparts = new String[maxPartsPerMessage];

			defPartsPerMessage = gconfig.getInt("smsclient.defPartsPerMessage", 1);

			connectionPhoneNumber = gconfig.getString("smsclient.connectionPhoneNumber", "");

			use8bitTextEncoding = gconfig.getBoolean("smsclient.use8bitTextEncoding", false);
			if (use8bitTextEncoding) {
				deflog.logDebug("Using 8bit encoding for segmented text sms");
			}

		}
		catch (Exception e) {
			deflog.logErr("Configuration error: " + e);
		}

	}

	/**
	 * Each key falls back on its own. For example, reconnect_period 4 with no reconnect_trials
	 * gives retryPeriod 4000 and maxReconnectTrials 5.
	 */
	public void setGlobalConfig(Config gconfig) {
		globalConfig = gconfig;
		// retry period in milliseconds (10s = default value)
		try {
			retryPeriod = gconfig.getInt("smsclients.conf.smpp.reconnect_period") * 1000;
		}
		catch (ConfigException e) {
			Traces.def.logWarn("Property: smsclients.conf.smpp.reconnect_period not defined. Using default value: 10");
			retryPeriod = 10000;
		}
		// number of retries before giving up opening connection
		try {
			maxReconnectTrials = gconfig.getInt("smsclients.conf.smpp.reconnect_trials");
		}
		catch (ConfigException e) {
			Traces.def.logWarn("Property: smsclients.conf.smpp.reconnect_trials not defined. Using default value: 5");
			maxReconnectTrials = 5;
		}
	}

	public Config getGlobalConfig() {
		return globalConfig;
	}

	/**
	 * The Reloader is built on the first call from the trial count and period current at that
	 * moment; later changes to those fields do not reach it. With 5 retries, the error log reports
	 * 6 trials before SMSCLinkException is thrown.
	 */
	protected void openConnectionWithRetries(Reloadable client) throws SMSCLinkException {
		if (connectionReloader == null) {
			connectionReloader = new Reloader(maxReconnectTrials, retryPeriod, client);
		}
		if (!connectionReloader.retryReload()) {
			deflog.logErr("SMSCClient fatal error:  cannot reload " + client.getName() + " on host: " + SMSChost
					+ " port: " + SMSCport + " after " + (maxReconnectTrials + 1) + " trials");
			throw new SMSCLinkException("Cannot connect to SMSC");
		}
	}

	public abstract void start() throws SMSCLinkException;

	/**
	 * Unregisters this client from the submit table listener; the connections are left open.
	 */
	public void stop() {
		// The listener is only created in agent mode, so it can still be null here.
		if (submitTableListener != null) {
			submitTableListener.removeHandler(channel, this);
		}
	}

	public abstract void reload() throws SMSCLinkException;

	/**
	 * Being a list, the same handler can be added twice, and remove drops only one occurrence.
	 */
	protected ArrayList smsHandlers = new ArrayList();

	/**
	 * A set, so a listener added twice is still notified only once per event.
	 */
	protected Set smsListeners = new HashSet();

	public void addSmsHandler(SmsHandler h) {
		smsHandlers.add(h);
	}

	public void removeSmsHandler(SmsHandler h) {
		smsHandlers.remove(h);
	}

	public void addSmsListener(SmsListener l) {
		smsListeners.add(l);
	}

	public void removeSmsListener(SmsListener l) {
		smsListeners.remove(l);
	}

	/**
	 * Each listener is called in turn. An exception from one is logged with the message, and the
	 * remaining listeners are still called.
	 */
	void fireReceivedMessage(ShortMessage message) {
		for (Iterator i = smsListeners.iterator(); i.hasNext();) {
			final SmsListener l = (SmsListener) i.next();
			try {
				l.handleReceived(message);
			}
			catch (Exception ex) {
				deflog.logWarn("SMSCClient.fireReceivedMessage - Failed to handle received event. " + message, ex);
			}
		}
	}

	/**
	 * Same isolation per listener as the ShortMessage overload, for responses.
	 */
	void fireReceivedMessage(ShortMessageResp message) {
		for (Iterator i = smsListeners.iterator(); i.hasNext();) {
			final SmsListener l = (SmsListener) i.next();
			try {
				l.handleReceived(message);
			}
			catch (Exception ex) {
				deflog.logWarn("SMSCClient.fireReceivedMessage - Failed to handle received event. " + message, ex);
			}
		}
	}

	/**
	 * isOk is passed through unchanged to every listener; a failing listener is logged and
	 * skipped.
	 */
	void fireSentMessage(ShortMessage message, boolean isOk) {
		for (Iterator i = smsListeners.iterator(); i.hasNext();) {
			final SmsListener l = (SmsListener) i.next();
			try {
				l.handleSent(message, isOk);
			}
			catch (Exception ex) {
				deflog.logWarn("fireSentMessage - Failed to handle sent event. isOk = " + isOk + ", req = "
						+ message, ex);
			}
		}
	}

	void fireSentMessage(ShortMessageResp message, boolean isOk) {
		for (Iterator i = smsListeners.iterator(); i.hasNext();) {
			final SmsListener l = (SmsListener) i.next();
			try {
				l.handleSent(message, isOk);
			}
			catch (Exception ex) {
				deflog.logWarn("fireSentMessage - Failed to handle sent event. isOk = " + isOk + ", req = "
						+ message, ex);
			}
		}
	}

	public abstract String getName();

	public boolean isReceiver() {
		return receiverConnection;
	}

	public boolean isTransmitter() {
		return transmitterConnection;
	}

	public boolean isTransceiver() {
		return transceiverConnection;
	}

	/**
	 * Returns the live array rather than a copy, so the caller sees later increments and resets.
	 */
	public int[] getCounters() {
		return counters;
	}

	/**
	 * Zeroes the four entries in place, so an array obtained earlier from getCounters also reads
	 * zero.
	 */
	public void resetCounters() {
		for (int i = 0; i < counters.length; i++)
			counters[i] = 0;
	}

	/**
	 * Synchronized on this client so that concurrent increments are not lost; the other three
	 * increments work the same way.
	 */
	protected synchronized void increaseIncoming() {
		counters[0]++;
	}

	protected synchronized void increaseOutgoing() {
		counters[1]++;
	}

	protected synchronized void increaseIncomingFailed() {
		counters[2]++;
	}

	protected synchronized void increaseOutgoingFailed() {
		counters[3]++;
	}

	// method to be implemented by the subclass: how to send an sms to the SMSC
	// using the associated socket
	protected abstract boolean sendToSMSC(SubmitMessage req, String part, int partNo, int totalPart);

	/**
	 * Returns null on success; a false result from handleSubmitMessage becomes an SmsException
	 * that carries the request.
	 */
	public SubmitResp[] sendSubmit(SubmitMessage req) throws SmsException {
		if (!handleSubmitMessage(req))
			throw new SmsException("An error occured while sending submit: " + req);
		return null;
	}

	/**
	 * Handles a ShortMessage as a submit or a deliver message
	 */
	public boolean handleMessage(ShortMessage message) {
		// Anything other than a submit is treated as incoming and goes through receivedMessage.
		if (message instanceof SubmitMessage) {
			return handleSubmitMessage((SubmitMessage) message);
		}

		return receivedMessage(message);
	}

	/**
	 * Queues the background proxylet pass (engine call with true) and then handles the message in
	 * the calling thread without waiting for it. An InterruptedException from the pool propagates
	 * to the caller.
	 */
	private void handleBgDeliverMessage(DeliverMessageForEngine aMsg) throws InterruptedException {
		threadPool.start(new BgDeliverMessageHandler(aMsg));
		try {
			handleReceivedMessage(aMsg);
		}
		catch (Exception e) {
			deflog.logWarn("SMS_RECEIVE_ERROR: TO=" + aMsg.getDestinationAddress() + ":FROM="
					+ aMsg.getSourceAddress() + ":ERR=" + e);
		}
	}

	private void handleBgDeliverReport(DeliverReportForEngine aMsg) throws InterruptedException {
		threadPool.start(new BgDeliverReportHandler(aMsg));
		try {
			handleReceivedMessage(aMsg);
		}
		catch (Exception e) {
			deflog.logWarn("SMS_RECEIVE_ERROR: TO=" + aMsg.getDestinationAddress() + ":FROM="
					+ aMsg.getSourceAddress() + ":ERR=" + e);
		}
	}

	/**
	 * Caught by the part loop in sendAllPartsToSMSC, which then returns true without sending the
	 * remaining parts.
	 */
	protected static class NoMorePartToSendException extends RuntimeException {
	}

	public boolean handleSubmitMessage(SubmitMessage message) {
		return sendAllPartsToSMSC(message);
	}

	/**
	 * On the first response, the text is split and all parts are saved. On later responses the
	 * saved content is loaded by destination, brand and filter. Each call then sends parts from
	 * currentPartNb onward, up to totalMax and at most maxSmsBeforeNext of them, and records how
	 * many went out through updateData. For example, with 5 parts, maxPartsPerMessage 5,
	 * maxSmsBeforeNext 2 and currentPartNb 3, it sends "(3/5) ..." and "(4/5) ...", then calls
	 * updateData with 2.
	 */
	private boolean handlePremiumSms(SubmitMessage message) {
		String content = null;
		int currentPartNb;
		int totalMax;
		int parts = -1;
		// Computed before any branch, so its warning about a missing attribute is logged even when
		// the message takes the non-text path.
		int maxSmsBeforeNext = getMaxSmsBeforeNext(message);

		// is premiumMsgHandler created ?
		if (premiumMsgHandler == null) {
			try {
				premiumMsgHandler = new PremiumMsgHandler();
			}
			catch (Exception e) {
				deflog.logWarn("Cannot handle premium message: " + e);
				return false;
			}
		}
		if (isFirstPremiumResponse(message)) {
			deflog.logDebug("First premium part");
			// type 0 is not text
			if (message.getType() != 0) {
				String textParts[] = null;
				byte dcs = 8;
				// The array holds maxPartsToSend slots when that value is between 1 and
				// maxPartsPerMessage-1, and maxPartsPerMessage slots otherwise. For example, 3
				// with a maximum of 5 gives 3 slots, while 0 or -1 gives 5.
				if (message.getMaxPartsToSend() < maxPartsPerMessage && message.getMaxPartsToSend() > 0) {
					textParts = new String[message.getMaxPartsToSend()];
				}
				else {
					textParts = new String[maxPartsPerMessage];
				}
				parts = MessageSplitter.splitTextMessage(message, textParts, textsplitwrap, dcs);
				// A split of 0 sends the whole message with a null part, and a single part is sent
				// as 1/1 without a "(1/1)" prefix. Neither case saves anything.
				if (parts == 0) {
					return sendToSMSC(message, null, 1, 1);
				}
				if (parts == 1) {
					return sendToSMSC(message, textParts[0], 1, parts);
				}
				try {
					// Only multi-part messages are stored, and the returned content is then used
					// directly instead of being fetched again below.
					content = premiumMsgHandler.saveMessage(message, parts, textParts);
				}
				catch (IOException e) {
					deflog.logWarn("Cannot save premium message in the database. " + message
							+ ".Message will not be sent: " + e);
					return false;
				}
			}
			else {
				deflog.logWarn("Content of premium message is not text. All parts will be sent now");
				// Removing the flag makes isPremiumSms false, so sendAllPartsToSMSC sends every
				// part normally instead of calling back into this method.
				message.removeAttribute("NxPremium.isPremiumSms");
				return sendAllPartsToSMSC(message);
			}
		}
		if (content == null) {
			try {
				content = premiumMsgHandler.getMessage(message.getDestinationAddress(),
						(String) message.getAttribute("NxPremium.brandName"), (String) message.getAttribute("NxPremium.filterName"), message);
			}
			catch (IOException e) {
				deflog.logWarn("Cannot retrieve content of this premium message " + message
						+ ".Message will not be sent");
				return false;
			}
		}
		// Still -1 only when the split above did not run, so the count comes from the stored
		// content.
		if (parts == -1) {
			parts = premiumMsgHandler.getPartsNb(content);
		}
		currentPartNb = premiumMsgHandler.getCurrentPartNb(content);
		totalMax = getTotalMax(message, parts);
		int i;
		// These three checks log and return true, so the caller sees success although nothing was
		// sent.
		if (content == null) {
			deflog.logWarn("Cannot retrieve content of this premium message " + message + ". Message will not be sent");
			return true;
		}
		if (currentPartNb == -1) {
			deflog.logWarn("Cannot retrieve part number of this premium message " + message
					+ ". Message will not be sent");
			return true;
		}
		if (parts == -1) {
			deflog.logWarn("Cannot retrieve number of parts corresponding to this premium message " + message
					+ ". Message will not be sent");
			return true;
		}
		// Both bounds apply together. totalMax caps the last part number, and maxSmsBeforeNext
		// caps how many parts go out in this call.
		for (i = 0; (i + currentPartNb <= totalMax) && (i < maxSmsBeforeNext); i++) {
			String part = premiumMsgHandler.getPart(content, i + currentPartNb);
			if (part == null) {
				deflog.logWarn("Cannot retrieve content of this premium message part " + (i + currentPartNb)
						+ ". Message will not be sent");
				return false;
			}
			StringBuffer buffer = new StringBuffer();
			// Each part is prefixed with its position in the whole message, for example "(2/4) "
			// followed by the text.
			buffer.append('(').append(i + currentPartNb).append('/').append(parts).append(')').append(' ').append(part);
			// On a failed send, i is the number of parts that went out before it, and that count
			// is recorded before returning false.
			if (!sendToSMSC(message, buffer.toString(), i + currentPartNb, parts)) {
				try {
					premiumMsgHandler.updateData(message, content, i);
				}
				catch (IOException e) {
					deflog.logWarn("Cannot update premium message: " + e);
				}
				return false;
			}
		}
		// After the loop, i equals the number of parts sent in this call.
		try {
			premiumMsgHandler.updateData(message, content, i);
		}
		catch (IOException e) {
			deflog.logWarn("Cannot update premium message: " + e);
		}
		return true;
	}

	/**
	 * Handles a received message (deliver message or delivery report)
	 */
	protected boolean receivedMessage(ShortMessage msg) {
		// A missing or empty application name becomes "SmsClient".
		if (msg.getAppliName() == null || msg.getAppliName().length() == 0) {
			msg.setAppliName("SmsClient");
		}
		if (msg.getAppliRef() == null || msg.getAppliRef().length() == 0) {
			// A missing reference becomes the source address, an underscore and a number from 0 to
			// 999998. For example, source "123" might give "123_4821".
			int randInt = rand.nextInt(999999);
			msg.setAppliRef(msg.getSourceAddress() + "_" + randInt);
		}
		if (channel != null) {
			msg.setChannel(channel);
		}
		SmsProxyletContainer proxyletContainer = SmsClientImpl.getProxyletContainer();
		// Without a proxylet container, the message goes straight to the subclass; an exception is
		// logged and gives false.
		if (proxyletContainer == null) {
			try {
				handleReceivedMessage(msg);
				return true;
			}
			catch (Exception e) {
				deflog.logWarn("SMS_RECEIVE_ERROR: TO=" + msg.getDestinationAddress() + ":FROM="
						+ msg.getSourceAddress() + ":ERR=" + e);
				return false;
			}
		}
		else {
			if (msg instanceof DeliverMessageForEngine) {
				try {
					DeliverMessageForEngine deliver = (DeliverMessageForEngine) msg;
					// The engine runs first in the foreground (false). A result of -2 also starts
					// the background pass; any other result only hands the message to the
					// subclass. An exception is printed to stderr and gives false.
					switch (proxyletContainer.getSmsProxyletEngine().handleDeliverMessage(deliver, false)) {
						// -2: the proxylets continue in the background
						case -2:
							handleBgDeliverMessage(deliver);
							break;
						default:
							handleReceivedMessage(msg);
					}
					return true;
				}
				catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
			else if (msg instanceof DeliverReportForEngine) {
				try {
					DeliverReportForEngine report = (DeliverReportForEngine) msg;
					switch (proxyletContainer.getSmsProxyletEngine().handleDeliverReport(report, false)) {
						// -2: the proxylets continue in the background
						case -2:
							handleBgDeliverReport(report);
							break;
						default:
							handleReceivedMessage(msg);
					}
					return true;
				}
				catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		// Reached when a container exists but the message is neither a deliver message nor a
		// report, so it is not handled.
		return false;
	}

	protected abstract void handleReceivedMessage(ShortMessage message);

	public void setConfigFileName(String filename) {
		configFile = filename;
	}

	/**
	 * Checks run in a fixed order: premium, then CDMA (sent whole), then choice of splitter, then
	 * the part cap, then the send loop. The loop stops at the first failed part and returns false,
	 * and parts already sent stay sent.
	 */
	protected boolean sendAllPartsToSMSC(SubmitMessage req) {
		int parts;
		// Each call gets its own array, so parts from concurrent sends on the same client never
		// mix.
		String msgparts[] = new String[maxPartsPerMessage];

		if (isPremiumSms(req)) {
			return handlePremiumSms(req);
		}
		if (req.useCDMA()) { return sendToSMSC(req, null, 1, 1); }

		if (req.getType() != 0) {
			// text message

			// concatenation methods 1 and 2
			if ((req.getConcatenationMethod() == 1 || req.getConcatenationMethod() == 2)
					&& use8bitTextEncoding
					&& (this instanceof SMPPClient)) {
				if (AlphabetTranslator.isUCS2(req.getDCS())) {
					parts = MessageSplitter.splitUCS2TextMessageForConcatenation(req, msgparts);
				}
				else {
					parts = MessageSplitter.splitASCIITextMessageForConcatenation(req, msgparts, use8bitTextEncoding);
				}
			}
			else {
				// default split
				parts = MessageSplitter.splitTextMessage(req, msgparts, textsplitwrap);
			}
		}
		else {
			// binary message
			if (AlphabetTranslator.isUCS2(req.getDCS())) {
				parts = MessageSplitter.splitUCS2Message(req, msgparts);
			}
			else {
				parts = MessageSplitter.splitBinaryMessage(req, msgparts);
			}
		}

		// Nothing to split, so the message is sent whole as part 1 of 1.
		if (parts == 0) {
			if (sendToSMSC(req, null, 1, 1)) {
				return true;
			}
			else {
				return false;
			}
		}
		// Example: a split of 4 parts with maxPartsToSend 0 and defPartsPerMessage 1 sends only
		// part 1, labelled 1/1. With maxPartsToSend -1 and a maximum of 5, all 4 parts go out.
		// With maxPartsToSend 2, the first 2 go out.
		if (req.getMaxPartsToSend() == 0) {
			// 0: to specify default behavior
			if (parts > defPartsPerMessage) {
				parts = defPartsPerMessage;
			}
		}
		else if (req.getMaxPartsToSend() == -1) {
			// -1: unlimited, capped by the configured maximum
			if (parts > maxPartsPerMessage) {
				parts = maxPartsPerMessage;
			}
		}
		else if (req.getMaxPartsToSend() < parts) {
			// send no more parts than requested
			parts = req.getMaxPartsToSend();
		}
		for (int j = 0; j < parts; j++) {
			try {
				// The capped count is passed as totalPart, so the subclass numbers parts against
				// what is actually sent.
				if (!sendToSMSC(req, msgparts[j], j + 1, parts)) {
					return false;
				}
			}
			catch (NoMorePartToSendException e) {
				// all parts of the message have successfully been send
				// return true
				return true;
			}
		}
		return true;
	}

	public static boolean isPremiumSms(SubmitMessage request) {
		// True only for a Boolean TRUE attribute. A missing attribute gives false, and a
		// non-Boolean value fails the cast with ClassCastException.
		Boolean isPremiumSms = (Boolean) request.getAttribute("NxPremium.isPremiumSms");
		return (isPremiumSms != null && isPremiumSms.equals(Boolean.TRUE));
	}

	public static boolean isFirstPremiumResponse(SubmitMessage request) {
		Boolean isFirstPremiumResponse = (Boolean) request.getAttribute("NxPremium.firstPremiumResponse");
		return (isFirstPremiumResponse != null && isFirstPremiumResponse.equals(Boolean.TRUE));
	}

	// do a few sanity checks first
	private int getMaxSmsBeforeNext(SubmitMessage request) {
		int maxSmsBeforeNext;
		Integer maxSB = (Integer) request.getAttribute("NxPremium.maxSmsBeforeNext");
		// As for the split array of the first response, a maxPartsToSend of 0 or -1 sets no limit
		// of its own: maxPartsPerMessage applies.
		if (maxSB == null) {
			if (request.getMaxPartsToSend() < maxPartsPerMessage && request.getMaxPartsToSend() > 0)
				maxSmsBeforeNext = request.getMaxPartsToSend();
			else
				maxSmsBeforeNext = maxPartsPerMessage;
			deflog.logWarn("Cannot retrieve the max number of sms to send before client must ask for the next. Using max part to send value: "
					+ maxSmsBeforeNext);
		}
		else {
			if (maxSB.intValue() < request.getMaxPartsToSend() || request.getMaxPartsToSend() <= 0)
				maxSmsBeforeNext = maxSB.intValue();
			else
				maxSmsBeforeNext = request.getMaxPartsToSend();
		}
		return maxSmsBeforeNext;
	}

	/**
	 * Smallest of the split count, maxPartsToSend and maxPartsPerMessage. Example: 7 parts,
	 * maxPartsToSend 10 and maxPartsPerMessage 5 give 5. A maxPartsToSend of 0 or -1 sets no limit
	 * of its own.
	 */
	private int getTotalMax(SubmitMessage request, int parts) {
		int totalMax = parts;
		if (request.getMaxPartsToSend() < totalMax && request.getMaxPartsToSend() > 0) {
			totalMax = request.getMaxPartsToSend();
		}
		if (maxPartsPerMessage < totalMax) {
			totalMax = maxPartsPerMessage;
		}
		return totalMax;
	}

	// status: 0 = received, 1 = error, 2 = delivery report
	protected void logIncoming(String from, String to, String billingNumber, int status, String msg) {
		StringBuffer fromTo = new StringBuffer();
		fromTo.append("FROM=").append(from).append(":TO=").append(to).append(":BILLINGNB=").append(billingNumber);

		StringBuffer logmsg = new StringBuffer();
		switch (status) {
			case 0:
				logmsg.append(getName()).append(":SMS_RECEIVED:").append(fromTo);
				if (msg != null) {
					logmsg.append(":").append(msg);
				}
				deflog.logInfo(logmsg.toString());
				break;
			case 1:
				logmsg.append(getName()).append(":SMS_RECEIVE_ERROR:").append(fromTo);
				if (msg != null) {
					logmsg.append(":ERR_MSG=").append(msg);
				}
				deflog.logWarn(logmsg.toString());
				break;
			case 2:
				logmsg.append(getName()).append(":SMS_DLVREPORT:").append(fromTo);
				if (msg != null) {
					logmsg.append(":").append(msg);
				}
				deflog.logInfo(logmsg.toString());
				break;
		}
	}

	// status: 0 = sent, 1 = send error, 2 = send success
	protected void logOutgoing(ShortMessage sms, int status, String msg, int part, int totalPart) {
		StringBuffer fromTo = new StringBuffer();
		if (sms != null) {
			fromTo.append("FROM=").append((sms.getSourceAddress() != null) ? sms.getSourceAddress() : "");

			if (sms instanceof SubmitMessage) {
				Enumeration destAddrs = ((SubmitMessage) sms).getDestinationAddresses();
				if (destAddrs != null && destAddrs.hasMoreElements()) {
					fromTo.append(":TO=");
					while (destAddrs.hasMoreElements()) {
						String dst = destAddrs.nextElement().toString();
						fromTo.append(dst).append(',');
					}
				}
				else {
					fromTo.append(":TO=").append((sms.getDestinationAddress() != null) ? sms.getDestinationAddress()
							: "");
				}
			}
			else {
				fromTo.append(":TO=").append(sms.getDestinationAddress());
			}
			fromTo.append(":BILLINGNB=").append(
					sms.getBillingNumber() == null ? sms.getDestinationAddress() : sms.getBillingNumber());
			if (totalPart > 1) {
				fromTo.append(":PART=").append(part).append("/").append(totalPart);
			}
			fromTo.append(":APPLI=").append(sms.getAppliName()).append(":").append(sms.getAppliRef());
			fromTo.append(":PRICECODE=");
			if (sms.getPriceCode() != null) {
				fromTo.append(sms.getPriceCode());
			}
		}
		StringBuffer logmsg = new StringBuffer();
		switch (status) {
			case 0:
				logmsg.append(getName()).append(":SMS_SEND:").append(fromTo);
				if (msg != null) {
					logmsg.append(":SMS_ID=").append(msg);
				}
				deflog.logInfo(logmsg.toString());
				break;
			case 1:
				logmsg.append(getName()).append(":SMS_SEND_ERROR:").append(fromTo);
				if (msg != null) {
					logmsg.append(":ERR_MSG=").append(msg);
				}
				deflog.logWarn(logmsg.toString());
				break;
			case 2:
				logmsg.append(getName()).append(":SMS_SEND_SUCCESS:").append(fromTo.toString());
				if (msg != null) {
					logmsg.append(":").append(msg);
				}
				deflog.logInfo(logmsg.toString());
				break;
		}
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * Static, so one listener is shared by every client in the JVM, and each registers under its
	 * own channel.
	 */
	protected static SubmitTableListener submitTableListener = null;

	/**
	 * Per client; it runs only the background proxylet passes for deliver messages and reports.
	 */
	protected ThreadPool threadPool = new ThreadPool();

	/**
	 * Runs the second, background engine pass (true) for a deliver message whose foreground pass
	 * returned -2. The container is looked up again at run time, so nothing happens if it is gone,
	 * and any exception is logged with addresses and application reference.
	 */
	private class BgDeliverMessageHandler implements Runnable {
		private DeliverMessageForEngine message = null;

		private BgDeliverMessageHandler(DeliverMessageForEngine aMsg) {
			this.message = aMsg;
		}

		public void run() {
			try {
				SmsProxyletContainer proxyletContainer = SmsClientImpl.getProxyletContainer();
				if (proxyletContainer != null) {
					proxyletContainer.getSmsProxyletEngine().handleDeliverMessage(message, true);
				}
			}
			catch (Exception e) {
				StringBuffer logmsg = new StringBuffer();
				logmsg.append("SMSCCLIENT_RECEIVED_DELIVER_ERROR:PROXYLET_ERROR: TO=").append(
						message.getDestinationAddress()).append(":FROM=").append(message.getSourceAddress()).append(
						":APPLI=").append(message.getAppliName()).append(":").append(message.getAppliRef()).append(
						":ERR=").append(e);
				deflog.logWarn(logmsg.toString());
			}
		}
	}

	/**
	 * Same background pass as BgDeliverMessageHandler, but for delivery reports, logged under its
	 * own error tag.
	 */
	private class BgDeliverReportHandler implements Runnable {
		private DeliverReportForEngine message = null;

		private BgDeliverReportHandler(DeliverReportForEngine aMsg) {
			this.message = aMsg;
		}

		public void run() {
			try {
				SmsProxyletContainer proxyletContainer = SmsClientImpl.getProxyletContainer();
				if (proxyletContainer != null) {
					proxyletContainer.getSmsProxyletEngine().handleDeliverReport(message, true);
				}
			}
			catch (Exception e) {
				StringBuffer logmsg = new StringBuffer();
				logmsg.append("SMSCCLIENT_RECEIVED_REPORT_ERROR:PROXYLET_ERROR: TO=").append(
						message.getDestinationAddress()).append(":FROM=").append(message.getSourceAddress()).append(
						":APPLI=").append(message.getAppliName()).append(":").append(message.getAppliRef()).append(
						":ERR=").append(e);
				deflog.logWarn(logmsg.toString());
			}
		}
	}

}
