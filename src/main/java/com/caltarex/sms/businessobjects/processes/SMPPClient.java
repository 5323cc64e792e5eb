/*
 * Connects to an SMSC over SMPP as receiver, transmitter or transceiver, over a mux connection or
 * a plain TCP/IP one, and turns outgoing messages into submit_sm, submit_multi or data_sm
 * requests. Configuration flows from setProperties into smscConfig, start and bind open and bind
 * the sessions, and a background checker thread rebinds any mux connection it finds closed.
 * Sending comes in two styles: sendToSMSC returns a boolean and parks transceiver sends answered
 * later in submitCache, while sendSubmit and sendMessageWithResp register each request by sequence
 * number and block on the message until handleEvent stores the matching response. handleEvent is
 * the single entry for PDUs from the SMSC: it fires requests to listeners, answers and logs them,
 * and routes responses to the waiting senders. Replace, cancel and query reuse the session
 * returned by getSendSmsSession.
 */
package com.caltarex.sms.businessobjects.processes;

import alcatel.tess.hometop.gateways.mgmt.client.MonitorableServer;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.IntHashtable;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.logica.smpp.ClientPDUEventListener;
import com.logica.smpp.SentPDUEvent;
import org.smpp.ServerPDUEvent;
import org.smpp.ServerPDUEventListener;
import com.logica.smpp.Session;
import org.smpp.SmppObject;
import org.smpp.TCPIPConnection;
import org.smpp.WrongSessionStateException;
import org.smpp.pdu.Address;
import org.smpp.pdu.BindReceiver;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.BindResponse;
import org.smpp.pdu.BindTransciever;
import org.smpp.pdu.BindTransmitter;
import org.smpp.pdu.CancelSM;
import org.smpp.pdu.CancelSMResp;
import org.smpp.pdu.DataSM;
import org.smpp.pdu.DataSMResp;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.DestinationAddress;
import org.smpp.pdu.EnquireLinkResp;
import org.smpp.pdu.PDU;
import org.smpp.pdu.PDUException;
import org.smpp.pdu.QuerySM;
import org.smpp.pdu.QuerySMResp;
import org.smpp.pdu.ReplaceSM;
import org.smpp.pdu.ReplaceSMResp;
import org.smpp.pdu.Request;
import org.smpp.pdu.Response;
import org.smpp.pdu.SubmitMultiSM;
import org.smpp.pdu.SubmitMultiSMResp;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.SubmitSMResp;
import org.smpp.pdu.TooManyValuesException;
import org.smpp.pdu.UnbindResp;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.pdu.WrongDateFormatException;
import org.smpp.pdu.WrongLengthOfStringException;
import org.smpp.util.ByteBuffer;
import org.smpp.util.NotEnoughDataInByteBufferException;
import org.smpp.util.TerminatingZeroNotFoundException;
import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.bos.Alarm;
import com.caltarex.mgmt.bos.AlarmConstants;
import com.caltarex.mgmt.reporter.ReporterException;
import com.caltarex.proxylet.sms.DeliverMessage;
import com.caltarex.proxylet.sms.DeliverReport;
import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.ShortMessageResp;
import com.caltarex.proxylet.sms.SmsException;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.client.CancelMessage;
import com.caltarex.proxylet.sms.client.CancelResp;
import com.caltarex.proxylet.sms.client.QueryMessage;
import com.caltarex.proxylet.sms.client.QueryResp;
import com.caltarex.proxylet.sms.client.ReplaceMessage;
import com.caltarex.proxylet.sms.client.ReplaceResp;
import com.caltarex.proxylet.sms.client.SubmitResp;
import com.caltarex.sms.SmsHandler;
import com.caltarex.sms.businessobjects.databeans.SMSStatusReport;
import com.caltarex.sms.businessobjects.monitoring.SNMPMonitorable;
import com.caltarex.sms.client.smpp.CancelRespImpl;
import com.caltarex.sms.client.smpp.DataRespImpl;
import com.caltarex.sms.client.smpp.QueryRespImpl;
import com.caltarex.sms.client.smpp.ReplaceRespImpl;
import com.caltarex.sms.client.smpp.SubmitMultiRespImpl;
import com.caltarex.sms.client.smpp.SubmitRespImpl;
import com.caltarex.sms.config.SmscConfig;
import com.caltarex.sms.exceptions.NoFreeMuxSocketException;
import com.caltarex.sms.toolkit.AlphabetTranslator;
import com.caltarex.sms.toolkit.Coder;
import com.caltarex.sms.toolkit.IntDoubleCache;
import com.caltarex.sms.toolkit.MessageSplitter;
import com.caltarex.sms.toolkit.MuxConnection;
import com.caltarex.sms.toolkit.SMPPShortMessageManager;
import com.caltarex.sms.toolkit.SmsClientImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The role flags transceiverConnection, receiverConnection and transmitterConnection are
 * inherited; in bind and unbind transceiver mode excludes the other two, while receiver and
 * transmitter may both be set.
 */
public class SMPPClient extends SMSCClient implements ServerPDUEventListener, SNMPMonitorable, ClientPDUEventListener {
    protected MonitorableServer monServer = null;
    /**
     * Filled from the smsclient.* properties in setProperties, passed to every MuxConnection and
     * attached to each ShortMessage built from a PDU.
     */
    protected SmscConfig smscConfig = new SmscConfig();
    protected String LocalIP = null;

    protected boolean asynchronous = false;
    /**
     * Runnable started from the constructor; its loop calls checkMuxConnections every retryPeriod
     * until stop clears its flag.
     */
    private SMPPConnectionChecker smppConnectionChecker;
    /**
     * Default source address for submit_sm and submit_multi when a message has none; built once in
     * start from connectionPhoneNumber and null when that is blank.
     */
    protected Address connectionPhoneAddress = null;
    /**
     * Passed to each MuxConnection created by the bind methods.
     */
    protected int linkIndex = 0;

    // smpp
    private MuxConnection transmitterMuxConnection;
    private MuxConnection receiverMuxConnection;
    private MuxConnection transceiverMuxConnection;
    /**
     * Each is set by its bind method and set back to null only by a successful unbind of that
     * role; a missing or rejected unbind response keeps the old session.
     */
    private Session transmitter = null;
    private Session receiver = null;
    private Session transceiver = null;
    /**
     * Private and only ever set to true, by a successful transmitter or transceiver bind, so after
     * one such bind it stays true through unbind and reload; every send path uses it as the gate
     * for sending.
     */
    private boolean transmitterInit = false;
    /**
     * Defaults to true when the property is absent; selects MuxConnection over TCPIPConnection in
     * each bind method.
     */
    private boolean useMux = false;
    /**
     * When true every submit and submit_multi carries the whole user data in message_payload, and
     * a successful sendToSMSC throws noMorePartToSendException instead of returning.
     */
    private boolean useMessagePayload = false;
    /**
     * Also only ever set to true, by a successful receiver or transceiver bind; while false
     * handleEvent fires received requests to listeners but neither answers them nor handles
     * responses.
     */
    private boolean treatReceived = false;

    /**
     * Maps sequence numbers of transceiver sends whose response was not returned directly to their
     * SubmitInfo; every bind replaces it with a new cache, and all reads and writes lock on it.
     */
    protected IntDoubleCache submitCache = null;

    /**
     * What handleEvent needs to log an asynchronous transceiver send once its response arrives:
     * the message and which part of how many was sent.
     */
    private class SubmitInfo {
        private SubmitMessage submit = null;
        private int currentPartNumber;
        private int totalParts;

        SubmitInfo(SubmitMessage submit, int currentPartNumber, int totalParts) {
            this.submit = submit;
            this.currentPartNumber = currentPartNumber;
            this.totalParts = totalParts;
        }

        private SubmitMessage getSubmit() {
            return submit;
        }

        private int getCurrentPart() {
            return currentPartNumber;
        }

        private int getTotalParts() {
            return totalParts;
        }
    }
    
    public void setMonitorableServer(MonitorableServer monitorableServer) {
        monServer = monitorableServer;
    }

    /**
     * Copies smsclient.* settings into smscConfig and this client's flags after the superclass has
     * read its own. Everything runs in one try, so the first failing read is logged and every
     * setting after it keeps its previous value.
     */
    public void setProperties(Config properties) {

        super.setProperties(properties);
        try {
            smscConfig.setSystemId(properties.getString("smsclient.smscSystemId", null));
            smscConfig.setSystemType(properties.getString("smsclient.smscSystemType", null));
            smscConfig.setPassword(properties.getString("smsclient.smscPassword", null));
            smscConfig.setAddressTon(properties.getInt("smsclient.smscAddressTon", 0));
            smscConfig.setAddressNpi(properties.getInt("smsclient.smscAddressNpi", 0));
            smscConfig.setAddressRange(properties.getString("smsclient.smscAddressRange", null));
            smscConfig.setProtocol("SMPP");
            // Any version string other than 3.3, including a missing one, selects the second
            // value.
            String version = properties.getString("smsclient.protocolVersion");
            if ("3.3".equals(version))
                smscConfig.setProtocolVersion("51");
            else
                smscConfig.setProtocolVersion("52");

            // Host and port are copied at this point, so later changes to SMSChost or SMSCport
            // reach smscConfig only through another setProperties call.
            smscConfig.setHost(SMSChost);
            smscConfig.setPort(SMSCport);

            useMux = properties.getBoolean("smsclient.muxclient", true);
            useMessagePayload = properties.getBoolean("smsclient.useMessagePayload");

            if (useMessagePayload)
                deflog.logDebug("Using message payload to send submit message");

            // The numeric message id flag is set statically on two classes, so it affects every
            // client in the process, not only this one.
            boolean numericTransId = properties.getBoolean("smsclient.useNumericMsgId");
            SMPPShortMessageManager.setUseNumericMsgId(numericTransId);
            SubmitRespImpl.setUseNumericMsgId(numericTransId);
            if (numericTransId)
                deflog.logDebug("Using numeric message id.");
        }
        catch (Exception ex) {
            deflog.logErr("Configuration error: " + ex);
        }
    }

    public void setLinkIndex(int linkIndex) {
        this.linkIndex = linkIndex;
    }

    /**
     * Sets up SMPP library state, starts the connection checker thread, creates the shared alarm
     * database handle and picks the text encoding. The checker runs from here on, before any bind;
     * while useMux is false its checks find no mux connection to rebind.
     */
    public SMPPClient() {
        super();
    	PDU.createPDU(0);
    	SmppObject.getEvent().activate();

        try {
            smppConnectionChecker = new SMPPConnectionChecker(this);
            new Thread(smppConnectionChecker).start();
            
            // An InputStreamReader built without a charset uses the platform default, so
            // getEncoding reports that charset's name; the empty stream only serves to build the
            // reader.
            byte bytesArray[] = new byte[0];
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytesArray);
            String encoding = new InputStreamReader(inputStream).getEncoding();
            
            // The database handle is created inside the same try as the encoding check, so a
            // failure to create it skips the check and lands in the warning below, leaving
            // DEFAULT_ENCODING unchanged.
            instantiateDbHandle(INSTANCENAME);
            // A name containing ASCII keeps the default ISO-8859-1; any other platform charset,
            // say UTF8, replaces it. DEFAULT_ENCODING is static, so this changes it for every
            // instance.
            if (encoding != null && encoding.indexOf("ASCII") < 0) {
                DEFAULT_ENCODING = encoding;
                if (Traces.def.isEnabled(7)) {
                    Traces.def.logDebug("Smpp client will use platform encoding to send text sms: " + DEFAULT_ENCODING);
                }
            } else {
                if (Traces.def.isEnabled(7)) {
                    Traces.def.logDebug("Smpp client will use default encoding to send text sms: " + DEFAULT_ENCODING);
                }
            }
        } catch (Exception e) {
            deflog.logWarn("Cannot determine platform encoding. " + DEFAULT_ENCODING + " will be used");
        }
    }

    /**
     * Builds the default source address, then binds. Bind failures are swallowed here because the
     * bind methods have already logged them and raised alarms; only a RuntimeException is logged
     * and rethrown.
     */
    public void start() throws SMSCLinkException {
    	try {
	        // A null or blank connectionPhoneNumber leaves connectionPhoneAddress null, so submits
	        // without their own source address get no source address set.
	        if (connectionPhoneNumber != null && !(connectionPhoneNumber.trim()).equals("")) {
	            connectionPhoneAddress = makeAddress(connectionPhoneNumber);
	        }
	
	        try {
	            bind();
	        } catch (SMSCLinkException e) {
	        }
    	} catch (RuntimeException r) {
    		deflog.logErr("Exception thrown in start() method: " + r + ". See stacktrace in error file.");
    		throw r;
    	}
    }

    /**
     * Stops the checker loop, which exits after its current sleep, and closes the mux connections
     * directly without sending unbind to the SMSC.
     */
    public void stop() {
        super.stop();
        smppConnectionChecker.stopRunning();
        closeConnections();
    }

    /**
     * Creates a fresh submitCache of 3 * 60 * 1000 = 180000 ms, dropping sends still awaiting a
     * response, then binds the configured roles. Transceiver mode excludes the others; otherwise
     * receiver binds before transmitter. Each failure is swallowed so one failed role does not
     * keep the other from binding.
     */
    public void bind() throws SMSCLinkException {
        submitCache = new IntDoubleCache(3 * 60 * 1000, "submitCache", false);
        if (transceiverConnection) {
            try {
                bindTransceiver();
            }
            catch (Exception e) {
            }
        }
        else {
            if (receiverConnection) {
                try {
                    bindReceiver();
                }
                catch (Exception e) {
                }
            }
            if (transmitterConnection) {
                try {
                    bindTransmitter();
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Sends unbind on the receiver session if there is one. Only a status-0 response clears the
     * session; a null or non-zero response raises an alarm and keeps it. An exception from the
     * unbind call, or from sendAlarm itself, is logged and leads to one more alarm attempt in the
     * catch.
     */
    protected void unbindReceiver() {
        /* send alarm */
        boolean alarm = false;
        try {
            if (receiver != null) {
                deflog.logDebug("Closing receiver connection to SMSC on host: " + SMSChost + " port: " + SMSCport);
                UnbindResp response = receiver.unbind();
                if (response == null) {
                    deflog.logInfo("No response from SMSC on host: " + SMSChost + " port: " + SMSCport);
                    sendAlarm(2, AlarmConstants.ALARM_RECEIVER_UNBIND_FAIL, "Receiver unbind No Response from smsStack or SMSC : " + SMSChost);
                    alarm = true;
                } else if (response.getCommandStatus() == 0) {
                    deflog.logInfo("Successfully unbound from SMSC host: " + SMSChost + " port: " + SMSCport);
                    receiver = null;
                } else {
                    deflog.logInfo("Unbind from host: " + SMSChost + " port: " + SMSCport + " failed with status: " + response.getCommandStatus());
                    sendAlarm(2, AlarmConstants.ALARM_RECEIVER_UNBIND_FAIL, "Receiver unbind from :" + SMSChost + " Result status is:" + response.getCommandStatus());
                    alarm = true;
                }
            }
        }
        catch (Exception e) {
            deflog.logErr("Unexpected error while unbinding receiver connection from SMSC on host: " + SMSChost + " port: " + SMSCport + ": " + e);

            if (alarm == false) {
                try {
                    sendAlarm(2, AlarmConstants.ALARM_RECEIVER_UNBIND_FAIL, "Receiver unbind worng with SMSC :" + SMSChost + ":" + SMSCport);
                } catch (ReporterException e1) {
                    deflog.logErr("sendAlarm  " + e1);
                }
            }
        }
    }

    /**
     * Same steps as unbindReceiver, applied to the transmitter session.
     */
    protected void unbindTransmitter() {
        /* send alarm */
        boolean alarm = false;
        try {
            if (transmitter != null) {
                deflog.logDebug("Closing transmitter connection to SMSC host: " + SMSChost + " port: " + SMSCport);
                UnbindResp response = transmitter.unbind();
                if (response == null) {
                    deflog.logInfo("No response from SMSC");
                    sendAlarm(2, AlarmConstants.ALARM_TRANSMITTER_UNBIND_FAIL, "Transmitter unbind No Response from smsStack or SMSC : " + SMSChost);
                    alarm = true;
                } else if (response.getCommandStatus() == 0) {
                    deflog.logInfo("Successfully unbound from SMSC");
                    transmitter = null;
                } else {
                    deflog.logInfo("Unbind failed with status: " + response.getCommandStatus());
                    sendAlarm(2, AlarmConstants.ALARM_TRANSMITTER_UNBIND_FAIL, "Transmitter unbind from :" + SMSChost + " Result status is:" + response.getCommandStatus());
                    alarm = true;
                }
            }
        }
        catch (Exception e) {
            deflog.logWarn("Unexpected error while unbinding transmitter connection from SMSC on host: " + SMSChost + " port: " + SMSCport + ": " + e);

            if (alarm == false) {
                try {
                    sendAlarm(2, AlarmConstants.ALARM_TRANSMITTER_UNBIND_FAIL, "Transmitter unbind worng with SMSC :" + SMSChost + ":" + SMSCport);
                } catch (ReporterException e1) {
                    deflog.logErr("sendAlarm  " + e1);
                }
            }
        }
    }

    /**
     * Same steps as unbindReceiver, applied to the transceiver session.
     */
    protected void unbindTransceiver() {
        /* send alarm */
        boolean alarm = false;
        try {
            if (transceiver != null) {
                deflog.logInfo("Closing transceiver connection to SMSC host: " + SMSChost + " port: " + SMSCport);
                UnbindResp response = transceiver.unbind();
                if (response == null) {
                    deflog.logInfo("No response from SMSC on host: " + SMSChost + " port: " + SMSCport);
                    sendAlarm(2, AlarmConstants.ALARM_TRANSCEIVER_UNBIND_FAIL, "Transceiver unbind No Response from smsStack or SMSC : " + SMSChost);
                    alarm = true;
                } else if (response.getCommandStatus() == 0) {
                    deflog.logInfo("Successfully unbound from SMSC host: " + SMSChost + " port: " + SMSCport);
                    transceiver = null;
                } else {
                    deflog.logInfo("Unbind host: " + SMSChost + " port: " + SMSCport + " failed with status: " + response.getCommandStatus());
                    sendAlarm(2, AlarmConstants.ALARM_TRANSCEIVER_UNBIND_FAIL, "Transceiver unbind from :" + SMSChost + " Result status is:" + response.getCommandStatus());
                    alarm = true;
                }
            }
        }
        catch (Exception e) {
            deflog.logWarn("Unexpected error while unbinding transceiver connection from SMSC on host: " + SMSChost + " port: " + SMSCport + ": " + e);

            if (alarm == false) {
                try {
                    sendAlarm(2, AlarmConstants.ALARM_TRANSCEIVER_UNBIND_FAIL, "Transceiver unbind worng with SMSC :" + SMSChost + ":" + SMSCport);
                } catch (ReporterException e1) {
                    deflog.logErr("sendAlarm  " + e1);
                }
            }
        }
    }

    /**
     * Unbinds the roles with the same split as bind, then stops the current submitCache; the next
     * bind creates a new one.
     */
    public void unbind() {
        if (transceiverConnection) {
            unbindTransceiver();
        }
        else {
            if (receiverConnection) {
                unbindReceiver();
            }
            if (transmitterConnection) {
                unbindTransmitter();
            }
        }
        if (submitCache != null) {
            submitCache.stopCleaning();
        }
    }

    public String getName() {
        return "SMPPClient";
    }

    /**
     * Full unbind then bind of the configured roles; because bind replaces submitCache,
     * asynchronous sends still pending are no longer logged when their responses arrive.
     */
    public synchronized void reload() throws SMSCLinkException {

        unbind();
        bind();
    }

    /**
     * Opens a receiver session and sends bind_receiver with sequence number 1, passing this as the
     * listener so incoming PDUs reach handleEvent. A null response raises an alarm and throws; a
     * rejected bind only raises an alarm and returns normally, leaving receiver set and
     * treatReceived unchanged. Any exception closes the receiver mux connection and is rethrown as
     * SMSCLinkException.
     */
    protected void bindReceiver() throws SMSCLinkException {
        boolean alarm = false;
        try {
            if (useMux) {
                deflog.logDebug("Binding to SMSC as receiver using Mux Connection");
                try {
                    receiverMuxConnection = new MuxConnection(smscConfig, linkIndex, globalConfig);
                    receiver = new Session(receiverMuxConnection);
                } catch (NoFreeMuxSocketException e) {
                    deflog.logWarn("Maximum number of mux client reached");
                    deflog.logDebug("No free mux socket: " + e);
                    throw new SMSCLinkException("Maximum number of mux client reached");
                }

            } else {
                deflog.logDebug("Binding to SMSC as receiver using TCP/IP Connection");
                receiver = new Session(new TCPIPConnection(SMSChost, SMSCport));

            }

            BindRequest bind = new BindReceiver();
            bind.setSequenceNumber(1);
            bind.setInterfaceVersion((byte) 0x34); // SMPP version 3.4
            BindResponse bindResp = receiver.bind(bind, this);
            if (bindResp == null) {
                deflog.logDebug("Bind to SMSC as receiver on host: " + SMSChost + " port: " + SMSCport + " failed. No response from SMSC");
                sendAlarm(2, AlarmConstants.ALARM_RECEIVER_BIND_FAIL, "Receiver bind No Response from smsStack or SMSC : " + SMSChost);
                alarm = true;
                throw new SMSCLinkException("No response from SMSC");
            } else {
                if (bindResp.isOk()) {
                    deflog.logDebug("Successfully connected to SMSC as receiver on host: " + SMSChost + " port: " + SMSCport);
                    // Enables answering requests and routing responses in handleEvent.
                    treatReceived = true;
                    receiver.getTransmitter().setPduListener(this);
                    sendAlarm(0, AlarmConstants.ALARM_RECEIVER_BIND_SUC, "Receiver bind to SMSC Successfully");
                    alarm = true;
                } else {
                    deflog.logWarn("Bind to SMSC as receiver on host: " + SMSChost + " port: " + SMSCport + " failed. Result status is: " + bindResp.getCommandStatus());
                    sendAlarm(2, AlarmConstants.ALARM_RECEIVER_BIND_FAIL, "Receiver bind from :" + SMSChost + " Result status is:" + bindResp.getCommandStatus());
                    alarm = true;
                }
            }
        } catch (Exception e) {
            deflog.logErr("Bind to SMSC as receiver on host: " + SMSChost + " port: " + SMSCport + " failed: " + e);
            /* send alarm */
            if (alarm == false) {
                try {
                    sendAlarm(2, AlarmConstants.ALARM_RECEIVER_BIND_FAIL, "Receiver bind worng with SMSC :" + SMSChost + ":" + SMSCport);
                } catch (ReporterException e1) {
                    deflog.logErr("sendAlarm  " + e1);
                }
            }
            // Closing the mux on failure leaves a closed connection in the field, which
            // checkMuxConnections detects on its next round and binds again.
            if (receiverMuxConnection != null) {
                receiverMuxConnection.close();
            }
            throw new SMSCLinkException(e.getMessage());
        }
    }

    /**
     * Same flow as bindReceiver for the transmitter session. Success sets transmitterInit, which
     * the send paths require, and raises no alarm; a rejected bind leaves transmitterInit as it
     * was.
     */
    protected void bindTransmitter() throws SMSCLinkException {
        boolean alarm = false;
        try {
            /* use mux connnection? */
            if (useMux) {
                deflog.logDebug("Binding to SMSC as transmitter using Mux Connection");
                transmitterMuxConnection = new MuxConnection(smscConfig, linkIndex, globalConfig);
                transmitter = new Session(transmitterMuxConnection);
            } else {
                /* use tcp connection */
                deflog.logDebug("Binding to SMSC as transmitter using TCP/IP Connection");
                transmitter = new Session(new TCPIPConnection(SMSChost, SMSCport));
            }

            BindRequest bind = new BindTransmitter();
            bind.setSequenceNumber(1);
            bind.setInterfaceVersion((byte) 0x34); // SMPP version 3.4
            BindResponse bindResp = transmitter.bind(bind, this);
            if (bindResp == null) {
                deflog.logDebug("Bind to SMSC as transmitter on host: " + SMSChost + " port: " + SMSCport + " failed. No response from SMSC");
                sendAlarm(2, AlarmConstants.ALARM_TRANSMITTER_BIND_FAIL, "Transmitter bind No Response from smsStack or SMSC : " + SMSChost);
                alarm = true;
                throw new SMSCLinkException("No response from SMSC");
            } else {
                if (bindResp.isOk()) {
                    deflog.logNotice("Successfully connected to SMSC as transmitter on host: " + SMSChost + " port: " + SMSCport);
                    transmitterInit = true;
                    transmitter.getTransmitter().setPduListener(this);
                } else {
                    deflog.logWarn("Bind to SMSC as transmitter failed on host: " + SMSChost + " port: " + SMSCport + ". Result status is: " + bindResp.getCommandStatus());
                    sendAlarm(2, AlarmConstants.ALARM_TRANSMITTER_BIND_FAIL, "Transmitter bind from :" + SMSChost + " Result status is:" + bindResp.getCommandStatus());
                    alarm = true;
                }
            }
        } catch (Exception e) {
            deflog.logErr("Bind to SMSC on host: " + SMSChost + " port: " + SMSCport + " as transmitter failed: " + e);
            /* send alarm */
            if (alarm == false) {
                try {
                    sendAlarm(2, AlarmConstants.ALARM_TRANSMITTER_BIND_FAIL, "Transmitter bind wrong with SMSC :" + SMSChost + ":" + SMSCport);
                } catch (ReporterException e1) {
                    deflog.logErr("sendAlarm  " + e1);
                }
            }
            // As in bindReceiver, a failure leaves a closed mux connection behind so the checker
            // retries this role.
            if (transmitterMuxConnection != null) {
                transmitterMuxConnection.close();
            }
            throw new SMSCLinkException(e.getMessage());
        }
    }

    /**
     * Same flow for a transceiver session; success sets both transmitterInit and treatReceived,
     * since this one session both sends and receives.
     */
    protected void bindTransceiver() throws SMSCLinkException {
        /* send alarm */
        boolean alarm = false;
        try {
            if (useMux) {
                deflog.logDebug("Binding to SMSC as transceiver using Mux Connection");
                transceiverMuxConnection = new MuxConnection(smscConfig, linkIndex, globalConfig);
                transceiver = new Session(transceiverMuxConnection);
            } else {
                deflog.logDebug("Binding to SMSC as transceiver using TCP/IP Connection");
                transceiver = new Session(new TCPIPConnection(SMSChost, SMSCport));
            }

            BindRequest bind = new BindTransciever();
            bind.setSequenceNumber(1);
            bind.setInterfaceVersion((byte) 0x34); // SMPP version 3.4
            BindResponse bindResp = transceiver.bind(bind, this);
            if (bindResp == null) {
                deflog.logDebug("Bind to SMSC as transceiver on host: " + SMSChost + " port: " + SMSCport + " failed. No response from SMSC");
                sendAlarm(2, AlarmConstants.ALARM_TRANSCEIVER_BIND_FAIL, "Transceiver bind No Response from smsStack or SMSC : " + SMSChost);
                alarm = true;
                throw new SMSCLinkException("No response from SMSC");
            } else {
                if (bindResp.isOk()) {
                    deflog.logNotice("Successfully connected to SMSC as transceiver on host: " + SMSChost + " port: " + SMSCport);
                    transmitterInit = true;
                    treatReceived = true;
                    transceiver.getTransmitter().setPduListener(this);
                    sendAlarm(0, AlarmConstants.ALARM_TRANSCEIVER_BIND_SUC, "Transceiver bind to SMSC Successfully");
                    alarm = true;
                } else {
                    deflog.logWarn("Bind to SMSC as transceiver on host: " + SMSChost + " port: " + SMSCport + " failed. Result status is: " + bindResp.getCommandStatus());
                    sendAlarm(2, AlarmConstants.ALARM_TRANSCEIVER_BIND_FAIL, "Transceiver bind from :" + SMSChost + " Result status is:" + bindResp.getCommandStatus());
                    alarm = true;
                }
            }
        } catch (Exception e) {
            deflog.logErr("Bind to SMSC on host: " + SMSChost + " port: " + SMSCport + " as transceiver failed: " + e);
            /* send alarm */
            if (alarm == false) {
                try {
                    sendAlarm(2, AlarmConstants.ALARM_TRANSCEIVER_BIND_FAIL, "Transceiver bind wrong with SMSC :" + SMSChost + ":" + SMSCport);
                } catch (ReporterException e1) {
                    deflog.logErr("sendAlarm  " + e1);
                }
            }
            if (transceiverMuxConnection != null) {
                transceiverMuxConnection.close();
            }
            throw new SMSCLinkException(e.getMessage());
        }
    }

    /**
     * Builds an alarm naming this application from the pxlet.0 client properties and stores it
     * through the static database handle; any Throwable from storing becomes a ReporterException.
     */
    public void sendAlarm(int severity, int code, String description) throws ReporterException {
        Alarm alarm = new Alarm(SmsClientImpl.getClientsConfig().getProperty("pxlet.0.application.host"), SmsClientImpl.getClientsConfig().getProperty("pxlet.0.application.name"),
                SmsClientImpl.getClientsConfig().getProperty("pxlet.0.application.instance"), severity, code, description);
        try {
            alarm.store(sendHandle);
        } catch (Throwable t) {
            throw new ReporterException(5);
        }
    }

    public FastCache getDbHandle() {
        return sendHandle;
    }

    /**
     * Creates the handle once per process; the field is static, so later instances reuse it. A
     * creation failure leaves it null and throws ReporterException.
     */
    private static void instantiateDbHandle(String instanceName) throws ReporterException {
        if (sendHandle == null) {
            try {
                sendHandle = new FastCache(instanceName);
            } catch (Exception e) {
                throw new ReporterException(5);
            }
        }
    }

    private Address makeAddress(String number) {
        return makeAddress(number, null);
    }

    /**
     * Picks TON and NPI from the shape of the number: a leading + followed by digits gives TON 1,
     * NPI 1 with the + stripped, plain digits give TON 0, NPI 1, and anything else is alphanumeric
     * with TON 5, NPI 0. For example +12345 becomes (1, 1, 12345) and INFO becomes (5, 0, INFO).
     * The number must be non-null and non-empty, since charAt(0) throws on an empty string.
     */
    private Address makeAddress(String number, ShortMessage msg) {
        boolean international = false;
        boolean numeric = true;
        if (number.charAt(0) == '+') {
            international = true;
        }
        // The scan starts after the + so it is not counted as a non-digit; a lone + scans nothing
        // and becomes an international address with an empty number.
        for (int i = international ? 1 : 0; i < number.length(); i++) {
            if (!Character.isDigit(number.charAt(i))) {
                numeric = false;
                break;
            }
        }
        Address addr;
        try {
            if (numeric) {
                if (international) {
                    addr = new Address((byte) 1, (byte) 1, number.substring(1));
                } else {
                    addr = new Address((byte) 0, (byte) 1, number);
                }
            } else {
                /* alphanumeric address */
                addr = new Address((byte) 5, (byte) 0, number);
            }
        } catch (WrongLengthOfStringException e) {
            deflog.logWarn("Invalid address: " + number);
            return null;
        }
        /* PPG messages use unknown ton and npi */
        if (msg != null && "PPG".equals(msg.getAppliName())) {
            addr.setTon((byte) 0);
            addr.setNpi((byte) 0);
        }
        return addr;
    }

    /**
     * Sends one part, or the whole message when part is null, and returns whether the SMSC
     * accepted it or the send was queued for a later response. A single destination goes out as
     * data_sm for CDMA messages and as submit_sm otherwise; a destination list goes out as one
     * submit_multi.
     */
    public boolean sendToSMSC(SubmitMessage msg, String part, int currentPart, int totalParts) {
    	
        // Without a bound sending session nothing is built; a receiver-only client always returns
        // false here.
        if ((transmitter == null && transceiver == null) || !transmitterInit) {
            deflog.logWarn("The transmitter hasn't been initialed.");
            return false;
        }
        Enumeration e = msg.getDestinationAddresses();
        // A null enumeration is taken to mean a single destination, read through
        // getDestinationAddress.
        if (e == null) {
            if (msg.useCDMA()) {
                DataSM data = makeData(msg, part);
                data.setDestAddr(makeAddress(msg.getDestinationAddress()));
                return dataMessage(data, msg, currentPart, totalParts);
            } else {
                SubmitSM submit = makeSubmit(msg, part);
                submit.setDestAddr(makeAddress(msg.getDestinationAddress()));
                boolean result = submitMessage(submit, msg, currentPart, totalParts);
                // With message_payload the whole user data went in this one submit whatever part
                // was, so success is reported by throwing the shared noMorePartToSendException
                // instead of returning true; a failure still returns false.
                if (useMessagePayload && result)
                    throw noMorePartToSendException;
                return result;
            }
        } else {
            int current = 0;
            SubmitMultiSM submitMulti = makeSubmitMulti(msg, part);
            Address addr;
            StringBuffer remainingRecipients = null;
            // Recipients are counted only when their address is valid, including one the PDU
            // rejected as too many. Past maxRecipientsPerMessage they are dropped, and listed in
            // the warning only when trace level 4 is on. With a maximum of 2 and recipients a, b,
            // c, only a and b are added and c is listed.
            for (; e.hasMoreElements(); ) {
                addr = makeAddress((String) e.nextElement());
                if (current < maxRecipientsPerMessage) {
                    if (addr != null) {
                        try {
                            submitMulti.addDestAddress(new DestinationAddress(addr));
                        } catch (TooManyValuesException io) {
                            if (remainingRecipients == null)
                                remainingRecipients = new StringBuffer("Max number of recipients has been reached. Following recipients will not receive message: ");

                            remainingRecipients.append(getPrintableNumber(addr)).append(' ');
                        }
                        current++;
                    }
                } else {
                    if (Traces.def.isEnabled(4)) {
                        if (remainingRecipients == null)
                            remainingRecipients = new StringBuffer("Max number of recipients has been reached. Following recipients will not receive message: ");

                        remainingRecipients.append(getPrintableNumber(addr)).append(' ');
                    }
                }
            }
            if (remainingRecipients != null) {
                deflog.logWarn(remainingRecipients.append("For message:\n").append(msg).append(' ').toString());
            }
            boolean result = submitMultiMessage(submitMulti, msg, currentPart, totalParts);
            if (useMessagePayload && result)
                throw noMorePartToSendException;
            return result;
        }
    }

    /**
     * A null response is handled as in submitMessage.
     */
    private boolean submitMultiMessage(SubmitMultiSM submitMulti, SubmitMessage msg, int currentPart, int totalParts) {
        // This guard checks the session of the configured role, while sendToSMSC only checked that
        // some session exists.
        if ((transmitterConnection && transmitter == null) || (transceiverConnection && transceiver == null) || !transmitterInit) {
            deflog.logWarn("The transmitter hasn't been initialed.");
            return false;
        }
        try {
            SubmitMultiSMResp resp = null;
            // The role flags pick the session: transmitter when transmitterConnection is set, else
            // transceiver; with neither set resp stays null and takes the null-response branch.
            if (transmitterConnection) {
                resp = transmitter.submitMulti(submitMulti);
            } else if (transceiverConnection) {
                resp = transceiver.submitMulti(submitMulti);
            }
            if (resp == null) {
                // as in submitMessage: a session bound with a listener answers through handleEvent
                if (transmitterConnection)
                    logOutgoing(msg, 0, "", currentPart, totalParts);
                else {
                    // Only the transceiver case is cached, keyed by the request's sequence number,
                    // so handleEvent can log it with the message id its response carries.
                    synchronized (submitCache) {
                        submitCache.put(submitMulti.getSequenceNumber(), new SubmitInfo(msg, currentPart, totalParts));
                    }
                }
                increaseOutgoing();
                return true;
            } else if (resp.isOk()) {
                logOutgoing(msg, 0, resp.getMessageId(), currentPart, totalParts);
                increaseOutgoing();
                return true;
            }
            // An error status counts as failed and is logged in hex, for example status 69 as
            // 0x45.
            increaseOutgoingFailed();
            logOutgoing(msg, 1, "smsc responded with error status: 0x" + Integer.toHexString(resp.getCommandStatus()), currentPart, totalParts);
            return false;
        } catch (Exception e) {
            increaseOutgoingFailed();
            logOutgoing(msg, 1, e.toString(), currentPart, totalParts);
            return false;
        }
    }

    /**
     * Same flow as submitMessage, for a data_sm built by makeData; a queued or accepted send
     * counts as outgoing.
     */
    private boolean dataMessage(DataSM dataRequest, SubmitMessage msg, int currentPart, int totalParts) {
        if ((transmitterConnection && transmitter == null) || (transceiverConnection && transceiver == null) || !transmitterInit) {
            deflog.logWarn("The transmitter hasn't been initialed.");
            return false;
        }
        try {
            DataSMResp resp = null;
            if (transmitterConnection) {
                resp = transmitter.data(dataRequest);
            } else if (transceiverConnection) {
                resp = transceiver.data(dataRequest);
            }
            if (resp == null) {
                if (transmitterConnection)
                    logOutgoing(msg, 0, "", currentPart, totalParts);
                else {
                    SubmitInfo si = new SubmitInfo(msg, currentPart, totalParts);
                    synchronized (submitCache) {
                        submitCache.put(dataRequest.getSequenceNumber(), si);
                    }
                }
            } else if (!resp.isOk()) {
                increaseOutgoingFailed();
                logOutgoing(msg, 1, "smsc responded with error status: 0x" + Integer.toHexString(resp.getCommandStatus()), currentPart, totalParts);
                return false;
            } else {
                logOutgoing(msg, 0, resp.getMessageId(), currentPart, totalParts);
            }
            increaseOutgoing();
            return true;
        } catch (Exception e) {
            increaseOutgoingFailed();
            logOutgoing(msg, 1, e.toString(), currentPart, totalParts);
            return false;
        }
    }

    /**
     * Sends a submit_sm on the role's session. A null response means the answer comes later
     * through handleEvent: a transmitter send is logged at once with no message id, a transceiver
     * send is cached so its id can be logged then. A non-zero status counts as failed; any
     * exception is logged as a failed send and returns false.
     */
    private boolean submitMessage(SubmitSM submit, SubmitMessage msg, int currentPart, int totalParts) {
        if (((transmitterConnection && transmitter == null) || (transceiverConnection && transceiver == null)) || (!transmitterInit)) {
            deflog.logWarn("The transmitter hasn't been initialed.");
            return false;
        }
        try {
            SubmitSMResp resp = null;
            if (transmitterConnection) {
                resp = transmitter.submit(submit);
            } else if (transceiverConnection) {
                resp = transceiver.submit(submit);
            }
            if (resp == null) {
                if (transmitterConnection)
                    logOutgoing(msg, 0, "", currentPart, totalParts);
                else {
                    SubmitInfo si = new SubmitInfo(msg, currentPart, totalParts);
                    synchronized (submitCache) {
                        submitCache.put(submit.getSequenceNumber(), si);
                    }
                }
            } else if (!resp.isOk()) {
                increaseOutgoingFailed();
                logOutgoing(msg, 1, "smsc responded with error status: 0x" + Integer.toHexString(resp.getCommandStatus()), currentPart, totalParts);
                return false;
            } else {
                logOutgoing(msg, 0, resp.getMessageId(), currentPart, totalParts);
            }
            increaseOutgoing();
            return true;
        } catch (Exception e) {
            increaseOutgoingFailed();
            logOutgoing(msg, 1, e.toString(), currentPart, totalParts);
            return false;
        }
    }

	/**
	 * For 8-bit and UCS2 coding schemes the text is encoded with DEFAULT_ENCODING; for any other
	 * scheme the library's own default encoding is used.
	 */
	private static void setSubmitMultiShortMessage(SubmitMultiSM submit, String  part, short dataCoding) throws WrongLengthOfStringException, UnsupportedEncodingException
	{
		if (AlphabetTranslator.is8bit(dataCoding))
		{
			submit.setShortMessage(part, DEFAULT_ENCODING);
		}
		else if (AlphabetTranslator.isUCS2(dataCoding))
		{
			submit.setShortMessage(part, DEFAULT_ENCODING);
		}			
		else
		{
			submit.setShortMessage(part);
		}
	}

	/**
	 * Decodes the bytes to a string before setting it, with DEFAULT_ENCODING for 8-bit and UCS2
	 * schemes and the platform default otherwise, so what goes out is that string encoded again by
	 * the library, not necessarily the original bytes.
	 */
	private static void setSubmitMultiShortMessageFromBytes(SubmitMultiSM submit, byte[] messageContent, short dataCoding) 
		throws WrongLengthOfStringException, UnsupportedEncodingException
	{
		if (AlphabetTranslator.is8bit(dataCoding))
		{
			submit.setShortMessage(new String(messageContent, DEFAULT_ENCODING));
		}
		else if (AlphabetTranslator.isUCS2(dataCoding))
		{
			submit.setShortMessage(new String(messageContent, DEFAULT_ENCODING));
		}			
		else
		{
			submit.setShortMessage(new String(messageContent));
		}
	}

	/**
	 * Same choice of encoding as setSubmitMultiShortMessage, applied to a submit_sm.
	 */
	private static void setSubmitShortMessage(SubmitSM submit, String  part, short dataCoding) throws WrongLengthOfStringException, UnsupportedEncodingException
	{
		if (AlphabetTranslator.is8bit(dataCoding))
		{
			submit.setShortMessage(part, DEFAULT_ENCODING);
		}
		else if (AlphabetTranslator.isUCS2(dataCoding))
		{
			submit.setShortMessage(part, DEFAULT_ENCODING);
		}			
		else
		{
			submit.setShortMessage(part);
		}
	}

	/**
	 * Unlike the submit_multi variant, the bytes go out unchanged whatever the coding scheme;
	 * dataCoding is not consulted.
	 */
	private static void setSubmitShortMessageFromBytes(SubmitSM submit, byte[] messageContent, short dataCoding) 
		throws WrongLengthOfStringException, UnsupportedEncodingException, PDUException, NotEnoughDataInByteBufferException, 
			TerminatingZeroNotFoundException
	{
		submit.setShortMessageData(new ByteBuffer(messageContent));
	}

    /**
     * Builds a submit_multi without destinations, which the callers add. Content follows the same
     * rules as makeSubmit, but no validity period and no PPG service type are set here.
     */
    private SubmitMultiSM makeSubmitMulti(SubmitMessage msg, String part) {
        SubmitMultiSM submitMulti = new SubmitMultiSM();
        // message_payload takes the full user data and ignores part.
        if (useMessagePayload) {
            byte[] userData = msg.getUserData();
            ByteBuffer byteBuffer = new ByteBuffer(userData);
            submitMulti.setMessagePayload(byteBuffer);
        } else {
            if (part == null) {
                // Type 1 is handled as text and type 0 as raw bytes; any other type leaves the PDU
                // without content.
                if (msg.getType() == 1) {
                	
  					// UCS2 text goes out as the stored user data bytes rather than being
  					// re-encoded from a string.
  					if (AlphabetTranslator.isUCS2(msg.getDCS()))
                	{                			
                		try {
                			submitMulti.setShortMessageData(new ByteBuffer(msg.getUserData()));
                		} catch (Exception e3) {
                			deflog.logWarn("Exception occured while trying to set UCS2 submitMulti message content: " + e3.getMessage());
                		}
                	} else {
                		// Other text is encoded with DEFAULT_ENCODING; if that fails the library's
                		// default encoding is tried, and only a second failure is logged.
                		try {
                			submitMulti.setShortMessage(msg.getUserDataAsString(), DEFAULT_ENCODING);
                		} catch (Exception e1) {
                			try {
                				submitMulti.setShortMessage(msg.getUserDataAsString());
                			} catch (WrongLengthOfStringException e2) {
                				deflog.logWarn("Invalid message content: " + msg.getUserDataAsString() + ". " + e2.getMessage());
                			} catch (Exception e2) {
                				deflog.logWarn("Exception occured while trying to set submit multi content: " + e2.getMessage());
                			}
                		}
                	}
                } else if (msg.getType() == 0) {
                	try {
                		submitMulti.setShortMessageData(new ByteBuffer(msg.getUserData()));
                    } catch (WrongLengthOfStringException e1) {
                        deflog.logWarn("Invalid message content: " + msg.getUserDataAsString() + ". " + e1.getMessage());
                    } catch (Exception e2) {
                        deflog.logWarn("Exception occured while trying to set hexa submit multi message content: " + e2.getMessage());
                    }
                }
            } else {
                if (msg.getType() == 1) {
                    // With a user data header the part is read as a hex string and sent as the
                    // bytes it spells out.
                    if (msg.getUserDataHeaderIndicator()) {
                    	try{                    		
                    		submitMulti.setShortMessageData(new ByteBuffer(Coder.hexStringToBytes(part)));                    		
                    	} catch (Exception e) {         
                    		deflog.logWarn("Exception occured while trying to set submit message data part");							
                    	}
                    } else {
                        try {
                            // Text parts without a header are encoded per textEncoding, so a UCS2
                            // part becomes UCS2 bytes.
                            submitMulti.setShortMessage(part, textEncoding(msg));
                        } catch (Exception e1) {
                            try {
                                submitMulti.setShortMessage(part);
                            } catch (WrongLengthOfStringException e2) {
                                deflog.logWarn("Invalid message part: " + part + ". " + e2.getMessage());
                            } catch (Exception e2) {
                            	deflog.logWarn("Exception occured while trying to set submit multi part: " + e2.getMessage());
                            }
                        }
                    }
                } else if (msg.getType() == 0) {
                    try {
                        submitMulti.setShortMessageData(new ByteBuffer(Coder.hexStringToBytes(part)));
                    } catch (WrongLengthOfStringException e1) {
                        deflog.logWarn("Invalid hexa message part: " + part + ". " + e1.getMessage());
                    } catch (Exception e2) {
                        deflog.logWarn("Exception occured while trying to set hexa submit multi part: " + e2.getMessage());
                    }
                }
            }
        }
        // Sets the user data header indicator, bit 0x40 of esm_class, keeping any bits already
        // set.
        if (msg.getUserDataHeaderIndicator()) {
            submitMulti.setEsmClass((byte) (submitMulti.getEsmClass() | 0x40));
        }

        // Bit 0x80 of esm_class asks for a reply path, again ORed into the existing value.
        if (msg.getReplyPath()) {
            submitMulti.setEsmClass((byte) (submitMulti.getEsmClass() | 0x80));
        }
        
        submitMulti.setProtocolId((byte) msg.getPID());

        // Only priorities above 5 are copied into the PDU; values up to 5 leave the priority flag
        // untouched.
        if (msg.getPriority() > 5) {
            submitMulti.setPriorityFlag((byte) msg.getPriority());
        }

        // Asks the SMSC for a delivery receipt.
        if (msg.getStatusReportRequest()) {
            submitMulti.setRegisteredDelivery((byte) 0x01);
        }
        if (msg.getRejectDuplicates()) {
            submitMulti.setReplaceIfPresentFlag((byte) 0x01);
        }

        submitMulti.setDataCoding((byte) msg.getDCS());

        // An explicit source address wins; otherwise the connection number built in start is used,
        // and with neither the field is left unset.
        String source = msg.getSourceAddress();
        if (source != null && source.length() != 0) {
            submitMulti.setSourceAddr(makeAddress(msg.getSourceAddress()));
        } else if (connectionPhoneAddress != null) {
            submitMulti.setSourceAddr(connectionPhoneAddress);
        }

        // Optional parameters are applied last, and the reflective setter accepts any public
        // setter name, so a parameter such as priorityFlag overrides the value set above.
        setSubmitMultiOptionalParameters(submitMulti, msg.getOptionalParameters());
        return submitMulti;
    }

    /**
     * Builds a submit_sm without destination, which the caller sets. With message_payload the
     * whole user data goes there; otherwise, with no part, text (type 1) is UCS2 user data bytes
     * or a DEFAULT_ENCODING string and binary (type 0) is raw bytes, and with a part,
     * header-carrying text and binary are hex strings while other text follows textEncoding.
     */
    private SubmitSM makeSubmit(SubmitMessage msg, String part)
    {
        SubmitSM submit = new SubmitSM();
        if (useMessagePayload)
        {
            byte[] userData = msg.getUserData();
            ByteBuffer byteBuffer = new ByteBuffer(userData);
            submit.setMessagePayload(byteBuffer);
        }
        else
        {
            if (part == null)
            {
                if (msg.getType() == 1)
                {
  					if (AlphabetTranslator.isUCS2(msg.getDCS()))
                	{                			
                		try {
                			submit.setShortMessageData(new ByteBuffer(msg.getUserData()));
                		} catch (Exception e3) {
                			deflog.logWarn("Exception occured while trying to set UCS2 submit message content: " + e3.getMessage());
                		}                		
                	} else {
                		try {
                			submit.setShortMessage(msg.getUserDataAsString(), DEFAULT_ENCODING);
                		} catch (Exception e1) {
                			try {
                				submit.setShortMessage(msg.getUserDataAsString());
                			} catch (WrongLengthOfStringException e2) {
                				deflog.logWarn("Invalid message content: " + msg.getUserDataAsString() + ". " + e2.getMessage());
                			}
                			catch (Exception e2) {                         
                				deflog.logWarn("Exception occured while trying to set submit message content: " + e2.getMessage());
                			}
                		}
                	}
                }
                else if (msg.getType() == 0)
                {
                	try{
                		submit.setShortMessageData(new ByteBuffer(msg.getUserData()));
                	} catch (WrongLengthOfStringException e1) {
                        deflog.logWarn("Invalid message content: " + msg.getUserDataAsString() + ". " + e1.getMessage());
                	} catch (Exception e2) {
                        deflog.logWarn("Exception occured while trying to set hexa submit message content: " + e2.getMessage());
                	}
                }
            }
            else
            {
                if (msg.getType() == 1)
                {                	
                    if (msg.getUserDataHeaderIndicator())
                    {                  
                    	try{                    		
                    		submit.setShortMessageData(new ByteBuffer(Coder.hexStringToBytes(part)));                    		
                    	} catch (Exception e) {         
                    		deflog.logWarn("Exception occured while trying to set submit message data part");							
                    	}
                    } else {
                    	try {
                    		// a UCS2 part is encoded as the whole UCS2 message is (getUserData)
                    		submit.setShortMessage(part, textEncoding(msg));
                    	} catch (Exception e1) {
                    		try {
                    			submit.setShortMessage(part);
                    		} catch (WrongLengthOfStringException e2) {
                    			deflog.logWarn("Invalid message part: " + part + ". " + e2.getMessage());
                    		} catch (Exception e2) {
                				deflog.logWarn("Exception occured while trying to set submit message part: " + e2.getMessage());
                    		}
                    	}
                    }
                }
                else if (msg.getType() == 0)
                {
                    try {
                    	submit.setShortMessageData(new ByteBuffer(Coder.hexStringToBytes(part)));
                    } catch (WrongLengthOfStringException e1) {
                    	deflog.logWarn("Invalid hexa message part: " + part + ". " + e1.getMessage());
                    } catch (Exception e2) {
                        deflog.logWarn("Exception occured while trying to set hexa submit message part: " + e2.getMessage());
                    }
                }                
            }
        }                
        if (msg.getUserDataHeaderIndicator())
        {
            submit.setEsmClass((byte) (submit.getEsmClass() | 0x40));
        }

        if (msg.getReplyPath()) {
            submit.setEsmClass((byte) (submit.getEsmClass() | 0x80));
        }
        
        submit.setProtocolId((byte) msg.getPID());

        if (msg.getPriority() > 5) {
            submit.setPriorityFlag((byte) msg.getPriority());
        }

        if (msg.getStatusReportRequest()) {
            submit.setRegisteredDelivery((byte) 0x01);
        }
        if (msg.getRejectDuplicates()) {
            submit.setReplaceIfPresentFlag((byte) 0x01);
        }
        // An invalid validity period is logged and skipped; the submit still goes out, without
        // one.
        String vp = null;
        if ((vp = msg.getValidityPeriod()) != null) {
            try {
                submit.setValidityPeriod(vp);
            } catch (WrongDateFormatException e) {
            	 deflog.logWarn("Specified validity period: " + vp + " has invalid format: " + e);
            }
        }

        submit.setDataCoding((byte) msg.getDCS());

        /* set SMPP source address (if supplied) */
        String source = msg.getSourceAddress();
        if (source != null && source.length() != 0) {
            submit.setSourceAddr(makeAddress(msg.getSourceAddress()));
            /* else set configured SMPP source address (if exists) */
        } else if (connectionPhoneAddress != null) {
            submit.setSourceAddr(connectionPhoneAddress);
        }

        /* set service type for proxylet PPG */
        if ("PPG".equals(msg.getAppliName())) {
            try {
                if (deflog.isEnabled(7)) {
                    deflog.logDebug("Setting service type to WAP");
                }
                submit.setServiceType("WAP");
            } catch (Exception e) {
                deflog.logWarn("Cannot set service type WAP: " + e);
            }
        }

        /* set optional parameters */
        setSubmitOptionalParameters(submit, msg.getOptionalParameters());

        // The optional parameters were applied just before this return, so any of them can
        // override a field set above through its setter.
        return submit;
    }

    /**
     * Applies each entry of the message's optional parameter table; a null table means none. The
     * order is that of the Hashtable's enumeration, so two parameters touching the same field have
     * no fixed winner.
     */
    private static void setSubmitOptionalParameters(SubmitSM submit, Hashtable params) {
        if (params == null) {
            return;
        }
        Enumeration e = params.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            setSubmitOptionalParameter(submit, name, params.get(name));
        }
    }

    /**
     * Same as setSubmitOptionalParameters, for a submit_multi.
     */
    private static void setSubmitMultiOptionalParameters(SubmitMultiSM submit, Hashtable params) {
        if (params == null) {
            return;
        }
        Enumeration e = params.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            setSubmitMultiOptionalParameter(submit, name, params.get(name));
        }
    }

    /**
     * Builds a deliver_sm from a DeliverMessage: text goes through DEFAULT_ENCODING with a
     * fallback to the library default, binary as raw bytes with a fallback to a platform-default
     * string. Besides content and data coding only the source address is set, and it gets the PPG
     * override in makeAddress.
     */
    private DeliverSM makeDeliver(DeliverMessage msg) {
        DeliverSM deliver = new DeliverSM();

        if (msg.getType() == 1) {
            try {
                deliver.setShortMessage(msg.getUserDataAsString(), DEFAULT_ENCODING);
            } catch (Exception e1) {
                try {
                deliver.setShortMessage(msg.getUserDataAsString());
                } catch (WrongLengthOfStringException e2) {
                    deflog.logWarn("Invalid message content: " + msg.getUserDataAsString() + ". " + e2.getMessage());
                }
            }
        } else if (msg.getType() == 0) {
            try {
                deliver.setShortMessageData(new ByteBuffer(msg.getUserData()));
            } catch (Exception e1) {
                try {
                    deliver.setShortMessage(new String(msg.getUserData()));
                } catch (WrongLengthOfStringException e2) {
                    deflog.logWarn("Invalid hexa message content: " + msg.getUserData() + ". " + e2.getMessage());
                }
            }
        }

        deliver.setDataCoding((byte) msg.getDCS());

        String source = msg.getSourceAddress();
        if (source != null && source.length() != 0) {
            deliver.setSourceAddr(makeAddress(msg.getSourceAddress(), msg));
        }

        return deliver;
    }

    /**
     * Checks every configured role in turn; the first failing check throws and the roles after it
     * go unchecked.
     */
    public void checkSMSCLinkConnection() throws SMSCLinkException {
        if (receiverConnection) {
            checkConnection(receiver);
        }

        if (transmitterConnection) {
            checkConnection(transmitter);
        }

        if (transceiverConnection) {
            checkConnection(transceiver);
        }
    }

    /**
     * Sends enquire_link on the session. A null session or an exception raises an alarm and throws
     * SMSCLinkException; a null or non-zero response raises an alarm but returns normally, so
     * callers only see hard failures.
     */
    protected void checkConnection(Session conn) throws SMSCLinkException {
        /* send alarm */
        boolean alarm = false;
        if (conn == null) {
            deflog.logDebug("Connection is null, cannot check connection");
            try {
                sendAlarm(2, AlarmConstants.ALARM_CONNECTION_CHECK, "connection is null,check the connects");
                alarm = true;
            } catch (ReporterException e1) {
            }
            throw new SMSCLinkException("Connection is null, cannot check connection");
        }

        // If sendAlarm itself throws in the branches below, alarm is still false, so the catch
        // makes one more alarm attempt and throws SMSCLinkException.
        try {
            EnquireLinkResp response = conn.enquireLink();

            if (response == null) {
                /* send alarm */
                sendAlarm(2, AlarmConstants.ALARM_CONNECTION_CHECK, "EnquireLinkResp is null");
                alarm = true;
            } else if (response.getCommandStatus() != 0) {
                String reason = "SMSC connection trouble, error status: " + response.getCommandStatus();
                /* send alarm */
                sendAlarm(2, AlarmConstants.ALARM_CONNECTION_CHECK, reason);
                alarm = true;
                deflog.logErr(reason);
            }

        } catch (Exception e) {
            String reason = "SMSC connection trouble: " + e.toString();
            deflog.logErr(reason);
            deflog.logDebug("SMSC returned an error : reloading. " + e);
            /* send alarm */
            if (alarm == false) {
                try {
                    sendAlarm(2, AlarmConstants.ALARM_CONNECTION_CHECK, reason);
                } catch (ReporterException e1) {
                }
            }
            throw new SMSCLinkException(e.toString());
        }
    }

    /**
     * Reports PDUs this client sent to the superclass's sent listeners as ShortMessage objects,
     * passing event.isOk() as the success flag. A sent response is linked to a ShortMessage made
     * from the request it answers; conversion failures are logged and dropped.
     */
    public void handleEvent(SentPDUEvent event) {
        PDU sent = event.getPDU();
        try {
            if (sent.isRequest()) {
                ShortMessage sms = SMPPShortMessageManager.makeShortMessage(sent);

                sms.setSmscConfig(smscConfig);

                super.fireSentMessage(sms, event.isOk());
            } else {
                Request original = ((Response) sent).getOriginalRequest();
                ShortMessageResp smsResp = SMPPShortMessageManager.makeShortMessageResp(sent);
                ShortMessage sms = SMPPShortMessageManager.makeShortMessage(original);

                smsResp.setOriginalMessage(sms);
                sms.setSmscConfig(smscConfig);

                super.fireSentMessage(smsResp, event.isOk());
            }
        } catch (SmsException e) {
            deflog.logWarn("Cannot fire sent event pdu: " + sent, e);
        }
    }

    /**
     * Wraps a response PDU for the received listeners, linking it to the sent message when one is
     * known. The original gets smscConfig only when it has none, so a config set by the sender is
     * kept.
     */
    void fireReceivedMessage(PDU pdu, ShortMessage original) {

        try {
            ShortMessageResp smsResp = SMPPShortMessageManager.makeShortMessageResp(pdu);

            if (null != original) {
                smsResp.setOriginalMessage(original);

                if (null == original.getSmscConfig())
                    original.setSmscConfig(smscConfig);
            }

            super.fireReceivedMessage(smsResp);
        } catch (SmsException e) {
            deflog.logWarn("Cannot fire received event pdu: " + pdu, e);
        }
    }

    /**
     * Handles every PDU the SMSC sends on a bound session. Requests are turned into ShortMessage
     * and fired to listeners even before treatReceived is checked, then counted, logged, answered
     * and passed to receivedMessage. Responses to submit_sm, submit_multi and data_sm first settle
     * asynchronous transceiver sends cached in submitCache and then wake the synchronous sender
     * waiting on that sequence number.
     */
    public void handleEvent(ServerPDUEvent event) {
        PDU received = event.getPDU();

        ShortMessage sms = null;

        try {
            if (received.isRequest()) {
                sms = SMPPShortMessageManager.makeShortMessage(received);
                sms.setSmscConfig(smscConfig);

                super.fireReceivedMessage(sms);
            }
        } catch (SmsException e) {
            deflog.logWarn("Failed to make ShortMessage. " + received, e);
            // A conversion failure still lets the request be counted and answered below; only its
            // logging and receivedMessage are skipped.
            sms = null;
        }

        // Until a receiver or transceiver bind succeeds, nothing is answered and no response
        // reaches a waiting sender.
        if (!treatReceived)
            return;

        if (receiverConnection || transceiverConnection) {

            if (received.isRequest()) {
                increaseIncoming();
                String logAdditionalInfos = null;
                if (sms != null) {
                    int logStatus = 0;

                    if (sms instanceof DeliverReport) { // received reports are SMPPDeliverReportFacade, not the SMSStatusReport bean
                        // logStatus 2 is used for delivery reports and 0 for other requests; the
                        // extra info reads SMS_ID=<id>:SMS_STATUS=<status> and stays null when the
                        // report carries no message id.
                        logStatus = 2;
                        StringBuffer tmp = new StringBuffer();
                        String smsID = ((DeliverReport) sms).getSubmitMessageId();
                        if (smsID != null) {
                            int status = ((DeliverReport) sms).getStatus();
                            tmp.append("SMS_ID=").append(smsID).append(":SMS_STATUS=").append(status);
                            logAdditionalInfos = tmp.toString();
                        }
                    }
                    logIncoming(getPrintableNumber(sms.getSourceAddress()), getPrintableNumber(sms.getDestinationAddress()), getPrintableNumber(sms.getSourceAddress()), logStatus,
                            logAdditionalInfos);
                }

                // send resp
                try {
                    // The response built by the request itself is sent on the receiver session
                    // when there is one, else the transceiver, else the transmitter; send failures
                    // are logged and do not stop handling.
                    Response resp = ((Request) received).getResponse();

                    if (receiver != null) {
                        receiver.respond(resp);
                    } else if (transceiver != null) {
                        transceiver.respond(resp);
                    } else if (transmitter != null) {
                        transmitter.respond(resp);
                    }
                } catch (ValueNotSetException e) {
                    deflog.logWarn("Invalid response. Cannot send pdu: " + e, e);
                } catch (IOException e) {
                    deflog.logWarn("IOException cannot send response pdu: " + e, e);
                } catch (WrongSessionStateException e) {
                    deflog.logWarn("Invalid session state. Cannot send response pdu: " + e, e);
                }

                if (sms != null) {
                    receivedMessage(sms);
                }

            } else if (received.isResponse()) {
                int commandId = received.getCommandId();
                // submitInfo stays null unless the response matches a cached asynchronous send;
                // the submit_sm case below uses that to avoid warning about such a response.
                SubmitInfo submitInfo = null;

                // data_sm_resp, submit_sm_resp, submit_multi_resp
                if (commandId == 0x80000103 || commandId == 0x80000004 || commandId == 0x80000021) {

                    // A sequence number is in submitCache only for asynchronous transceiver sends
                    // whose response was not returned directly. This lookup logs them as sent with
                    // the message id from the response. Removing the entry guarantees each one is
                    // logged once.
                    // retrieve originally sent message.
                    synchronized (submitCache) {
                        submitInfo = (SubmitInfo) submitCache.remove(received.getSequenceNumber());
                    }

                    if (submitInfo != null) {
                        SubmitMessage submit = submitInfo.getSubmit();
                        int current = submitInfo.getCurrentPart();
                        int total = submitInfo.getTotalParts();
                        String messageId = null;
                        if (commandId == 0x80000004) {
                            messageId = ((SubmitSMResp) received).getMessageId();
                        } else if (commandId == 0x80000021) {
                            messageId = ((SubmitMultiSMResp) received).getMessageId();
                        } else if (commandId == 0x80000103) {
                            messageId = ((DataSMResp) received).getMessageId();
                        }
                        logOutgoing(submit, 0, messageId, current, total);
                    }
                }

                // Each send path registers in only one place, submitCache for asynchronous sends
                // or a waiting table for synchronous ones, so after the cache lookup the same
                // sequence number is looked up among synchronous senders.
                int sequenceNumber = received.getSequenceNumber();
                SubmitMessage orig = null;
                switch (commandId) {
                case 0x80000004: // submit_sm_resp
                    // The table is only read here; the waiting sender removes its own entry after
                    // waking.
                    synchronized (submitWaitingForResp) {
                        orig = (SubmitMessage) submitWaitingForResp.get(sequenceNumber);
                    }

                    fireReceivedMessage(received, orig);

                    if (orig != null) {
                        if (deflog.isEnabled(7)) {
                            deflog.logDebug("Received submit response from SMSC for submit with sequence number: " + received.getSequenceNumber());
                        }
                        // Storing the response and notifying under the message's monitor pairs
                        // with the sender's check-then-wait under the same monitor, so a response
                        // that arrives before the sender starts waiting is still seen.
                        synchronized (orig) {
                            orig.setAttribute(SMPP_CMD_RESP, (SubmitSMResp) received);
                            orig.notify();
                        }
                    } else if (submitInfo == null && deflog.isEnabled(4)) { // not an asynchronous send logged above
                        deflog.logWarn("Received submit response from SMSC for unknown submit_sm sequence number: " + received.getSequenceNumber());
                    }

                    break;
                // Same handoff as for submit_sm; an unmatched sequence number is only traced at
                // level 7, not warned.
                case 0x80000021: // submit_multi_resp
                    synchronized (submitMultiWaitingForResp) {
                        orig = (SubmitMessage) submitMultiWaitingForResp.get(sequenceNumber);
                    }

                    fireReceivedMessage(received, orig);

                    if (orig != null) {
                        if (deflog.isEnabled(7)) {
                            deflog.logDebug("Received submit_multi response from SMSC with sequence number: " + received.getSequenceNumber());
                        }
                        synchronized (orig) {
                            orig.setAttribute(SMPP_CMD_RESP, (SubmitMultiSMResp) received);
                            orig.notify();
                        }
                    } else if (deflog.isEnabled(7)) {
                        deflog.logDebug("Received submit_multi response from SMSC for unknown submit_multi sequence number: " + received.getSequenceNumber());
                    }
                    break;
                // Same handoff again, for data_sm responses and dataWaitingForResp.
                case 0x80000103: // data_sm_resp
                    synchronized (dataWaitingForResp) {
                        orig = (SubmitMessage) dataWaitingForResp.get(sequenceNumber);
                    }

                    fireReceivedMessage(received, orig);

                    if (orig != null) {
                        if (deflog.isEnabled(7)) {
                            deflog.logDebug("Received data response from SMSC with sequence number: " + received.getSequenceNumber());
                        }
                        synchronized (orig) {
                            orig.setAttribute(SMPP_CMD_RESP, (DataSMResp) received);
                            orig.notify();
                        }
                    } else if (deflog.isEnabled(7)) {
                        deflog.logDebug("Received data response from SMSC for unknown data_sm sequence number: " + received.getSequenceNumber());
                    }
                    break;
                }
            }
        } else {
            // Reached only when treatReceived is true but neither receiverConnection nor
            // transceiverConnection is set.
            deflog.logDebug("message received. This is neither a receiver nor a transceiver connection. Ignoring message.");
        }
    }

    /**
     * Applies the registered handlers in list order; an exception from one is logged and stops the
     * remaining handlers for this message.
     */
    protected void handleReceivedMessage(ShortMessage sms) {
        try {
            for (int i = 0; i < smsHandlers.size(); i++) {
                SmsHandler smsHandler = (SmsHandler) smsHandlers.get(i);
                smsHandler.handleMessage(sms);
            }
        } catch (Exception e) {
            deflog.logWarn("An exception occured while trying to apply sms handlers on sms: " + e, e);
        }
    }

    /**
     * Reverses makeAddress for logging: an Address with TON 1 gets a leading +, so (1, 1, 12345)
     * prints as +12345; strings pass through and null prints as an empty string.
     */
    private String getPrintableNumber(Object a) {
        if (a == null) {
            return "";
        }
        if (a instanceof String) {
            return (String) a;
        } else if (a instanceof Address) {
            Address addr = (Address) a;
            String number = addr.getAddress();
            if (addr.getTon() == 1) {
                return "+" + number;
            }
            return number;
        } else {
            return a.toString();
        }
    }

    /**
     * Runs stop when the object is collected, which ends the checker loop and closes any mux
     * connections still open.
     */
    protected void finalize() {
        stop();
    }

    /**
     * Sets one optional parameter by reflection: a name such as sourcePort maps to setSourcePort,
     * and each public one-argument overload with that name is invoked in turn with the value's
     * string form parsed to its parameter type. A Short 1234 becomes 1234 and then a Short for a
     * short setter; a ByteBuffer setter takes the string as hex. Names shorter than two characters
     * are ignored; a null value or a parse failure is logged and the parameter skipped.
     */
    private static void setSubmitOptionalParameter(SubmitSM o, String name, Object value) {
        if (name == null || name.length() < 2) {
            return;
        }
        try {
            value = value.toString(); // typed values (Short ports, Byte payload type) are parsed back below
            String methodName = "set" + ((name.substring(0, 1)).toUpperCase()) + name.substring(1);
            Object[] params = new Object[1];

            Method[] methods = o.getClass().getMethods();
            boolean patternOK = false;
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(methodName)) {
                    Class[] parameterTypes = methods[i].getParameterTypes();
                    if (parameterTypes.length == 1) {
                        if (deflog.isEnabled(7)) {
                            deflog.logDebug("Setting smpp submit optional parameter " + name + " to " + value);
                        }
                        if (String.class.equals(parameterTypes[0])) {
                            params[0] = (String) value;
                        } else if (byte.class.equals(parameterTypes[0]) || Byte.class.equals(parameterTypes[0])) {
                            params[0] = new Byte((String) value);
                        } else if (int.class.equals(parameterTypes[0]) || Integer.class.equals(parameterTypes[0])) {
                            params[0] = new Integer((String) value);
                        } else if (short.class.equals(parameterTypes[0]) || Short.class.equals(parameterTypes[0])) {
                            params[0] = new Short((String) value);
                        } else if (boolean.class.equals(parameterTypes[0]) || Boolean.class.equals(parameterTypes[0])) {
                            params[0] = new Boolean((String) value);
                        } else if (ByteBuffer.class.equals(parameterTypes[0])) {
                            params[0] = new ByteBuffer(Coder.hexStringToBytes((String) value));
                        }
                        if (params.length != 0) {
                            methods[i].invoke(o, params);
                            // message_payload and short_message are not meant to be used together,
                            // so setting the payload clears the short message text.
                            if (methods[i].getName().equals("setMessagePayload")) {
                                o.setShortMessage("");
                            }
                            patternOK = true;
                        }
                    }
                }
            }
            if (!patternOK && deflog.isEnabled(7)) {
                deflog.logDebug("Unsupported smpp submit optional parameter <" + name + "> with value <" + value + ">. Parameter will not be set.");
            }
        } catch (Exception e) {
            deflog.logWarn("An exception occured while trying to set smpp submit parameter <" + name + "> with value <" + value + "> on submitMulti_sm. Parameter will not be set: " + e);
        }
    }

    /**
     * Same reflective mapping as setSubmitOptionalParameter, applied to a submit_multi.
     */
    private static void setSubmitMultiOptionalParameter(SubmitMultiSM o, String name, Object value) {
        if (name == null || name.length() < 2) {
            return;
        }
        try {
            value = value.toString();
            String methodName = "set" + ((name.substring(0, 1)).toUpperCase()) + name.substring(1);
            Object[] params = new Object[1];

            Method[] methods = o.getClass().getMethods();
            boolean patternOK = false;
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(methodName)) {
                    Class[] parameterTypes = methods[i].getParameterTypes();
                    if (parameterTypes.length == 1) {
                        if (deflog.isEnabled(7)) {
                            deflog.logDebug("Setting smpp submit multi optional parameter " + name + " to " + value);
                        }
                        if (String.class.equals(parameterTypes[0])) {
                            params[0] = (String) value;
                        } else if (byte.class.equals(parameterTypes[0]) || Byte.class.equals(parameterTypes[0])) {
                            params[0] = new Byte((String) value);
                        } else if (int.class.equals(parameterTypes[0]) || Integer.class.equals(parameterTypes[0])) {
                            params[0] = new Integer((String) value);
                        } else if (short.class.equals(parameterTypes[0]) || Short.class.equals(parameterTypes[0])) {
                            params[0] = new Short((String) value);
                        } else if (boolean.class.equals(parameterTypes[0]) || Boolean.class.equals(parameterTypes[0])) {
                            params[0] = new Boolean((String) value);
                        } else if (ByteBuffer.class.equals(parameterTypes[0])) {
                            params[0] = new ByteBuffer(Coder.hexStringToBytes((String) value));
                        }
                        if (params.length != 0) {
                            methods[i].invoke(o, params);
                            if (methods[i].getName().equals("setMessagePayload")) {
                                o.setShortMessage("");
                            }
                            patternOK = true;
                        }
                    }
                }
            }
            if (!patternOK && deflog.isEnabled(7)) {
                deflog.logDebug("Unsupported smpp submit multi optional parameter <" + name + "> with value <" + value + ">. Parameter will not be set.");
            }
        } catch (Exception e) {
            deflog.logWarn("An exception occured while trying to set smpp submit multi parameter <" + name + "> with value <" + value + "> on submit_sm. Parameter will not be set: " + e);
        }
    }

    /**
     * Background loop that checks the mux connections every retryPeriod milliseconds until
     * stopRunning is called.
     */
    private class SMPPConnectionChecker implements Runnable {
        private boolean run = true;
        private SMPPClient smppClient;

        private SMPPConnectionChecker(SMPPClient smppClient) {
            this.smppClient = smppClient;
        }

        private void stopRunning() {
            run = false;
        }

        /**
         * An interrupt only cuts the current sleep short; the loop goes on while run is true.
         */
        public void run() {
            while (run) {
                if (Traces.def.isEnabled(7)) {
                    Traces.def.logDebug("Checking smpp mux connection");
                }
                smppClient.checkMuxConnections();

                try {
                    Thread.sleep(smppClient.retryPeriod);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Closes the transmitter mux connection if it is open, only tracing errors; the transmitter
     * session field is left as it is.
     */
    private void closeTransmitterConnection() {
        if (transmitterMuxConnection != null && !transmitterMuxConnection.isClosed()) {
            Traces.def.logDebug("Closing Transmitter connection");
            try {
                transmitterMuxConnection.close();
            } catch (Exception e) {
                Traces.def.logDebug("An exception occured while trying to close transmitter connection", e);
            }
        }
    }

    private void closeTransceiverConnection() {
        if (transceiverMuxConnection != null && !transceiverMuxConnection.isClosed()) {
            Traces.def.logDebug("Closing Transceiver connection");
            try {
                transceiverMuxConnection.close();
            } catch (Exception e) {
                Traces.def.logDebug("An exception occured while trying to close transceiver connection", e);
            }
        }
    }

    private void closeReceiverConnection() {
        if (receiverMuxConnection != null && !receiverMuxConnection.isClosed()) {
            Traces.def.logDebug("Closing receiver connection");
            try {
                receiverMuxConnection.close();
            } catch (Exception e) {
                Traces.def.logDebug("An exception occured while trying to close receiver connection", e);
            }
        }
    }

    /**
     * Each close catches its own errors, so a failure on one connection does not keep the others
     * open.
     */
    private void closeConnections() {
        closeTransmitterConnection();
        closeTransceiverConnection();
        closeReceiverConnection();
    }

    /**
     * For each mux connection found closed, runs the close helper, a no-op on an already closed
     * connection, and binds that role again, which puts a new MuxConnection in the field. A failed
     * rebind closes the new connection, so the same role is retried on the next round. Only roles
     * that once had a mux connection are checked.
     */
    private void checkMuxConnections() {
        if (transmitterMuxConnection != null && transmitterMuxConnection.isClosed()) {
            if (Traces.def.isEnabled(4)) {
                Traces.def.logWarn("Transmitter connection is down for smpp client");
            }
            try {
                closeTransmitterConnection();
                bindTransmitter();
            } catch (Exception e) {
                Traces.def.logWarn("An exception occured while trying to reconnect to smsc as transmitter", e);
            }
        }
        if (transceiverMuxConnection != null && transceiverMuxConnection.isClosed()) {
            if (Traces.def.isEnabled(4)) {
                Traces.def.logWarn("Transceiver connection is down for smpp client");
            }
            try {
                closeTransceiverConnection();
                bindTransceiver();
            } catch (Exception e) {
                Traces.def.logWarn("An exception occured while trying to reconnect to smsc as transceiver", e);
            }
        }
        if (receiverMuxConnection != null && receiverMuxConnection.isClosed()) {
            if (Traces.def.isEnabled(4)) {
                Traces.def.logWarn("Receiver connection is down for smpp client");
            }
            try {
                closeReceiverConnection();
                bindReceiver();
            } catch (Exception e) {
                Traces.def.logWarn("An exception occured while trying to reconnect to smsc as receiver", e);
            }
        }
    }

    /**
     * The charset of a text part: UCS2 when the DCS says so, else DEFAULT_ENCODING.
     */
    private static String textEncoding(SubmitMessage msg) {
        return AlphabetTranslator.isUCS2(msg.getDCS()) ? "ISO-10646-UCS-2" : DEFAULT_ENCODING;
    }

    /**
     * data_sm always carries content in message_payload. Text uses DEFAULT_ENCODING bytes (UCS2 text
     * without a part: UCS2 bytes), falling back to the platform default. Binary parts are hex
     * strings. Reply path, priority, validity and the connection number fallback are not applied
     * here.
     */
    private DataSM makeData(SubmitMessage msg, String part) {
        DataSM data = new DataSM();

        // Without a part, text is encoded per textEncoding; with a part, always with
        // DEFAULT_ENCODING, so a UCS2 part is not turned into UCS2 bytes here.
        if (part == null) {
            if (msg.getType() == 1) {
                try {
                    data.setMessagePayload(new ByteBuffer(msg.getUserDataAsString().getBytes(textEncoding(msg))));
                } catch (Exception e1) {
                    try {
                        data.setMessagePayload(new ByteBuffer(msg.getUserDataAsString().getBytes()));
                    } catch (Exception e2) {
                        deflog.logWarn("Exception occured while trying to set data message content: " + e2.getMessage());
                    }
                }
            } else if (msg.getType() == 0) {
                try {
                    data.setMessagePayload(new ByteBuffer(msg.getUserData()));
                } catch (Exception e2) {
                    deflog.logWarn("Exception occured while trying to set hexa data message content: " + e2.getMessage());
                }
            }
        } else {
            if (msg.getType() == 1) {
                try {
                    data.setMessagePayload(new ByteBuffer(part.getBytes(DEFAULT_ENCODING)));
                } catch (Exception e1) {
                    try {
                        data.setMessagePayload(new ByteBuffer(part.getBytes()));
                    } catch (Exception e2) {
                        deflog.logWarn("Exception occured while trying to set data message part: " + e2.getMessage());
                    }
                }
            } else if (msg.getType() == 0) {
                try {
                    data.setMessagePayload(new ByteBuffer(Coder.hexStringToBytes(part)));
                } catch (Exception e) {
                    deflog.logWarn("Exception occured while trying to set hexa data message part: " + e.getMessage());
                }
            }
        }
        if (msg.getUserDataHeaderIndicator()) {
            data.setEsmClass((byte) (data.getEsmClass() | 0x40));
        }

        if (msg.getStatusReportRequest()) {
            data.setRegisteredDelivery((byte) 1);
        }

        data.setDataCoding((byte) msg.getDCS());

        String source = msg.getSourceAddress();
        if ((source != null) && (source.length() != 0)) {
            data.setSourceAddr(makeAddress(source));
        }

        // Only the four names setOptionalParameter knows are applied; other names are traced and
        // dropped.
        Hashtable params = msg.getOptionalParameters();
        if (params != null) {
            Enumeration e = params.keys();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                setOptionalParameter(data, name, params.get(name));
            }
        }
        return data;
    }

    /**
     * Applies one optional parameter to a data_sm. Unlike the reflective submit path, values are
     * not parsed from strings: serviceType must be a String, the ports Short and payloadType Byte,
     * and a value of another type fails the cast and is logged as not set.
     */
    private static void setOptionalParameter(DataSM request, String name, Object value) {
        try {
            if ("serviceType".equals(name)) {
                String serviceType = ((String) value);
                if (deflog.isEnabled(7)) {
                    deflog.logDebug("Setting service type to " + serviceType);
                }
                request.setServiceType(serviceType);
            } else if ("sourcePort".equals(name)) {
                Short sourcePort = ((Short) value);
                if (deflog.isEnabled(7)) {
                    deflog.logDebug("Setting source port to " + sourcePort);
                }
                request.setSourcePort(sourcePort);
            } else if ("destinationPort".equals(name)) {
                Short destinationPort = ((Short) value);
                if (deflog.isEnabled(7)) {
                    deflog.logDebug("Setting destination port to " + destinationPort);
                }
                request.setDestinationPort(destinationPort);
            } else if ("payloadType".equals(name)) {
                Byte payloadType = ((Byte) value);
                if (deflog.isEnabled(7)) {
                    deflog.logDebug("Setting payload type to " + payloadType);
                }
                request.setPayloadType(payloadType);
            } else {
                if (deflog.isEnabled(7)) {
                    deflog.logDebug("Unsupported smpp parameter <" + name + "> with value <" + value + ">. Parameter will not be set.");
                }
            }
        } catch (Exception e) {
            deflog.logWarn("An exception occured while trying to set smpp parameter <" + name + "> with value <" + value + "> on data_sm. Parameter will not be set.");
        }
    }

    /**
     * Attribute key under which handleEvent stores the response on the waiting SubmitMessage.
     */
    private static String SMPP_CMD_RESP = "nx.smsclient.smpp.resp";
    /**
     * Each table is keyed by sequence number and locked on itself for every access.
     */
    private IntHashtable submitWaitingForResp = new IntHashtable(); // submits waiting for their response
    private IntHashtable submitMultiWaitingForResp = new IntHashtable(); // submit_multis waiting for their response
    private IntHashtable dataWaitingForResp = new IntHashtable(); // data_sms waiting for their response
    /**
     * Milliseconds a synchronous send waits for its response; it also sets the timeout alarm
     * threshold in requestTimeOut, 60000 / 1000 = 60 timeouts.
     */
    public static long CMD_TIMEOUT = 60000L;
    /**
     * Timeouts counted in the window that starts at COUNTSTARTTIME; both are read and written only
     * while holding this.
     */
    private int countTimeOut = 0;
    private long COUNTSTARTTIME = System.currentTimeMillis();
    /**
     * Static, so every client stores alarms through the same handle, created by the first
     * constructor that succeeds.
     */
    private static FastCache sendHandle = null;
    private static String INSTANCENAME = "smsDriver";
    /**
     * Charset for text content; public and static, and replaced in the constructor by the platform
     * charset when that is not an ASCII one.
     */
    public static String DEFAULT_ENCODING = "ISO-8859-1";
    /**
     * One shared instance, thrown from sendToSMSC for every successful message_payload send.
     */
    private static SMSCClient.NoMorePartToSendException noMorePartToSendException = new SMSCClient.NoMorePartToSendException();

    /**
     * Splits the message into parts and sends each synchronously, returning one response per part
     * sent. CDMA messages skip splitting and go as one data_sm. Any part without a response throws
     * SmsException, and the parts before it stay sent.
     */
    public SubmitResp[] sendSubmit(SubmitMessage msg) throws SmsException {
        // The splitters fill these maxPartsPerMessage slots and return how many they used.
        String[] parts = new String[maxPartsPerMessage];
        int partLength = 0;
        SubmitResp resp = null;
        
        if (msg.useCDMA()) {            
            resp = sendMessageWithResp(msg, null, 1, 1);
            if (resp == null) {
                throw new SmsException("No response received from SMSC");
            }
            SubmitResp[] responses = new SubmitResp[1];
            responses[0] = resp;
            return responses;
        }
                       
        // Binary messages use the UCS2 or the binary splitter by coding scheme; text uses the
        // concatenation splitters only when concatenation method 1 or 2 is requested and
        // use8bitTextEncoding is set, and otherwise the plain text splitter with textsplitwrap.
        if (msg.getType() == 0) {
        	if (AlphabetTranslator.isUCS2(msg.getDCS())) { 
        		partLength = MessageSplitter.splitUCS2Message(msg, parts);
        	} else {
        		partLength = MessageSplitter.splitBinaryMessage(msg, parts);
        	}
        } else if ((msg.getConcatenationMethod() == 1 || msg.getConcatenationMethod() == 2) && use8bitTextEncoding) {            
        	if (AlphabetTranslator.isUCS2(msg.getDCS())) {
        		partLength = MessageSplitter.splitUCS2TextMessageForConcatenation(msg, parts);
        	} else {
        		partLength = MessageSplitter.splitASCIITextMessageForConcatenation(msg, parts, use8bitTextEncoding);
        	}            
        } else {
        	 partLength = MessageSplitter.splitTextMessage(msg, parts, textsplitwrap);
        }

        // A count of zero sends the whole message once with a null part, as part 1 of 1.
        if (partLength == 0) {
        	resp = sendMessageWithResp(msg, null, 1, 1);
            if (resp == null) {
                throw new SmsException("No response received from SMSC");
            }
            SubmitResp[] responses = new SubmitResp[1];
            responses[0] = resp;
            return responses;
        } else {
            int numParts = partLength;

            // Caps the part count: 0 uses defPartsPerMessage, -1 uses maxPartsPerMessage, and any
            // other value is itself the cap. With 5 parts and getMaxPartsToSend 3, parts 1 to 3 go
            // out numbered of 3 and the last two are never sent.
            if (msg.getMaxPartsToSend() == 0) {
                if (numParts > defPartsPerMessage) {
                    numParts = defPartsPerMessage;
                }
            } else if (msg.getMaxPartsToSend() == -1) {
                if (numParts > maxPartsPerMessage) {
                    numParts = maxPartsPerMessage;
                }
            } else {
                if (msg.getMaxPartsToSend() < numParts) {
                    numParts = msg.getMaxPartsToSend();
                }
            }

            SubmitResp[] responses = new SubmitResp[numParts];

            // Each part waits for its response before the next is sent, so parts reach the SMSC in
            // order.
            for (int i = 0; i < numParts; i++) {
                resp = null;
                resp = sendMessageWithResp(msg, parts[i], i + 1, numParts);
                if (resp == null) {
                    throw new SmsException("No response received from SMSC for part["+i+"]");
                }
                responses[i] = resp;
            }
            return responses;
        }
    }

    /**
     * Builds a replace_sm for an earlier message and sends it synchronously on the send session,
     * returning only the command status. An invalid message id, schedule time, validity period or
     * content throws SmsException naming the field.
     */
    public ReplaceResp replace(ReplaceMessage replaceMsg) throws SmsException {
    	Session session = getSendSmsSession();
    	if (session == null) {
    		throw new SmsException("No smsc connection available to replace message with id: " + replaceMsg.getMessageId());
    	}    	    	    	    	    	    	
    	String msgId = replaceMsg.getMessageId();    	
    	ReplaceSM replace = new ReplaceSM();
    	try {
    		replace.setMessageId(replaceMsg.getMessageId());
    	} catch (WrongLengthOfStringException e0) {
       		throw new SmsException("Cannot replace message with id: " + msgId + " because message id is not valid");   		
    	}    	
    	String sourceAddr = replaceMsg.getSourceAddress(); 
    	// A source address that makeAddress rejects is passed on as null.
    	if (sourceAddr != null) {
    		replace.setSourceAddr(makeAddress(sourceAddr));
    	}
    	try {
    		replace.setScheduleDeliveryTime(replaceMsg.getScheduleDelivery());
    	} catch (WrongDateFormatException e1) {
    		throw new SmsException("Cannot replace message with id: " + msgId + " because schedule delivery time is not valid: " + replaceMsg.getScheduleDelivery());
    	}
    	try {
    		replace.setValidityPeriod(replaceMsg.getValidityPeriod());
    	} catch (WrongDateFormatException e2) {
    		throw new SmsException("Cannot replace message with id: " + msgId + " because validity period is not valid: " + replaceMsg.getValidityPeriod());
    	}
    	if (replaceMsg.getStatusReportRequest()) {
    		 replace.setRegisteredDelivery((byte) 1);
    	}
    	try {
    		// Decoding and re-encoding with ISO-8859-1 maps each byte to one char and back, so the
    		// user data bytes reach the PDU unchanged.
    		replace.setShortMessage(new String(replaceMsg.getUserData(), "ISO-8859-1"), "ISO-8859-1");
    	} catch (Exception e) {
    		throw new SmsException("Cannot replace message with id: " + msgId + " because replacing data is not valid: " + replaceMsg.getUserDataAsString());
    	}
    	
    	// The SmsException for a null response is thrown inside this try and caught below, so the
    	// caller receives an SmsException with an empty message and the reason is only logged.
    	try {
    		ReplaceSMResp resp = session.replace(replace);
    		if (resp == null) {
    			throw new SmsException("Cannot retrieve status of replace operation for message with id: " + msgId);  
    		} else {
    			ReplaceRespImpl myResp = new ReplaceRespImpl();
    			myResp.setStatus(resp.getCommandStatus());
    			return myResp;
    		}
    	} catch (Exception e) {
    		deflog.logWarn("Replace failed for message with id: [" + msgId + "]. Reason is: "  + e);
    		throw new SmsException("");
    	}    	    	    	
    }

    /**
     * Builds a cancel_sm from whichever of service type, message id, source and destination
     * address are present; null fields are left unset. Addresses are passed as strings, so they
     * get no TON or NPI from makeAddress.
     */
    public CancelResp cancel(CancelMessage cancelMsg) throws SmsException {
    	String msgId = cancelMsg.getMessageId();
    	String servType = cancelMsg.getServiceType();
    	String srcAddr = cancelMsg.getSourceAddress();
    	String dstAddr = cancelMsg.getDestinationAddress();
    	
    	Session session = getSendSmsSession();
    	if (session == null) {
    		throw new SmsException("No smsc connection available to cancel message with message id: [" + msgId + "] service type: [" + servType + "] source address: [" + srcAddr + "] destination address: [" + dstAddr + "]");
    	}    	    	
    	CancelSM cancel = new CancelSM();
    	if (servType != null) {
    		try {
    			cancel.setServiceType(servType);
    		} catch (WrongLengthOfStringException e0) {
    			throw new SmsException("Service type is not valid. Cannot cancel message with message id: [" + msgId + "] service type: [" + servType + "] source address: [" + srcAddr + "] destination address: [" + dstAddr + "]");
    		}
    	}
    	if (msgId != null) { 
	    	try {
	    		cancel.setMessageId(msgId);
	    	} catch (WrongLengthOfStringException e1) {
	    		throw new SmsException("Message id not valid. Cannot cancel message with message id: [" + msgId + "] service type: [" + servType + "] source address: [" + srcAddr + "] destination address: [" + dstAddr + "]");
	    	}
    	}
    	if (srcAddr != null) {
	    	try {
	    		cancel.setSourceAddr(srcAddr);
	    	} catch (WrongLengthOfStringException e2) {
	    		throw new SmsException("Source address id not valid. Cannot cancel message with message id: [" + msgId + "] service type: [" + servType + "] source address: [" + srcAddr + "] destination address: [" + dstAddr + "]");
	    	}
    	}
    	if (dstAddr != null) {
	    	try {
	    		cancel.setDestAddr(dstAddr);
	    	} catch (WrongLengthOfStringException e3) {
	    		throw new SmsException("Destination address id not valid. Cannot cancel message with message id: [" + msgId + "] service type: [" + servType + "] source address: [" + srcAddr + "] destination address: [" + dstAddr + "]");
	    	}    	
    	}	
    	// A null response is thrown inside this try and wrapped by the catch below in a second
    	// SmsException whose message includes the first.
    	try {
    		CancelSMResp resp = session.cancel(cancel);
    		if (resp == null) {
    			throw new SmsException("Cannot retrieve status of cancel operation for message with id: [" + msgId + "] service type: [" + servType + "] source address: [" + srcAddr + "] destination address: [" + dstAddr + "]");    			
    		} else {
    			CancelRespImpl myResp = new CancelRespImpl();
    			myResp.setStatus(resp.getCommandStatus());
    			return myResp;
    		}
    	} catch (Exception e) {
    		deflog.logWarn("Cancel failed for message with id: [" + msgId + "] service type: [" + servType + "] source address: [" + srcAddr + "] destination address: [" + dstAddr + "]. Reason is: "  + e);
    		throw new SmsException("Cancel failed for message with id: [" + msgId + "] service type: [" + servType + "] source address: [" + srcAddr + "] destination address: [" + dstAddr + "]. Reason is: "  + e);
    	}	    	
    }

    /**
     * Sends query_sm synchronously and wraps the response in QueryRespImpl. Unlike replace, a
     * source address that makeAddress rejects is an error rather than being sent as null.
     */
    public QueryResp query(QueryMessage queryMsg) throws SmsException {    	
    	String msgId = queryMsg.getMessageId();
    	String srcAddr = queryMsg.getSourceAddress();
    	Session session = getSendSmsSession();
    	if (session == null) {
    		throw new SmsException("No smsc connection available to query message with message id: [" + msgId + "] source address: [" + srcAddr + "]");
    	}
    	QuerySM query = new QuerySM();
    	try {
    		query.setMessageId(msgId);
    	} catch (WrongLengthOfStringException e1) {
    		throw new SmsException("Message id not valid. Cannot query message with message id: [" + msgId + "] source address: [" + srcAddr + "]");
    	}
    	if (srcAddr != null) {
	    	Address addr = makeAddress(srcAddr);
	    	if (addr == null) {
	    		throw new SmsException("Source address not valid. Cannot query message with message id: [" + msgId + "] source address: [" + srcAddr + "]");	
	    	}
	    	query.setSourceAddr(addr);    	
    	}
    	try {
    		QuerySMResp resp = session.query(query);
    		if (resp == null) {
    			throw new SmsException("Cannot retrieve status of query operation for message with message id: [" + msgId + "] source address: [" + srcAddr + "]");
    		} else {
    			QueryRespImpl respImpl = new QueryRespImpl(resp);
    			return respImpl;
    		}    		
    	} catch (Exception e) {
    		deflog.logWarn("Query failed for message with message id: [" + msgId + "] source address: [" + srcAddr + "]. Reason is: "  + e);
    		throw new SmsException("Query failed for message with message id: [" + msgId + "] source address: [" + srcAddr + "]. Reason is: "  + e);
    	}
    }

    /**
     * Synchronous twin of sendToSMSC: builds the same PDU for one part and returns the response
     * wrapper, or null when nothing could be sent, no response came within CMD_TIMEOUT or sending
     * failed. It never throws noMorePartToSendException.
     */
    public SubmitResp sendMessageWithResp(SubmitMessage msg, String part, int currentPart, int totalParts) {
        // This guard only checks that some session exists; the methods called below then send on
        // getSendSmsSession, which prefers the transmitter whatever the role flags say.
        if ((transmitter == null && transceiver == null) || !transmitterInit) {
            deflog.logWarn("The transmitter hasn't been initialed.");
            return null;
        }
        Enumeration e = msg.getDestinationAddresses();
        if (e == null) {
            if (msg.useCDMA()) {
                DataSM data = makeData(msg, part);
                data.setDestAddr(makeAddress(msg.getDestinationAddress()));
                return dataMessageWithResp(data, msg, currentPart, totalParts);
            } else {
                SubmitSM submit = makeSubmit(msg, part);
                submit.setDestAddr(makeAddress(msg.getDestinationAddress()));
                return submitMessageWithResp(submit, msg, currentPart, totalParts);
            }
        } else {
            int current = 0;
            SubmitMultiSM submitMulti = makeSubmitMulti(msg, part);
            Address addr;
            StringBuffer remainingRecipients = null;
            // Same recipient counting and dropping as in sendToSMSC.
            for (; e.hasMoreElements(); ) {
                addr = makeAddress((String) e.nextElement());
                if (current < maxRecipientsPerMessage) {
                    if (addr != null) {
                        try {
                            submitMulti.addDestAddress(new DestinationAddress(addr));
                        } catch (TooManyValuesException io) {
                            if (remainingRecipients == null)
                                remainingRecipients = new StringBuffer("Max number of recipients has been reached. Following recipients will not receive message: ");

                            remainingRecipients.append(getPrintableNumber(addr)).append(' ');
                        }
                        current++;
                    }
                } else {
                    if (Traces.def.isEnabled(4)) {
                        if (remainingRecipients == null)
                            remainingRecipients = new StringBuffer("Max number of recipients has been reached. Following recipients will not receive message: ");

                        remainingRecipients.append(getPrintableNumber(addr)).append(' ');
                    }
                }
            }
            if (remainingRecipients != null) {
                deflog.logWarn(remainingRecipients.append("For message:\n").append(msg).append(' ').toString());
            }
            return submitMultiMessageWithResp(submitMulti, msg, currentPart, totalParts);
        }
    }

    /**
     * Sends one submit_sm and blocks until handleEvent hands over the matching submit_sm_resp or
     * CMD_TIMEOUT passes. The sequence number is assigned before sending so the message is
     * registered under it first; registering after the send could miss a fast response.
     */
    private SubmitResp submitMessageWithResp(SubmitSM submit, SubmitMessage msg, int currentPart, int totalParts) {
        Session session = getSendSmsSession();
        if (session == null) {
            return null;
        }
        SubmitSMResp resp = null;
        try {
        	SubmitRespImpl respT = null;
            submit.assignSequenceNumber();

            int seqNumber = submit.getSequenceNumber();
            if (deflog.isEnabled(7)) {
                deflog.logDebug("Sending submit synchronously with seq number: " + seqNumber);
            }
            msg.removeAttribute(SMPP_CMD_RESP); // the response of an earlier part
            synchronized (submitWaitingForResp) {
                submitWaitingForResp.put(seqNumber, msg);
            }
            if (deflog.isEnabled(7)) {
                deflog.logDebug("Submit synchronously sent with seq number: " + submit.getSequenceNumber());
            }
            session.submit(submit);
            // The listener sets the SMPP_CMD_RESP attribute and calls notify while holding this
            // same lock. After the wait, the response is read from the attribute, not inferred
            // from being woken. A response stored before the wait began is found without waiting.
            // An interrupt ends the wait early and counts as a timeout if no response has been
            // stored by then.
            synchronized (msg) {
                try {
                    if (msg.getAttribute(SMPP_CMD_RESP) == null)
                        msg.wait(CMD_TIMEOUT);
                } catch (InterruptedException ex) {
                }
            }
            // The entry is removed whatever the outcome; a response arriving after this finds no
            // sender and is reported as unknown.
            synchronized (submitWaitingForResp) {
                submitWaitingForResp.remove(seqNumber);
            }

            resp = (SubmitSMResp) msg.getAttribute(SMPP_CMD_RESP);
            if (resp == null) {
                if (deflog.isEnabled(7)) {
                    deflog.logDebug("No response received on time for submit: " + msg);
                }
                // A timeout feeds the alarm counter and is logged with status 0 and no message id,
                // without counting as outgoing or failed; the null return makes sendSubmit throw.
                requestTimeOut();

                /* Because none message received, return null */
                logOutgoing(msg, 0, "", currentPart, totalParts);
                return null;
            } else {
                if (deflog.isEnabled(7)) {
                    deflog.logDebug("Handling submit resp synchronously. Sequence number is: " + resp.getSequenceNumber());
                }

                respT = new SubmitRespImpl();
            	
                // An error status counts as failed and, through the shared line below, also as
                // outgoing; the wrapper carries the status instead of a message id.
                if (resp.isOk()) {
                    logOutgoing(msg, 0, resp.getMessageId(), currentPart, totalParts);
                    respT.setMessageId(resp.getMessageId());
                } else {
                    increaseOutgoingFailed();
                    logOutgoing(msg, 1, "smsc responded with error status: 0x" + Integer.toHexString(resp.getCommandStatus()), currentPart, totalParts);
                    respT.setStatus(resp.getCommandStatus());
                }
            }
            increaseOutgoing();
            return respT;
        } catch (Exception e) {
            increaseOutgoingFailed();
            logOutgoing(msg, 1, e.toString(), currentPart, totalParts);
            return null;
        }
    }

    /**
     * Same handshake as submitMessageWithResp, for data_sm and dataWaitingForResp; the returned
     * wrapper is built from the whole response.
     */
    private SubmitResp dataMessageWithResp(DataSM dataRequest, SubmitMessage msg, int currentPart, int totalParts) {
        Session session = getSendSmsSession();
        if (session == null) {
            return null;
        }
        DataSMResp resp = null;
        try {
            dataRequest.assignSequenceNumber();

            int seqNumber = dataRequest.getSequenceNumber();
            if (deflog.isEnabled(7)) {
                deflog.logDebug("Sending data_sm synchronously with seq number: " + seqNumber);
            }
            msg.removeAttribute(SMPP_CMD_RESP); // the response of an earlier part
            synchronized (dataWaitingForResp) {
                dataWaitingForResp.put(seqNumber, msg);
            }
            if (deflog.isEnabled(7)) {
                deflog.logDebug("Data_sm synchronously sent with seq number: " + dataRequest.getSequenceNumber());
            }
            session.data(dataRequest);
            synchronized (msg) {
                try {
                    if (msg.getAttribute(SMPP_CMD_RESP) == null)
                        msg.wait(CMD_TIMEOUT);
                } catch (InterruptedException ex) {
                }
            }
            synchronized (dataWaitingForResp) {
                dataWaitingForResp.remove(seqNumber);
            }

            resp = (DataSMResp) msg.getAttribute(SMPP_CMD_RESP);
            if (resp == null) {
                if (deflog.isEnabled(7)) {
                    deflog.logDebug("No response received on time for data: " + msg);
                }
                requestTimeOut();

                /* Because none message received, return null */
                logOutgoing(msg, 0, "", currentPart, totalParts);
                return null;
            } else {
                if (deflog.isEnabled(7)) {
                    deflog.logDebug("Handling data resp synchronously. Sequence number is: " + resp.getSequenceNumber());
                }
            	DataRespImpl respT = new DataRespImpl(resp);

                if (resp.isOk()) {
                    logOutgoing(msg, 0, resp.getMessageId(), currentPart, totalParts);
                } else {
                    increaseOutgoingFailed();
                    logOutgoing(msg, 1, "smsc responded with error status: 0x" + Integer.toHexString(resp.getCommandStatus()), currentPart, totalParts);
                }
                increaseOutgoing();
                return respT;
            }
        } catch (Exception e) {
            increaseOutgoingFailed();
            logOutgoing(msg, 1, e.toString(), currentPart, totalParts);
            return null;
        }
    }

    /**
     * Same handshake for submit_multi. On an error status the wrapper also carries the message id
     * and each unsuccessful destination the response lists.
     */
    private SubmitResp submitMultiMessageWithResp(SubmitMultiSM submitMulti, SubmitMessage msg, int currentPart, int totalParts) {        
    	Session session = getSendSmsSession();
    	if (session == null) {
            return null;
        }
        SubmitMultiSMResp resp = null;
        try {
            submitMulti.assignSequenceNumber();

            int seqNumber = submitMulti.getSequenceNumber();
            if (deflog.isEnabled(7)) {
                deflog.logDebug("Sending submit_multi synchronously with seq number: " + seqNumber);
            }
            msg.removeAttribute(SMPP_CMD_RESP); // the response of an earlier part
            synchronized (submitMultiWaitingForResp) {
                submitMultiWaitingForResp.put(seqNumber, msg);
            }
            if (deflog.isEnabled(7)) {
                deflog.logDebug("Submit_multi synchronously sent with seq number: " + submitMulti.getSequenceNumber());
            }
            session.submitMulti(submitMulti);
            synchronized (msg) {
                try {
                    if (msg.getAttribute(SMPP_CMD_RESP) == null)
                        msg.wait(CMD_TIMEOUT);
                } catch (InterruptedException ex) {
                }
            }
            synchronized (submitMultiWaitingForResp) {
                submitMultiWaitingForResp.remove(seqNumber);
            }

            resp = (SubmitMultiSMResp) msg.getAttribute(SMPP_CMD_RESP);
            if (resp == null) {
                if (deflog.isEnabled(7)) {
                    deflog.logDebug("No response received on time for submit_multi: " + msg);
                }
                requestTimeOut();

                /* Because none message received, return null */
                logOutgoing(msg, 0, "", currentPart, totalParts);
                return null;
            } else {
                if (deflog.isEnabled(7)) {
                    deflog.logDebug("Handling submit_multi resp synchronously. Sequence number is: " + resp.getSequenceNumber());
                }
            	SubmitMultiRespImpl respT = new SubmitMultiRespImpl();

                if (resp.isOk()) {
                    logOutgoing(msg, 0, resp.getMessageId(), currentPart, totalParts);
                    respT.setMessageId(resp.getMessageId());
                } else {
                    increaseOutgoingFailed();
                    logOutgoing(msg, 1, "smsc responded with error status: 0x" + Integer.toHexString(resp.getCommandStatus()), currentPart, totalParts);
                    respT.setStatus(resp.getCommandStatus());
                    respT.setMessageId(resp.getMessageId());
                    
                	short numUnsuccessfSme = resp.getNoUnsuccess();
                	
					for (int i = 0; i<numUnsuccessfSme; ++i) {
						respT.addUnsuccessSme(resp.getUnsuccessSME(i));
					}                	
                	
                }
                increaseOutgoing();
                return respT;
            }
        } catch (Exception e) {
            increaseOutgoingFailed();
            logOutgoing(msg, 1, e.toString(), currentPart, totalParts);
            return null;
        }
    }

    /**
     * Counts timeouts in a window of at least 60 seconds and raises an alarm when a window ends
     * with at least as many timeouts as CMD_TIMEOUT has seconds. The window end is only checked
     * when a timeout happens.
     */
    private void requestTimeOut() {
        boolean alarm = false;
        // The cast applies to CMD_TIMEOUT before the division; with the default 60000 this gives
        // 60.
        int timeoutStep = (int) CMD_TIMEOUT / 1000;
        int timeout = 0;
        synchronized (this) {
            countTimeOut++;
            // Example: the 40th timeout arriving 61 s into the window finds 40 < 60, so the window
            // restarts and the count resets; a 60th arriving after 60 s raises an alarm reporting
            // 60. After an alarm COUNTSTARTTIME is not moved, so the next timeout finds the window
            // expired with a count of 1 and restarts it.
            if (System.currentTimeMillis() - COUNTSTARTTIME > 60000) {
                if (countTimeOut < timeoutStep) {
                    COUNTSTARTTIME = System.currentTimeMillis();
                } else {
                    alarm = true;
                    timeout = countTimeOut;
                }
                countTimeOut = 0;
            }
        }
        // The alarm is sent after the lock is released; a failure to store it is dropped.
        if (alarm) {
            try {
                sendAlarm(2, AlarmConstants.ALARM_SUBMIT_REQUEST_TIMEOUT, "submit request timeOut :" + CMD_TIMEOUT / 1000 + " s,60s with " + timeout + " times .");
                alarm = true;
            } catch (ReporterException e) {
                alarm = false;
            }
        }
    }

    /**
     * Returns the transmitter session when there is one, else the transceiver, and null until a
     * transmitter or transceiver bind has succeeded; replace, cancel, query and every synchronous
     * send go through it.
     */
    public Session getSendSmsSession() {
        Session session = null;
        if (transmitterInit) {
            if (transmitter != null)
                session = transmitter;
            else if (transceiver != null)
                session = transceiver;
        }
        return session;
    }
}
