/*
 * Acts as a send-only SMPP test client. Each instance binds to an SMSC as a transmitter, either
 * through a MuxConnection built from its SmscConfig or through a direct TCP/IP connection to host
 * and regularPort, and then submits SubmitSM PDUs. main drives it from testSmsClient.properties:
 * it gives the mux connection manager the proxy address, then runs five clients in turn. Each
 * client binds, sends every .sms file of a directory with a pause after each, and closes. readPDU
 * turns each message file into a PDU. transmitterSession is the shared state: bindTransmitter
 * creates it, sendSubmit needs it, and close unbinds and closes it.
 */
package alcatel.tess.hometop.sms.tests;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import org.smpp.Data;
import org.smpp.ServerPDUEvent;
import org.smpp.ServerPDUEventListener;
import org.smpp.Session;
import org.smpp.TCPIPConnection;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.BindResponse;
import org.smpp.pdu.BindTransmitter;
import org.smpp.pdu.PDU;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.SubmitSMResp;
import org.smpp.pdu.UnbindResp;
import com.caltarex.sms.config.SmscConfig;
import com.caltarex.sms.toolkit.MuxConnection;
import com.caltarex.sms.toolkit.MuxConnectionManager;
import com.caltarex.sms.utils.SmsUtils;

import java.io.File;
import java.util.Vector;

/**
 * This class is a really simple implementation of an ESME (External Short Message
 * Entity) which is able to connect to an SMSC (Short Message Service Center).
 * It can only send SMPP submits through an already bound
 * connection to an SMSC. It cannot receive messages.
 * It must be used to simulate a client which sends only one type of SMPP PDU.
 */
public class SMPPSimpleClient
    implements ServerPDUEventListener {
    /**
     * Used only for the direct TCP/IP connection; the mux path takes its target from smscConfig
     * instead.
     */
    String host = null;
    /**
     * Holds the bind credentials and the SMSC host and port; the constructor fills it, with the
     * protocol fixed to SMPP.
     */
    SmscConfig smscConfig = null;
    int regularPort;
    /**
     * Null until bindTransmitter runs; once set, later bindTransmitter calls return early, and
     * sendSubmit and close act on it.
     */
    Session transmitterSession = null;
    /**
     * When true, the bind registers this object as PDU listener so received PDUs are logged by
     * handleEvent, and sendSubmit does not inspect the returned response.
     */
    boolean asynchronous = false;
    boolean useMux = true;
    public static Tracer deflog = TracerManager.getTracer();


    public SMPPSimpleClient (String host,
			     int port,
			     String systemId,
			     String systemType,
			     String password,
			     String smscHost,
			     int smscPort) {
        this.host = host;
        this.regularPort = port;
	smscConfig = new SmscConfig();
	smscConfig.setSystemId(systemId);
	smscConfig.setSystemType(systemType);
	smscConfig.setPassword(password);
	smscConfig.setHost(smscHost);
	smscConfig.setPort(smscPort);
	smscConfig.setProtocol("SMPP");
    }


    public void setAsynchronous(boolean asynchronous) {
	this.asynchronous = asynchronous;
    }

    public void setUseMux(boolean use) {
	this.useMux = use;
    }
    

    /**
     * Implementation of the Handle method for PDUEventListener interface. It
     * logs the PDUs received from the SMSC.
     */
    public void handleEvent(ServerPDUEvent pduEvent) {
        PDU packet;

        // get the received packet
        packet = pduEvent.getPDU();

        // Only submit responses are cast to SubmitSMResp and printed in full; any other command
        // logs just its numeric command id.
        if (packet.getCommandId() == Data.SUBMIT_SM_RESP) {
	    deflog.logDebug("Received SubmitResp from SMSC:" + SmsUtils.getPrintableSubmitResp((SubmitSMResp) packet));
	} else {
	    deflog.logDebug("Receive PDU from SMSC. Command id is: " + packet.getCommandId());
	}
    }


    /**
     * Builds a PDU from the specified configuration.
     */
    protected static PDU readPDU(Config config) throws ConfigException {
        String msgType = config.getString("msg_type");

        // The literal's equals is called, so a null msg_type, like any value other than submit or
        // deliver, reaches the ConfigException below.
        if ("submit".equals(msgType)) {
	    return readSubmitSM(config);
	} else
        if ("deliver".equals(msgType)) {
	    // To be implemented
	    deflog.logDebug("Deliver are not supported yet.");
	    // A deliver file yields null; main checks for null and sends nothing, though it still
	    // pauses before the next file.
	    return null;
	} else {
	    throw new ConfigException("Unsupported msg_type value: " + msgType);
	}
    }

    /**
     * Reads a SMPP Submit from a config instance.
     */
    protected static SubmitSM readSubmitSM(Config config) throws ConfigException {
        SubmitSM msg = new SubmitSM();

	// Any failure from the config reads or the setters is wrapped in a ConfigException carrying
	// the config text and the cause, so callers see one exception type; only from, to and body are
	// set, other SubmitSM fields keep their defaults.
	try {		
	    msg.setSourceAddr(config.getString("from"));
	    msg.setDestAddr(config.getString("to"));
	    msg.setShortMessage(config.getString("body"));
	    return msg;
	} catch (Exception e) {
	    throw new ConfigException("An exception occured while reading submit from config: " + config + ".\nProblem is: " + e);
	}
    }
    
    /**
     * Does nothing if never bound; otherwise it unbinds first and then closes the session, and an
     * exception from the unbind propagates out of close before the session close runs.
     */
    public void close() throws Exception {
	if (transmitterSession != null) {
	    unbindTransmitter();
	    transmitterSession.close();
	}
    }


    /**
     * Bind to SMSC as transmitter.
     */
    public void bindTransmitter() throws Exception {
	deflog.logDebug("Binding to SMSC as transmitter");
	
	// Returns early when a session exists, so repeated calls reuse it instead of opening a second
	// connection.
	if (transmitterSession != null) {
	    deflog.logDebug("Already bound to SMSC");
	    return;
	}

	// Init. connection session
	if (useMux) {
	    deflog.logDebug("Using Mux Connection");
	    // This path relies on the proxy address that main gives MuxConnectionManager before any
	    // client binds.
	    transmitterSession = new Session(new MuxConnection(smscConfig,0));
	} else {
	    deflog.logDebug("Using TCP/IP Connection");
	    // The direct path uses host and regularPort from the constructor; smscHost and smscPort
	    // are not used here.
	    transmitterSession = new Session(new TCPIPConnection(host, this.regularPort));	    
	}
	
	BindRequest request;
        request = new BindTransmitter();
        
	// set values
        request.setSystemId(smscConfig.getSystemId());
        request.setSystemType(smscConfig.getSystemType());
        request.setPassword(smscConfig.getPassword());
        // The bind is the first request on the new session, so it carries sequence number 1.
        request.setSequenceNumber(1);
	
	BindResponse response = null;

	// With a listener the session hands received PDUs to handleEvent; both forms return a
	// BindResponse that is checked below.
	if (asynchronous) {
	    response = transmitterSession.bind(request, this);	
	} else {
	    response = transmitterSession.bind(request);
	}

	// A null response throws. A refusal logs its command status and throws too.
	if (response == null) {
	    deflog.logDebug("Binding to SMSC failed. No response from SMS Stack");
	    throw new Exception("Binding to SMSC failed. No response from SMS Stack");
	}
    
        if (response.isOk()) {
	    deflog.logDebug("Successfully connected to SMSC as transmitter");
	} else {
	    deflog.logDebug("Binding to SMSC failed. Result status is: " + response.getCommandStatus());
	    throw new Exception("Binding to SMSC failed. Result status is: " + response.getCommandStatus());
	} 
    }


    /**
     * Close connection to the SMSC
     */
    public void unbindTransmitter() throws Exception {
	deflog.logDebug("Closing transmitter connection to SMSC");
	
	// Expects a bound session, which close ensures; a refused unbind is only logged, while any
	// exception is logged as a warning and rethrown.
	try {
	    UnbindResp response = transmitterSession.unbind();		
	    if (response.isOk()) {
		deflog.logDebug("Transmitter connection successfully closed");
	    } else {
		deflog.logDebug("Problem while trying to close transmitter connection. Result status is: " + response.getCommandStatus());
	    }
	} catch (Exception e) {
	    deflog.logWarn("An exception occured when trying to unbind transmitter: " + e, e);
	    throw e;
	}
    }
 

    /**
     * Send a submit to the SMSC.
     */
    public void sendSubmit(SubmitSM msg) {
	deflog.logDebug("Trying to send submit to SMSC: " + SmsUtils.getPrintableSubmit(msg));

	// Sending without a bind is not an error: it is logged and the message is dropped.
	if (transmitterSession == null) {
	    deflog.logDebug("Not connected to SMSC. Cannot send message");
	    return;
	}

	// Exceptions from the submit are logged and swallowed, so main goes on to the next file.
	try {	    
	    SubmitSMResp response = transmitterSession.submit(msg);
	    // In asynchronous mode the response is not examined here; submit responses reaching the
	    // listener are logged by handleEvent.
	    if (!asynchronous) {
		if (response.isOk()) {
		    deflog.logDebug("Submit successfully sent to SMSC: " + SmsUtils.getPrintableSubmit(msg));
		} else {
		    deflog.logDebug("Submit unsuccessfull. " + SmsUtils.getPrintableSubmit(msg) + "\nCode: " + response.getCommandStatus());
		}
	    } else {
		deflog.logDebug("Submit sent to SMSC: " + SmsUtils.getPrintableSubmit(msg));
	    }
	} catch (Exception e) {
	    deflog.logDebug("An exception occured while trying to send submit to SMSC: " + e);
	}
    }


    /**
     * Main routine
     */
    public static void main(String[] args) throws Exception {		
	Config config = new Config("testSmsClient.properties");
	int muxPort = config.getInt("muxPort");
	int regularPort = config.getInt("regularPort");
	String host = config.getString("host");
	String systemId = config.getString("systemId");
	String systemType = config.getString("systemType");
	String password = config.getString("password");
	// When absent, asynchronous defaults to false and useMux to true, matching the field defaults.
	boolean asynchronous = config.getBoolean("asynchronous", false);
	boolean useMux = config.getBoolean("useMux", true);
	String smscHost = config.getString("smscHost");
	int smscPort = config.getInt("smscPort");
	String smsDirectory = config.getString("smsDirectory");
	File file = new File(smsDirectory);
	Vector clients1 = new Vector(10);
	
	PDU pdu;
 
	// First initialize mux connection manager. Proxy must be started.
	MuxConnectionManager.setProxyAddress(host, muxPort);
	
	

	// Clients run one after another, not in parallel: five rounds with systemId suffixed by the
	// index, so a systemId of esme binds as esme0 through esme4, each closing before the next
	// binds.
	for (int i=0; i<5; i++) {
	    SMPPSimpleClient client = new SMPPSimpleClient(host, regularPort, systemId+i, systemType, password, smscHost, smscPort);
	    client.setAsynchronous(asynchronous);
	    client.setUseMux(useMux);
	    client.bindTransmitter();
	    
	    System.out.println("Successfully bound to SMSC");        
	    
	    // The listing is redone for each client, so every client sends the same files; listFiles
	    // gives no guaranteed order.
	    File[] files = file.listFiles();
	    // Send the .sms files to the server	
	    for (int j=0; j<files.length; j++) {
		File stored = files[j];     
		
		// Files not ending in .sms are skipped without the two-second pause.
		if (!stored.getName().endsWith(".sms")) {
		    continue;
		}	    	
		
		// Each .sms file is read as a properties file; a ConfigException from an unsupported
		// msg_type ends main.
		pdu = readPDU(new Config(stored.getPath()));
		if (pdu != null) {
		    // Only SUBMIT_SM is dispatched, the only type readPDU builds.
		    switch (pdu.getCommandId()) {
		    case Data.SUBMIT_SM :
			client.sendSubmit((SubmitSM) pdu);
			break;
		    }
		}
		// wait between two messages
		Thread.sleep(2000);
	    }
	    
	    // Unbinds and closes this client's session before the next round creates a new client.
	    client.close();
	

	}
	
	for (int i=0; i<clients1.size(); i++) {
	    System.out.println("Closing client: " + i);
	    ((SMPPSimpleClient) clients1.get(i)).close();
	}
    }
}
