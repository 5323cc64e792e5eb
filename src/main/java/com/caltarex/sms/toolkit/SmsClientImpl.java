/*
 * Acts as the SMS client front end. The first construction reads configuration through a Reporter
 * and waits for the properties to arrive. It then starts a proxylet engine on its own thread and
 * starts SMPP, gateway and modem connectors from configuration tables, with one thread per link.
 * An outgoing message passes a recipient check, optional proxylet filtering and logging, then
 * channel resolution through chooseHostOrBackupClient and the shared static ClientManager, before
 * it reaches an SmsConnector. Reporter callbacks keep an ordered map of stack instances, reconnect
 * MuxConnectionManager to the first one and restart clients. They also diff client tables so that
 * single clients are stopped, restarted or started. Most state is static, so later instances reuse
 * what the first one built.
 */
package com.caltarex.sms.toolkit;

import alcatel.tess.hometop.gateways.proxylet.engine.mgmt.ContextMonitor;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletContainer;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SubmitMessageForEngine;
import alcatel.tess.hometop.gateways.proxylet.service.client.PxletClientLicenseMgr;
import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.Hashtable;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.logica.smpp.Session;
import com.caltarex.licensemgr.interfaces.NoValidLicenseException;
import com.caltarex.mgmt.bos.PropValue;
import com.caltarex.mgmt.bos.TableValue;
import com.caltarex.mgmt.bos.UserMessage;
import com.caltarex.mgmt.reporter.Reporter;
import com.caltarex.mgmt.reporter.ReporterException;
import com.caltarex.mgmt.reporter.ReporterInterface;
import com.caltarex.proxylet.sms.DeliverMessage;
import com.caltarex.proxylet.sms.DeliverReport;
import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.SmsClient;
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
import com.caltarex.sms.SmsListener;
import com.caltarex.sms.businessobjects.connectors.SmsConnector;
import com.caltarex.sms.businessobjects.databeans.SMSDeliver;
import com.caltarex.sms.businessobjects.databeans.SMSStatusReport;
import com.caltarex.sms.businessobjects.databeans.SMSSubmit;
import com.caltarex.sms.businessobjects.processes.ModemClient;
import com.caltarex.sms.businessobjects.processes.NetsizeClient;
import com.caltarex.sms.businessobjects.processes.SMPPClient;
import com.caltarex.sms.businessobjects.processes.SMSCClient;
import com.caltarex.sms.businessobjects.processes.SMSCLinkException;
import com.caltarex.sms.client.smpp.CancelMessageImpl;
import com.caltarex.sms.client.smpp.QueryMessageImpl;
import com.caltarex.sms.client.smpp.ReplaceMessageImpl;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * SmsClient interface implementation
 */
public class SmsClientImpl implements SmsClient, ReporterInterface {

    /**
     * Public defaults that pair with the SMPP reconnect and filter keys below: 5 reconnect trials,
     * a reconnect period of 10, and request filtering switched on.
     */
    public static final int DEFAULT_RECONNECT_TRIALS = 5;
    public static final int DEFAULT_RECONNECT_PERIOD = 10;
    public static final boolean DEFAULT_FILTER_REQUESTS = true;
    /**
     * Flat keys under the SMPP client configuration. startSMPPClient reads the max-recipients,
     * 8-bit encoding and message-payload keys from the global config and copies them into each
     * client's own properties. The two boolean keys default to false when absent.
     */
    public static final String SMPP_RECONNECT_TRIALS_PROP = "smsclients.conf.smpp.reconnect_trials";
    public static final String SMPP_RECONNECT_PERIOD_PROP = "smsclients.conf.smpp.reconnect_period";
    public static final String SMPP_MAX_RECIPIENTS_PER_MSG = "smsclients.conf.smpp.max_recipients_per_msg";
    public static final String SMPP_FILTER_REQUESTS = "smsclients.conf.smpp.filter_requests";
    public static final String SMPP_USE_8BIT_DATA_WITH_UDH = "smsclients.conf.smpp.use8bitTextEncoding";
    public static final String SMPP_USE_MESSAGE_PAYLOAD = "smsclients.conf.smpp.useMessagePayload";
    /**
     * Module name that systemPropertyChanged matches, ignoring case, to treat a property as SMS
     * client configuration rather than as system or proxylet configuration.
     */
    public static final String SMS_CLIENTS_MODULE_NAME = "Sms Clients";
    /**
     * Key of the proxylet configuration. ProxyletEngineStarter builds an engine only when this key
     * is set. Each client starter copies its value into the client's own properties.
     */
    public static final String SMS_CLIENTS_PROXYLET = "smsclients.pxletconf";
    public static final String SMS_CLIENTS_CONF = "smsclients.conf";
    /**
     * Table keys for the three client types. systemPropertyChanged passes the property name
     * straight to startClient and stopClient as the type. A table therefore starts or stops
     * clients only when its property name equals one of these strings exactly.
     */
    public static final String SMPP_CLIENTS_CONF = "smsclients.conf.smpp";
    public static final String NETSIZE_CLIENTS_CONF = "smsclients.conf.netsize";
    public static final String MODEM_CLIENTS_CONF = "smsclients.conf.modem";

    /**
     * Cell positions in each row of a client table. Name, start flag and channel sit at 0, 1 and 2
     * for all three types. From index 3 on, the SMPP, modem and gateway tables give the same index
     * different meanings, so read a row only with the constants of its own table.
     */
    public static final int COL_NAME = 0;
    public static final int COL_START = 1;
    public static final int COL_CHANNEL = 2;
    /**
     * SMPP row cells. Most are passed as strings into smsclient.* properties. Only the concurrent
     * connection count and the flow factor are parsed here, and the assigned address patterns are
     * split and compiled.
     */
    public static final int SMPP_COL_HOST = 3;
    public static final int SMPP_COL_PORT = 4;
    public static final int SMPP_COL_TRANSCEIVER = 5;
    public static final int SMPP_COL_TRANSMITTER = 6;
    public static final int SMPP_COL_RECEIVER = 7;
    public static final int SMPP_COL_MAX_PARTS = 8;
    public static final int SMPP_COL_DEF_PARTS = 9;
    public static final int SMPP_COL_CONNECTION_NUMBER = 10;
    public static final int SMPP_COL_SYSTEM_ID = 11;
    public static final int SMPP_COL_SYSTEM_TYPE = 12;
    public static final int SMPP_COL_PASSWORD = 13;
    public static final int SMPP_COL_ADDRESS_TON = 14;
    public static final int SMPP_COL_ADDRESS_NPI = 15;
    public static final int SMPP_COL_ADDRESS_RANGE = 16;
    /**
     * Number of links opened for the channel. startSMPPClient creates one SMPPClient and one
     * starter thread per link, and ChannelInfo gets this many slots.
     */
    public static final int SMPP_COL_CONCURRENT_CONNECTIONS = 17;
    /**
     * Per-link weight in channel selection. ChannelInfo multiplies it by the link count to get the
     * channel weight.
     */
    public static final int SMPP_COL_FLOW_FACTOR = 18;
    /**
     * Comma-separated regular expressions. Once any channel registers at least one of them,
     * selectChannel switches to address-pattern mode for all later calls.
     */
    public static final int SMPP_COL_ASSIGNED_ADDRESS_PATTERNS = 19;

    // ***** modem smsc properties ***** 
    public static final int MODEM_COL_SERIAL_PORT_ID = 3;
    /**
     * Modem row cells. startModemClient copies them as strings into smsclient.* properties.
     */
    public static final int MODEM_COL_BAUDRATE = 4;
    public static final int MODEM_COL_SMSC_PHONE_NUMBER = 5;
    public static final int MODEM_COL_DRIVER_LOG_LEVEL = 6;
    public static final int MODEM_COL_PIN_CODE = 7;
    public static final int MODEM_COL_DATABITS = 8;
    public static final int MODEM_COL_PARITY = 9;
    public static final int MODEM_COL_STOPBITS = 10;
    public static final int MODEM_COL_MAX_PARTS = 11;
    public static final int MODEM_COL_DEF_PARTS = 12;
    public static final int MODEM_COL_CONNECTION_PHONE_NUMBER = 13;

    // *****  netsize properties  *****
    public static final int NETSIZE_COL_HOST = 3;
    /**
     * Gateway row cells. startNetsizeClient copies them as strings into smsclient.NSZ* keys and
     * into the smsclient.* keys shared with the other client types.
     */
    public static final int NETSIZE_COL_PORT = 4;
    public static final int NETSIZE_COL_TRANSMITTER_ENDPOINT = 5;
    public static final int NETSIZE_COL_RECEIVER_ENDPOINT = 6;
    public static final int NETSIZE_COL_LOGIN = 7;
    public static final int NETSIZE_COL_PASSWORD = 8;
    public static final int NETSIZE_COL_PROXY_IP = 9;
    public static final int NETSIZE_COL_PROXY_PORT = 10;
    public static final int NETSIZE_COL_PROXY_LOGIN = 11;
    public static final int NETSIZE_COL_PROXY_PASSWORD = 12;
    public static final int NETSIZE_COL_POLLING_PERIOD = 13;
    public static final int NETSIZE_COL_ASYNC_PEER_NAME = 14;
    public static final int NETSIZE_COL_SYNC_PEER_NAME = 15;
    public static final int NETSIZE_COL_TRANSMITTER = 16;
    public static final int NETSIZE_COL_RECEIVER = 17;
    public static final int NETSIZE_COL_MAX_PARTS = 18;
    public static final int NETSIZE_COL_DEF_PARTS = 19;
    public static final int NETSIZE_COL_CONNECTION_NUMBER = 20;
    public static final int NETSIZE_COL_ENCRYPTION = 21;


    /**
     * Modules whose non-blank property values systemPropertyChanged copies into clientsConfig. The
     * constructor also subscribes the Reporter to both of them.
     */
    private static final String MOD_SYSCONFIG = "System Configuration";
    private static final String MOD_PXLETCONFIG = "Proxylet Configuration";

    /**
     * A channel whose name ends with this suffix is the backup of the channel without it, for
     * example "Caltarex_BAK" for "Caltarex". Backup channels are never picked by selectChannel.
     * They are reached only through chooseHostOrBackupClient.
     */
    private static final String CHANNEL_BAK_FLAG = "_BAK";
    /**
     * Delay before a primary channel that failed over is marked active again: 5 * 60 * 1000 =
     * 300000 ms, which is five minutes. It is passed to Timer.schedule as the delay.
     */
    private static final Integer SMSC_TIMER_INTERVAL = 5 * 60 * 1000;

    /**
     * Created by the first constructor call. Its callbacks reach this class through the
     * ReporterInterface methods, because the constructor passes this to it.
     */
    static Reporter reporter;

    /**
     * Set by propertiesUpdated. The constructor polls it, and systemPropertyChanged diffs client
     * tables only once it is true. addressingInformationReceived selects a stack only once it is
     * true.
     */
    protected static boolean propertiesLoaded = false;
    /**
     * Shared tracer. Most calls are guarded by isEnabled, so message strings are built only when
     * that level is on.
     */
    public static Tracer deflog = TracerManager.getTracer();
    /**
     * Stays null until ProxyletEngineStarter has built an engine. While it is null, the submit
     * methods skip proxylets and send messages unfiltered.
     */
    protected static SmsProxyletContainer pxletEngine;
    /**
     * Channel given by the getClient overloads to any message, cancel, query or replace request
     * that arrives without one. It is public and not final, so other code can reassign it.
     */
    public static String DEFAULT_CHANNEL = "Caltarex";
    /**
     * Shared by every instance and by the starter threads. It holds the channel tables, the
     * channel states and the registered connectors.
     */
    protected static ClientManager clientManager = new ClientManager();

    /**
     * Built by the first constructor and filled by Reporter property callbacks. The start methods
     * and ProxyletEngineStarter read it.
     */
    protected static Config clientsConfig = null;

    // InetSocketAddress indexed by instance name
    protected SortedMap smsStackAddrInfo = new TreeMap();

    /**
     * Stack instance that the mux connection currently targets. A null host and port -1 mean no
     * stack is in use; addressingInformationReceived uses this to decide whether it must
     * disconnect first.
     */
    protected String currentSmsStackInstance = null;
    protected String currentStackHost = null;
    protected int currentStackPort = -1;

    /**
     * Guard shared by startClients and stopClients, so each acts only when the other ran last.
     * Both methods are synchronized on this instance, which makes the flag consistent between
     * them.
     */
    protected boolean clientsStarted = false;

    // licence manager componant id
    protected String componantId = null;


    /**
     * Constructor to create an sms stack client, same as public default
     * constructor but with licence manager componant Id
     */
    public SmsClientImpl(String componantId) throws Exception {

        // The default constructor runs first, so on the first instance all setup and client start
        // happen before the id and licence are checked. On later instances this() returns at once.
        this();

        // A null id is rejected because a null componantId means licence reporting is off in the
        // send methods.
        if (componantId == null) {
            throw new Exception("Error, componantId cannot be null in SmsClient constructor");
        }

        // With this set, a successful submitMessage(ShortMessage) or sendSubmit reports each send
        // through PxletClientLicenseMgr.sendRequest.
        this.componantId = componantId;

        // check licence
        try {
            // return true if OK, else throw a NoValidLicenseException
            PxletClientLicenseMgr.maySendRequest(this.componantId);

        } catch (NoValidLicenseException nex) {
            // The licence failure is rethrown as a plain Exception that carries only its message,
            // so construction fails for the caller.
            throw new Exception(nex.getMessage());
        }
    }


    /**
     * Static monitor preventing from having several instances to
     * {@link #SmsClientImpl} class.
     */
    private static boolean monitorInstanciated = false;
    /**
     * Monitor for the check-and-set of monitorInstanciated, so that two threads constructing at
     * the same time cannot both run the setup.
     */
    private static Object lock = new Object(); 

    /**
     * Default constructor. Called by SMSC clients in order to initialize
     * communication with the bus. This constructor will start a
     * {@link ProxyletEngineStarter} to start the proxylet engine.
     */
    public SmsClientImpl() {
        // Only the first construction in the process runs the setup below. Later instances return
        // here with their instance fields at defaults. They share the static configuration,
        // reporter, proxylet engine and ClientManager that the first one set up.
        synchronized(lock) {
            if(monitorInstanciated) return;
            monitorInstanciated = true;
        }

        if (deflog.isEnabled(5))
            deflog.logNotice("[SmsClientImpl] Initiating SmsClientImpl Engine..."); //$NON-NLS-1$

        // A fresh Config replaces any previous one. Property callbacks fill it while the polling
        // loop below waits.
        clientsConfig = new Config();
        // Application identity passed to the Reporter: name, instance, id, host and pid at indexes
        // 0 to 4, followed by two fixed values. ContextMonitor may return nulls, which the next
        // lines replace.
        String[] appInfo = new String[] { "Sms Clients", //$NON-NLS-1$
                ContextMonitor.getInstance(), "1", //$NON-NLS-1$
                ContextMonitor.getHost(),
                Integer.toString(ContextMonitor.getPid()), "", "0" }; //$NON-NLS-1$ //$NON-NLS-2$

        // dealt with the possible null value of appInfo
        if( null==appInfo[1] ) appInfo[1] = "SmsClient";    //$NON-NLS-1$
        // Without a host from ContextMonitor, the local host name is looked up. If that lookup
        // throws, "localhost" is used instead.
        if( null==appInfo[3] ){
            deflog.logWarn("[SmsClientImpl] host is null,get hostname");    //$NON-NLS-1$
            try{
                appInfo[3] = java.net.InetAddress.getLocalHost().getHostName();
            }catch( Exception e ){
                appInfo[3] = "localhost"; //$NON-NLS-1$
                deflog.logWarn("[SmsClientImpl] can not get hostname:"+ e.getMessage() );//$NON-NLS-1$
            }
        }
        // A missing pid becomes "1", so the value stored below is never null.
        if( null==appInfo[4] ) appInfo[4] = "1";    //$NON-NLS-1$

        // The same identity goes under pxlet.0.application.* keys. The config object later handed
        // to the proxylet engine therefore carries it too.
        clientsConfig.setProperty("pxlet.0.application.name", appInfo[0]); //$NON-NLS-1$
        clientsConfig.setProperty("pxlet.0.application.instance", appInfo[1]); //$NON-NLS-1$
        clientsConfig.setProperty("pxlet.0.application.id", appInfo[2]); //$NON-NLS-1$
        clientsConfig.setProperty("pxlet.0.application.host", appInfo[3]); //$NON-NLS-1$
        clientsConfig.setProperty("pxlet.0.application.pid", appInfo[4]); //$NON-NLS-1$

        // set host and port of db, if any
        String str = ContextMonitor.getDbHost();
        // Database host and port are set only when known. A port of 0 counts as unknown.
        if (null != str)
            clientsConfig.setProperty("pxlet.0.db.host", str); //$NON-NLS-1$
        int iport = ContextMonitor.getDbPort();
        if (0 != iport)
            clientsConfig.setProperty("pxlet.0.db.port", String.valueOf(iport)); //$NON-NLS-1$

        // A ReporterException skips the polling loop, so setup continues with only the identity
        // and database keys in clientsConfig.
        try {
            // build a Reporter from the appInfo data
            reporter = new Reporter(this, 1, 1, appInfo, 0);

            // Addressing information is requested before the listeners are set and reporting
            // starts. Replies arrive through addressingInformationReceived.
            reporter.getAddressingInformation();

            // The listeners cover the default module and the two configuration modules that
            // systemPropertyChanged handles.
            reporter.setDefaultPropertyListener();
            reporter.addPropertyListener(MOD_SYSCONFIG);
            reporter.addPropertyListener(MOD_PXLETCONFIG);
            reporter.startReporting();

            // waiting for the properties to be received
            while (!propertiesLoaded) {
                // Polls once a second, with no time limit, until propertiesUpdated sets
                // propertiesLoaded. An interrupt is swallowed and the polling continues.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }

        } catch (ReporterException e) {
            // The failure is only logged. The constructor still starts the engine thread and the
            // clients.
            deflog.logErr("Failed to initial reporter", e); //$NON-NLS-1$
        }

        // starts the proxylet engine
        init(clientsConfig);

        // init has already called startClients. If that call succeeded, clientsStarted is true and
        // this call only logs a warning and returns.
        startClients();
    }

    /**
     * Stops the connectors if the garbage collector finalizes an instance while clients are
     * started.
     */
    @Override
    protected void finalize() {
        stopClients();
    }

    /**
     * Creates a new sms message. This message can be used to send submit or to
     * store in the msg log
     * 
     * @see SmsClientImpl#submitMessage(ShortMessage)
     */
    public SubmitMessage newSubmitMessage() {
        // The factory methods return the connector-side beans, so a result can be cast to
        // SMSSubmit, SMSDeliver or SMSStatusReport. checkMessage, for example, tests for
        // SMSSubmit.
        return new SMSSubmit();
    }

    /**
     * Creates a new sms message. This message can be used to send deliver to a
     * client or to store in the msg log
     * 
     * @see SmsClientImpl#submitMessage(ShortMessage)
     */
    public DeliverMessage newDeliverMessage() {
        return new SMSDeliver();
    }

    /**
     * Creates a new sms message. This message can be used to send deliver
     * report or to store in the msg log
     * 
     * @see SmsClientImpl#submitMessage(ShortMessage)
     */
    public DeliverReport newDeliverReport() {
        return new SMSStatusReport();
    }

    /**
     * Creates a new sms message. The new sms message will be initialized with
     * the given message content. This message can be used to send submit or to
     * store in the msg log
     * 
     * @see SmsClientImpl#submitMessage(ShortMessage)
     */
    public SubmitMessage newSubmitMessage(ShortMessage msg) {
        // Copy-constructs from any ShortMessage. The overload that takes a SubmitMessage is chosen
        // at compile time whenever the argument's static type is SubmitMessage.
        return new SMSSubmit(msg);
    }

    /**
     * Creates a new sms message. The new sms message will be initialized with
     * the given message content. This message can be used to send deliver or to
     * store in the msg log
     * 
     * @see SmsClientImpl#submitMessage(ShortMessage)
     */
    public DeliverMessage newDeliverMessage(ShortMessage msg) {
        return new SMSDeliver(msg);
    }

    /**
     * Creates a new sms message. The new sms message will be initialized with
     * the given message content. This message can be used to send deliver
     * report or to store in the msg log
     * 
     * @see SmsClientImpl#submitMessage(ShortMessage)
     */
    public DeliverReport newDeliverReport(ShortMessage msg) {
        return new SMSStatusReport(msg);
    }

    /**
     * Creates a new sms message. The new sms message will be initialized with
     * the given message content. This message can be used to send submit or to
     * store in the msg log
     * 
     * @see SmsClientImpl#submitMessage(ShortMessage)
     */
    public SubmitMessage newSubmitMessage(SubmitMessage msg) {
        return new SMSSubmit(msg);
    }

    /**
     * Creates a new sms message. The new sms message will be initialized with
     * the given message content. This message can be used to send deliver or to
     * store in the msg log
     * 
     * @see SmsClientImpl#submitMessage(ShortMessage)
     */
    public DeliverMessage newDeliverMessage(DeliverMessage msg) {
        return new SMSDeliver(msg);
    }

    /**
     * Creates a new sms message. The new sms message will be initialized with
     * the given message content. This message can be used to send deliver
     * report or to store in the msg log
     * 
     * @see SmsClientImpl#submitMessage(ShortMessage)
     */
    public DeliverReport newDeliverReport(DeliverReport msg) {
        return new SMSStatusReport(msg);
    }

    /**
     * Creates a new cancel message.
     * 
     * @see CancelMessage
     */
    public CancelMessage newCancelMessage() {
        // Request objects for replace, cancel and query. They are routed by channel through the
        // getClient overloads, and only SMPP connectors accept them.
        return new CancelMessageImpl();
    }

    /**
     * Creates a new query message.
     * 
     * @see QueryMessage
     */
    public QueryMessage newQueryMessage() {
        return new QueryMessageImpl();
    }

    /**
     * Creates a new replace message.
     * 
     * @see ReplaceMessage
     */
    public ReplaceMessage newReplaceMessage() {
        return new ReplaceMessageImpl();
    }


    /**
     * Starts the proxylet engine on its own thread without waiting for it, then starts the
     * clients. Messages submitted before the engine thread finishes see a null pxletEngine and
     * bypass proxylets. The engine thread reads the static clientsConfig through getConfig.
     */
    private void init(Config config) {
        Thread thread = new Thread(new ProxyletEngineStarter(this));
        thread.start();

        startClients();
    }

    private static Config getConfig() {
        return clientsConfig;
    }

    /**
     * Called from ProxyletEngineStarter once the engine has initialised. The static field is
     * shared by all instances.
     */
    private static void setProxyletContainer(SmsProxyletContainer newEngine) {
        pxletEngine = newEngine;
    }

    public static SmsProxyletContainer getProxyletContainer() {
        return pxletEngine;
    }

    /**
     * Sends a sms to the SMSC. If there is more than one recipient in the
     * message, the message will be sent as many times as needed to reach all
     * recipients.
     * 
     * @param msg
     *          the message to send
     * @throws SmsException
     *           if the client associated to the destination channel is not
     *           connected
     */
    public void submitMessage(ShortMessage msg) throws SmsException {
        // Recipient check comes first: a submit with no recipient at all is dropped with a warning
        // and no exception.
        if (!checkMessage(msg)) {
            return;
        }
        // -1: no proxylet result
        int proxyletResult = -1;
        // Proxylets run only once the engine thread has finished. Until then the result stays -1
        // and the message is sent.
        if (pxletEngine != null) {
            proxyletResult = applyPxlets(pxletEngine, msg);
        }
        // Logging happens before the verdict check, so messages that a proxylet stops still appear
        // in the info log. The next test treats a result with either of the two highest bits set
        // as a stop. Any other result, including -1 from a skipped or failed run, lets the message
        // through.
        logMsgInfo(msg);

        // A proxylet has dropped or stopped the msg
        if ((proxyletResult != -1)
                && (((proxyletResult & 0x80000000) == 0x80000000)
                        || ((proxyletResult & 0x40000000) == 0x40000000))) {

            if (Traces.def.isEnabled(7))
                Traces.def.logDebug("A proxylet responded. Message: " + msg + " will not be sent"); //$NON-NLS-1$
            return;
        }

        // Choose a client and send message
        SmsConnector client = getClient(msg);
        // getClient may have rewritten the message's channel, to the default or to a backup
        // channel, before the connector is used.
        if (client != null) {
            // A false return from handleMessage becomes an SmsException. A successful send is
            // reported for licence accounting only when a componantId was given.
            if (!client.handleMessage(msg)) {
                throw new SmsException(
                        "An unexpected error occured while trying to send message. SMSC connection may be down");
            } else if (componantId != null) {
                PxletClientLicenseMgr.sendRequest(componantId);
            }
        } else {
            // Reached when the channel resolution returned no connector for either the primary or
            // the backup.
            throw new SmsException("No client available to send message: " + msg + ". Message will not be sent");
        }
    }

    /**
     * Sends a short message to the specified channel. This method overrides the
     * channel of the message. If there are more than one recipient in the
     * message, the message will be sent as many times as needed to reach all
     * recipients through the specified channel.
     * 
     * @param msg
     *          the message to send
     * @param channel
     *          the channel to use to send message
     * @throws SmsException
     *           if no client is available for the specified channel.
     */
    public void submitMessage(ShortMessage msg, String channel) throws SmsException {
        if (!checkMessage(msg)) {
            return;
        }
        // Proxylets run before the channel override, so they see the channel the caller put on the
        // message. The override then replaces whatever channel they left.
        int proxyletResult = -1;
        if (pxletEngine != null) {
            proxyletResult = applyPxlets(pxletEngine, msg);
        }
        // A proxylet has dropped or stopped the msg
        msg.setChannel(channel);
        logMsgInfo(msg);
        if ((proxyletResult != -1)
                && (((proxyletResult & 0x80000000) == 0x80000000)
                        || ((proxyletResult & 0x40000000) == 0x40000000))) {

            if (Traces.def.isEnabled(7))
                Traces.def.logDebug("A proxylet responded. Message: " + msg + " will not be sent"); //$NON-NLS-1$
            return;
        }
        // Choose a client and send message
        SmsConnector client = getClient(msg);
        // A null channel argument still ends on DEFAULT_CHANNEL, because getClient substitutes it
        // before resolving.
        if (client != null) {
            if (!client.handleMessage(msg))
                throw new SmsException("An unexpected error occured while trying to send message. SMSC connection may be down");
        } else {
            throw new SmsException("Client for channel <" + msg.getChannel() + "> is not available. Message will not be sent"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Sends a short message to the specified client. If there are more than one
     * recipient in the message, the message will be sent as many times as
     * needed to reach all recipients through the specified client.
     * 
     * @param msg
     *          the message to send
     * @param client
     *          the SmsConnector to use to send message
     * @throws SmsException
     *           if the specified client is null.
     */
    public void submitMessage(ShortMessage msg, SmsConnector client) throws SmsException {
        if (!checkMessage(msg)) {
            return;
        }
        // The given connector is used as it is: there is no channel lookup and no primary or
        // backup choice, and the message's channel is left untouched.
        int proxyletResult = -1;
        if (pxletEngine != null) {
            proxyletResult = applyPxlets(pxletEngine, msg);
        }
        // A proxylet has dropped or stopped the msg
        logMsgInfo(msg);
        if ((proxyletResult != -1)
                && (((proxyletResult & 0x80000000) == 0x80000000)
                        || ((proxyletResult & 0x40000000) == 0x40000000))) {

            if (Traces.def.isEnabled(7))
                Traces.def.logDebug("A proxylet responded. Message: " + msg + " will not be sent"); //$NON-NLS-1$
            return;
        }
        // Choose a client and send message
        if (client != null) {
            if (!client.handleMessage(msg))
                throw new SmsException("An unexpected error occured while trying to send message. SMSC connection may be down");
        } else {
            throw new SmsException("Client is null. Message will not be sent"); //$NON-NLS-1$
        }
    }

    /**
     * Returns false only when the single destination is null and the message is an SMSSubmit whose
     * destination list is also null. Other message types with a null destination pass and reach
     * the connector.
     */
    private boolean checkMessage(ShortMessage msg) {
        if (msg.getDestinationAddress() == null) {
            if (msg instanceof SMSSubmit) {
                if (((SMSSubmit) msg).getDestinationAddresses() == null) {
                    deflog.logWarn("SMS_SEND_ERROR:no recipient: APPLI=" + msg.getAppliName() + ":" + msg.getAppliRef()); //$NON-NLS-1$
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns at once below level 6, so getMsgInfo is built only when info logging is on. The
     * prefix follows the message's interface, checked in the order submit, deliver, report.
     */
    private void logMsgInfo(ShortMessage msg) {
        if (!deflog.isEnabled(6)) {
            return;
        }
        StringBuffer msg_info = getMsgInfo(msg);
        StringBuffer sb = new StringBuffer();
        if (msg instanceof SubmitMessage) {
            sb.append("SMS_SUBMIT:").append(msg_info); //$NON-NLS-1$
        } else if (msg instanceof DeliverMessage) {
            sb.append("SMS_DELIVER:").append(msg_info); //$NON-NLS-1$
        } else if (msg instanceof DeliverReport) {
            sb.append("SMS_DLVREPORT:").append(msg_info); //$NON-NLS-1$
        } else {
            sb.append("SMS_UNKNOWN:").append(msg_info); //$NON-NLS-1$
        }
        deflog.logInfo(sb.toString());
    }

    /**
     * Builds FROM=src:TO=dst:BILLINGNB=nb:APPLI=name:ref, leaving a field empty when its value is
     * null, and appends :PRICECODE= only when a price code exists. Example: source 123,
     * destination +33123456, no billing number, application a with reference r gives
     * FROM=123:TO=+33123456:BILLINGNB=:APPLI=a:r.
     */
    private StringBuffer getMsgInfo(ShortMessage msg) {
        StringBuffer msg_info = new StringBuffer();
        msg_info.append("FROM=");//$NON-NLS-1$
        if (msg.getSourceAddress() != null)
            msg_info.append(msg.getSourceAddress());
        msg_info.append(":TO="); //$NON-NLS-1$
        if (msg.getDestinationAddress() != null)
            msg_info.append(msg.getDestinationAddress());
        msg_info.append(":BILLINGNB="); //$NON-NLS-1$
        if (msg.getBillingNumber() != null)
            msg_info.append(msg.getBillingNumber());
        msg_info.append(":APPLI=");//$NON-NLS-1$
        if (msg.getAppliName() != null)
            msg_info.append(msg.getAppliName());
        msg_info.append(":");//$NON-NLS-1$
        if (msg.getAppliRef() != null)
            msg_info.append(msg.getAppliRef());
        if (msg.getPriceCode() != null) {
            msg_info.append(":PRICECODE="); //$NON-NLS-1$
            msg_info.append(msg.getPriceCode());
        }
        return msg_info;
    }

    /**
     * Runs the engine only for SubmitMessageForEngine instances; any other message returns -1. The
     * container's init is called with the message before each run. Any exception is logged with
     * the message info and also returns -1, so a failing proxylet does not block the send.
     */
    private int applyPxlets(SmsProxyletContainer pxletEngine, ShortMessage msg) {
        int proxyletResult = -1;
        try {
            if (msg instanceof SubmitMessageForEngine) {
                SubmitMessageForEngine smsSubmit = (SubmitMessageForEngine) msg;
                pxletEngine.init(smsSubmit);
                proxyletResult = pxletEngine.getSmsProxyletEngine().handleSubmitMessage(smsSubmit, true);
            }
        } catch (Exception pxletExc) {
            StringBuffer errlog = new StringBuffer("SMS_SUBMIT_ERROR:PROXYLET_ERROR:");//$NON-NLS-1$ 
            errlog.append(getMsgInfo(msg));
            errlog.append(":ERR=").append(pxletExc.toString());//$NON-NLS-1$ 
            deflog.logWarn(errlog.toString());
        }
        return proxyletResult;
    }

    /**
     * Adds a SmsHandler for all the channels managed by the client
     * 
     * @see SmsHandler
     */
    public void addSmsHandler(SmsHandler sms) {
        // Records the handler with a null channel, meaning all channels, so that connectors
        // registered later receive it in registerClient. It then adds the handler to each
        // connector already registered. Holding the clientManager monitor stops a starter thread
        // from registering between the two steps and missing it.
        synchronized (clientManager) {
            clientManager.handlers.add(new Object[] { sms, null });
            final Collection connectorcoll = clientManager.getAvailableClients();
            for (Iterator it = connectorcoll.iterator(); it.hasNext();) {
                SmsConnector connector = (SmsConnector) it.next();
                connector.addSmsHandler(sms);
            }
        }
    }

    /**
     * Adds a SmsHandler for only one channel
     * 
     * @see SmsHandler
     */
    public void addSmsHandlerByChannel(SmsHandler smsh, String channel) {
        // Stored with its channel, so later registrations on that channel also get the handler.
        // getAvailableClients(channel) returns the channel's slot list, whose empty slots are
        // null; that is why the null check is needed.
        synchronized (clientManager) {
            clientManager.handlers.add(new Object[] { smsh, channel });
            final Collection connectorcoll = clientManager.getAvailableClients(channel);
            for (Iterator it = connectorcoll.iterator(); it.hasNext();) {
                SmsConnector _connector = (SmsConnector) it.next();
                if (_connector != null)
                    _connector.addSmsHandler(smsh);
            }
        }
    }

    /**
     * remove the SMSHandler for the specified channel.
     */
    public void removeSmsHandlerFromChannel(SmsHandler smsh, String channel) {
        // Removes the kept entries whose handler is this exact instance and whose channel equals
        // the given one. Entries kept for all channels stay and are given to connectors that
        // register later. The handler is then removed from this channel's current connectors,
        // however it was added to them.
        synchronized (clientManager) {
            for (Iterator it = clientManager.handlers.iterator(); it.hasNext();) {
                Object[] kept = (Object[]) it.next();
                if (kept[0] == smsh && channel.equals(kept[1]))
                    it.remove();
            }
            final Collection connectorcoll = clientManager.getAvailableClients(channel);
            for (Iterator it = connectorcoll.iterator(); it.hasNext();) {
                SmsConnector _connector = (SmsConnector) it.next();
                if (_connector != null)
                    _connector.removeSmsHandler(smsh);
            }
        }
    }

    /**
     * Adds a SmsListener for all the channels managed by the client
     * 
     * @see SmsListener
     */
    public void addListener(SmsListener sms) {
        // Same two steps as addSmsHandler: kept for later registrations, then added to each
        // connector already registered.
        synchronized (clientManager) {
            clientManager.listeners.add(sms);
            final Collection connectorcoll = clientManager.getAvailableClients();
            for (Iterator it = connectorcoll.iterator(); it.hasNext();) {
                SmsConnector connector = (SmsConnector) it.next();
                connector.addSmsListener(sms);
            }
        }
    }

    /**
     * Removes the passed in listener from every connector. Stops receiving all
     * types of messages.
     * 
     * @see #addListener(SmsListener)
     */
    public void removeListener(SmsListener sms) {
        // Removes the listener by equals from the kept list and from each registered connector, so
        // connectors that register later no longer get it.
        synchronized (clientManager) {
            clientManager.listeners.remove(sms);
            final Collection connectorcoll = clientManager.getAvailableClients();
            for (Iterator it = connectorcoll.iterator(); it.hasNext();) {
                SmsConnector connector = (SmsConnector) it.next();
                connector.removeSmsListener(sms);
            }
        }
    }

    /**
     * Resolving the connector also changes the message. A missing channel becomes DEFAULT_CHANNEL,
     * and the channel is then overwritten with the name chooseHostOrBackupClient settled on. That
     * name drops any [n] link suffix and may be the backup name.
     */
    private SmsConnector getClient(ShortMessage msg) {
        String channel = msg.getChannel();
        if (channel == null) {
            msg.setChannel(DEFAULT_CHANNEL);
            channel = DEFAULT_CHANNEL;
        }

        ClientManager.SelectClientResult result = chooseHostOrBackupClient(channel);
        msg.setChannel(result.channelName);
        return result.connector;
    }

    /**
     * Same resolution as the ShortMessage overload, for cancel requests; the request's channel is
     * rewritten the same way.
     */
    private SmsConnector getClient(CancelMessage msg) {
        String channel = msg.getChannel();
        if (channel == null) {
            msg.setChannel(DEFAULT_CHANNEL);
            channel = DEFAULT_CHANNEL;
        }

        ClientManager.SelectClientResult result = chooseHostOrBackupClient(channel);
        msg.setChannel(result.channelName);
        return result.connector;
    }

    /**
     * Same resolution for query requests; the request's channel is rewritten the same way.
     */
    private SmsConnector getClient(QueryMessage msg) {
        String channel = msg.getChannel();
        if (channel == null) {
            msg.setChannel(DEFAULT_CHANNEL);
            channel = DEFAULT_CHANNEL;
        }

        ClientManager.SelectClientResult result = chooseHostOrBackupClient(channel);
        msg.setChannel(result.channelName);
        return result.connector;
    }

    /**
     * Same resolution for replace requests; the request's channel is rewritten the same way.
     */
    private SmsConnector getClient(ReplaceMessage msg) {
        String channel = msg.getChannel();
        if (channel == null) {
            msg.setChannel(DEFAULT_CHANNEL);
            channel = DEFAULT_CHANNEL;
        }

        ClientManager.SelectClientResult result = chooseHostOrBackupClient(channel);
        msg.setChannel(result.channelName);
        return result.connector;
    }

    /**
     * Picks the primary channel or its "_BAK" twin, based on the channel state and on whether the
     * chosen SMPP send session is open and bound. With "Name[2]", the channel is "Name", linknum
     * is "[2]" and the backup is "Name_BAK[2]". With no brackets, linknum stays empty and the
     * backup is "Name_BAK". A modem or gateway primary is taken as it is; other connectors are
     * cast to SMPPClient.
     */
    private ClientManager.SelectClientResult chooseHostOrBackupClient(String channelinfo) {
        deflog.logDebug("SmsClientImpl  chooseHostOrBackupClient channelinfo:" + channelinfo);  //$NON-NLS-1$

        // Brackets are split off only when both are present. "Name[2" without a closing bracket is
        // used whole as the channel name.
        int indexBegin = channelinfo.indexOf('[');
        int indexEnd = channelinfo.indexOf(']');

        final String channel;
        String linknum = ""; //$NON-NLS-1$
        if (-1 != indexBegin && -1 != indexEnd) {
            channel = channelinfo.substring(0, indexBegin);
            linknum = channelinfo.substring(indexBegin, indexEnd + 1);
        } else {
            channel = channelinfo;
        }

        // State is kept per channel name without the link suffix, so one failover sends every link
        // of that channel to its backup until the state is restored.
        boolean bActiveChannel = clientManager.getChannelState(channel);
        ClientManager.SelectClientResult result;
        Session session;

        // Inactive primary: only the backup with the same link suffix is tried. It is returned
        // only if its SMPP send session is open and bound.
        if (false == bActiveChannel) {
            final String backupchannel = channel + CHANNEL_BAK_FLAG + linknum;
            result = clientManager.selectClient(backupchannel);
            // The backup connector is cast to SMPPClient, so in this method backup channels must
            // be served by SMPP connectors.
            if (null != result.connector) {
                //check result.connector available or not
                session = ((SMPPClient)result.connector).getSendSmsSession();
                if (session!=null &&  session.isOpened() && session.isBound()) {
                    deflog.logDebug("backup channel:" + backupchannel + ",connect success,channel state is false"); //$NON-NLS-1$
                    return result;
                }
            }

            // When the backup cannot send, the primary is marked active again and the whole choice
            // is redone. The recursive call re-reads the state, which is now true unless another
            // thread changed it, and so takes the primary branch.
            deflog.logDebug("backup channel:" + backupchannel + ",connect fail,channel state is false"); //$NON-NLS-1$
            // reset the host state to true and try to connect again.
            clientManager.setChannelState(channel, true);
            return chooseHostOrBackupClient(channelinfo);
        } else {
            // Active primary: the full name, link suffix included, goes to selectClient. "Name[2]"
            // asks for link 2 and plain "Name" asks for link 0.
            result = clientManager.selectClient(channelinfo);
            if (result.connector instanceof ModemClient || result.connector instanceof NetsizeClient) {
                return result; // no SMPP session to check on a modem or gateway link
            }
            // The primary is kept only if its send session is open and bound. A null connector or
            // an unbound session falls through to the backup.
            if (null != result.connector) {
                session = ((SMPPClient)result.connector).getSendSmsSession();
                if (session!=null &&  session.isOpened() && session.isBound()) {
                    deflog.logDebug("host channel:" + channelinfo + ",connect success,channel state is true"); //$NON-NLS-1$
                    return result;
                }
            }
            deflog.logDebug("host channel:" + channelinfo + ",connect fail,channel state is true"); //$NON-NLS-1$
            // The backup name keeps the link suffix, so "Name[2]" fails over to "Name_BAK[2]". A
            // backup channel with fewer link slots makes selectClient throw
            // IllegalArgumentException.
            final String backupchannel = channel + CHANNEL_BAK_FLAG + linknum;
            ClientManager.SelectClientResult bak_result;
            bak_result = clientManager.selectClient(backupchannel);
            if (null != bak_result.connector) {
                session = ((SMPPClient)bak_result.connector).getSendSmsSession();
                if (session!=null &&  session.isOpened() && session.isBound()) {
                    //if backupchannel connect success,then set the host channel state true to false.
                    deflog.logDebug("backup channel:" + backupchannel + ",connect success,channel state is true"); //$NON-NLS-1$
                    deflog.logDebug("channel state is true,set false."); //$NON-NLS-1$
                    // Failover marks the primary inactive, so later sends go straight to the
                    // backup branch until the timer below restores it.
                    clientManager.setChannelState(channel, false);

                    // make the host channel active after SMSC_TIMER_INTERVAL.
                    Timer timer = new Timer();
                    // Each failover creates its own Timer with a one-shot task. After
                    // SMSC_TIMER_INTERVAL, 300000 ms, the primary is marked active and is tried
                    // again on the next send.
                    TimerTask task = new TimerTask() {
                        public void run() {
                            clientManager.setChannelState(channel, true);
                        }
                    };
                    timer.schedule(task, SMSC_TIMER_INTERVAL);
                    return bak_result;
                }
            }

            // Both sends are impossible, yet the backup result is still returned. The message's
            // channel becomes the backup name, and the caller gets either null or a backup
            // connector whose session is not bound.
            deflog.logDebug("backup channel:" + backupchannel + ",connect fail,channel state is true"); //$NON-NLS-1$
            return bak_result;
        }
    }

    /**
     * Starts SMPP, then gateway, then modem clients from their tables. clientsStarted is set only
     * after all three tables were read. After a ConfigException, a later call therefore runs the
     * whole sequence again.
     */
    private synchronized void startClients() {
        if (clientsStarted) {
            deflog.logWarn("Don't need to startClients, clientsStarted = " + clientsStarted);
            return;
        }

        try {
            startSMPPClients();
            startNetsizeClients();
            startModemClients();

            clientsStarted = true;
            deflog.logWarn("[SmsClientImpl]startSMPPClients done"); //$NON-NLS-1$
            
            // give the client starter threads some time to run
            try{
                // Sleeps 5000 ms while holding this instance's monitor, giving the starter threads
                // time to start and register. stopClients and other startClients calls wait during
                // that time.
                Thread.sleep( 5000 );
            }catch(InterruptedException ex ){
                
            }
        } catch (ConfigException cex) {
            // clientsStarted stays false, so the next startClients call is not blocked by the
            // guard.
            deflog.logErr("Cannot retrieve modem clients configuration: " + cex);
            return;
        }
    }

    /**
     * Dispatches a single row by table key. systemPropertyChanged uses it to restart or add one
     * client. An unknown key starts nothing.
     */
    private void startClient(String type, Vector clientInfo, Config config) {
        if (SMPP_CLIENTS_CONF.equals(type)) {
            startSMPPClient(clientInfo, config);
        } else if (NETSIZE_CLIENTS_CONF.equals(type)) {
            startNetsizeClient(clientInfo, config);
        } else if (MODEM_CLIENTS_CONF.equals(type)) {
            startModemClient(clientInfo, config);
        }
    }

    /**
     * Reads the modem table and starts each row in order. getTable may throw ConfigException,
     * which startClients catches.
     */
    private void startModemClients() throws ConfigException {
        Vector modemClientsConf = clientsConfig.getTable(MODEM_CLIENTS_CONF);

        for (int i = 0; i < modemClientsConf.size(); i++) {
            Vector modemClientConf = (Vector) modemClientsConf.get(i);
            startModemClient(modemClientConf, clientsConfig);
        }
    }

    private void startModemClient(Vector modemClientConf, Config config){
        Config clientProperties;
        ModemClient client;

        // Rows whose start cell is not "true", ignoring case, are skipped. A null cell also counts
        // as not started.
        String start = (String) modemClientConf.get(COL_START);
        if (!"true".equalsIgnoreCase(start)) //$NON-NLS-1$
            return;

        clientProperties = new Config();
        // Each client gets the proxylet config key plus its own name, channel, part limits and
        // port settings as smsclient.* properties built from the row.
        clientProperties.setProperty(SMS_CLIENTS_PROXYLET, config.getString(SMS_CLIENTS_PROXYLET, null));

        clientProperties.setProperty("smsclient.name", (String) modemClientConf.get(COL_NAME)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.serialPortId", (String) modemClientConf.get(MODEM_COL_SERIAL_PORT_ID)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.baudrate", (String) modemClientConf.get(MODEM_COL_BAUDRATE)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.SMSCAddress", (String) modemClientConf.get(MODEM_COL_SMSC_PHONE_NUMBER)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.loglevel", (String) modemClientConf.get(MODEM_COL_DRIVER_LOG_LEVEL)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.PINCode", (String) modemClientConf.get(MODEM_COL_PIN_CODE)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.databits", (String) modemClientConf.get(MODEM_COL_DATABITS)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.parity", (String) modemClientConf.get(MODEM_COL_PARITY)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.stopbits", (String) modemClientConf.get(MODEM_COL_STOPBITS)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.connectionPhoneNumber", //$NON-NLS-1$
                (String) modemClientConf.get(MODEM_COL_CONNECTION_PHONE_NUMBER));
        clientProperties.setProperty("smsclient.channel", (String) modemClientConf.get(COL_CHANNEL)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.maxPartsPerMessage", //$NON-NLS-1$
                (String) modemClientConf.get(MODEM_COL_MAX_PARTS));
        clientProperties.setProperty("smsclient.defPartsPerMessage", //$NON-NLS-1$
                (String) modemClientConf.get(MODEM_COL_DEF_PARTS));

        // The client is configured before the channel check, but it is started and registered only
        // when the row has a channel.
        client = new ModemClient();
        client.setClientId((String) modemClientConf.get(COL_NAME));
        client.setProperties(clientProperties);
        client.setGlobalConfig(config);

        String channel = clientProperties.getProperty("smsclient.channel"); //$NON-NLS-1$
        if (channel == null) {
            deflog.logErr("No channel found for modem client"); //$NON-NLS-1$
            return;
        }
        // A modem channel gets one link, a weight of 1 and no address patterns, so in pattern mode
        // it accepts any address.
        clientManager.registerChannel(channel, "modem", 1, 1, new Pattern[0]); //$NON-NLS-1$
        // Starting happens on a separate thread. The connector appears in ClientManager only after
        // its start() returns without SMSCLinkException.
        Thread thread = new Thread(new SmsClientStarter(client, channel, "modem")); //$NON-NLS-1$
        thread.start();
    }

    private void startSMPPClients() throws ConfigException {
        Vector smppClientsConf = clientsConfig.getTable(SMPP_CLIENTS_CONF);

        for (int i = 0; i < smppClientsConf.size(); i++) {
            Vector smppClientConf = (Vector) smppClientsConf.get(i);

            startSMPPClient(smppClientConf, clientsConfig);
        }
    }

    private void startSMPPClient(Vector smppClientConf, Config config){
        Config clientProperties;
        String channel;

        // Same start-flag rule as for modems: only a start cell equal to "true", ignoring case,
        // lets the row start.
        String start = (String) smppClientConf.get(COL_START);
        if (!"true".equalsIgnoreCase(start)) // client should not be started //$NON-NLS-1$
            return;

        clientProperties = new Config();
        clientProperties.setProperty(SMS_CLIENTS_PROXYLET, config.getString(SMS_CLIENTS_PROXYLET, null));
        clientProperties.setProperty("smsclient.name", (String) smppClientConf.get(COL_NAME)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.smscSystemId", (String) smppClientConf.get(SMPP_COL_SYSTEM_ID)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.smscSystemType", (String) smppClientConf.get(SMPP_COL_SYSTEM_TYPE)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.smscPassword", (String) smppClientConf.get(SMPP_COL_PASSWORD)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.smscAddressTon", //$NON-NLS-1$
                (String) smppClientConf.get(SMPP_COL_ADDRESS_TON));
        clientProperties.setProperty("smsclient.smscAddressNpi", (String) smppClientConf.get(SMPP_COL_ADDRESS_NPI)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.smscAddressRange", //$NON-NLS-1$
                (String) smppClientConf.get(SMPP_COL_ADDRESS_RANGE));
        // The protocol is fixed to SMPP. The version comes from the global key
        // smsclients.conf.smpp.protocol_version and may be null.
        clientProperties.setProperty("smsclient.protocol", "SMPP"); //$NON-NLS-1$ //$NON-NLS-2$
        clientProperties.setProperty("smsclient.protocolVersion", 
                config.getString("smsclients.conf.smpp.protocol_version", null));
        clientProperties.setProperty("smsclient.SMSChost", (String) smppClientConf.get(SMPP_COL_HOST)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.SMSCport", (String) smppClientConf.get(SMPP_COL_PORT)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.transceiverConnection", //$NON-NLS-1$
                (String) smppClientConf.get(SMPP_COL_TRANSCEIVER));
        clientProperties.setProperty("smsclient.receiverConnection", (String) smppClientConf.get(SMPP_COL_RECEIVER)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.transmitterConnection", //$NON-NLS-1$
                (String) smppClientConf.get(SMPP_COL_TRANSMITTER));
        clientProperties.setProperty("smsclient.channel", (String) smppClientConf.get(COL_CHANNEL)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.maxPartsPerMessage", //$NON-NLS-1$
                (String) smppClientConf.get(SMPP_COL_MAX_PARTS));
        clientProperties.setProperty("smsclient.defPartsPerMessage", //$NON-NLS-1$
                (String) smppClientConf.get(SMPP_COL_DEF_PARTS));
        clientProperties.setProperty("smsclient.connectionPhoneNumber", //$NON-NLS-1$
                (String) smppClientConf.get(SMPP_COL_CONNECTION_NUMBER));
        clientProperties.setProperty("smsclient.concurrentConnections", //$NON-NLS-1$
                (String) smppClientConf.get(SMPP_COL_CONCURRENT_CONNECTIONS));
        clientProperties.setProperty("smsclient.flowFactor", //$NON-NLS-1$
                (String) smppClientConf.get(SMPP_COL_FLOW_FACTOR));
        clientProperties.setProperty("smsclient.assignedAddressPatterns", //$NON-NLS-1$
                (String) smppClientConf.get(SMPP_COL_ASSIGNED_ADDRESS_PATTERNS));

        // Max recipients per message
        String maxRecipients = config.getString(SMPP_MAX_RECIPIENTS_PER_MSG, null);
        if (maxRecipients != null) {
            clientProperties.setProperty("smsclient.maxRecipientsPerMessage", maxRecipients); //$NON-NLS-1$ 
        }
        clientProperties.setProperty("smsclient.useMessagePayload", //$NON-NLS-1$
                Boolean.toString(config.getBoolean(SMPP_USE_MESSAGE_PAYLOAD, false)));
        clientProperties.setProperty("smsclient.use8bitTextEncoding", //$NON-NLS-1$ 
                Boolean.toString(config.getBoolean(SMPP_USE_8BIT_DATA_WITH_UDH, false)));
        clientProperties.setProperty("smsclient.useNumericMsgId", //$NON-NLS-1$ 
                Boolean.toString(config.getBoolean("smsclients.conf.smpp.useNumericMsgId", false)));
        clientProperties.setProperty("smsclient.muxclient", //$NON-NLS-1$
                "true");

        // Both cells must hold decimal integers; otherwise parseInt throws NumberFormatException,
        // which neither this method nor startClients catches. A zero in either one makes the
        // channel weight zero, and getSelectIndex then divides by zero.
        int concurrentLinks = Integer.parseInt((String) smppClientConf.get(SMPP_COL_CONCURRENT_CONNECTIONS));
        int flowFactor = Integer.parseInt((String) smppClientConf.get(SMPP_COL_FLOW_FACTOR));

        // The channel is read from the row. A null channel leaves every link unregistered and
        // unstarted.
        channel = (String) smppClientConf.get(COL_CHANNEL);
        if (channel == null) {
            deflog.logErr("No channel found for SMPP client"); //$NON-NLS-1$
            return;
        }
        Pattern[] assignedAddressPatterns = new Pattern[0];
        String strAddressPatterns = (String) smppClientConf.get(SMPP_COL_ASSIGNED_ADDRESS_PATTERNS);
        if (null != strAddressPatterns && 0 != strAddressPatterns.length()) {
            // Example: "336, 337" gives the patterns 336 and 337 after trimming. An invalid
            // expression throws PatternSyntaxException.
            String[] strPatterns = strAddressPatterns.split(",");  //$NON-NLS-1$
            assignedAddressPatterns = new Pattern[strPatterns.length];
            for (int i = 0; i < assignedAddressPatterns.length; ++i) {
                assignedAddressPatterns[i] = Pattern.compile(strPatterns[i].trim());
            }
        }

        // Registering resets the channel's slots, counter and state. Running this again for an
        // updated row gives the new links fresh, empty slots.
        clientManager.registerChannel(channel, "SMPP", concurrentLinks, flowFactor, assignedAddressPatterns); //$NON-NLS-1$

        // One SMPPClient per link, all sharing one properties object. Each starter registers its
        // client in slot linkIndex; a count of 3 fills slots 0, 1 and 2.
        for (int linkIndex = 0; linkIndex < concurrentLinks; ++linkIndex) {
            SMPPClient smppClient = new SMPPClient();
            smppClient.setClientId((String) smppClientConf.get(COL_NAME));
            smppClient.setLinkIndex(linkIndex);
            smppClient.setProperties(clientProperties);
            smppClient.setGlobalConfig(config);
            // The flow factor is passed to the starter as well. The weight used in selection was
            // already fixed by registerChannel.
            Thread thread = new Thread(new SmsClientStarter(smppClient, channel, "SMPP", linkIndex, flowFactor)); //$NON-NLS-1$
            thread.start();
        }
    }

    private void startNetsizeClients() throws ConfigException {
        Vector netsizeClientsConf = clientsConfig.getTable(NETSIZE_CLIENTS_CONF);

        for (int i = 0; i < netsizeClientsConf.size(); i++) {
            Vector netsizeClientConf = (Vector) netsizeClientsConf.get(i);
            startNetsizeClient(netsizeClientConf, clientsConfig);
        }
    }

    private void startNetsizeClient(Vector netsizeClientConf, Config config) {
        Config clientProperties;
        String channel;
        NetsizeClient client;

        // Same start-flag rule as for the other client types.
        String start = (String) netsizeClientConf.get(COL_START);
        if (!"true".equalsIgnoreCase(start)) // client should not be started //$NON-NLS-1$
            return;

        clientProperties = new Config();
        clientProperties.setProperty(SMS_CLIENTS_PROXYLET, config.getString(SMS_CLIENTS_PROXYLET, null));
        clientProperties.setProperty("smsclient.name", (String) netsizeClientConf.get(COL_NAME)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.NSZHost", (String) netsizeClientConf.get(NETSIZE_COL_HOST)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.NSZPort", (String) netsizeClientConf.get(NETSIZE_COL_PORT)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.NSZTransEndpoint", //$NON-NLS-1$
                (String) netsizeClientConf.get(NETSIZE_COL_TRANSMITTER_ENDPOINT));
        clientProperties.setProperty("smsclient.NSZRcvEndpoint", //$NON-NLS-1$
                (String) netsizeClientConf.get(NETSIZE_COL_RECEIVER_ENDPOINT));
        clientProperties.setProperty("smsclient.NSZLogin", (String) netsizeClientConf.get(NETSIZE_COL_LOGIN)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.NSZPassword", (String) netsizeClientConf.get(NETSIZE_COL_PASSWORD)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.NSZProxyIp", (String) netsizeClientConf.get(NETSIZE_COL_PROXY_IP)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.NSZProxyPort", //$NON-NLS-1$
                (String) netsizeClientConf.get(NETSIZE_COL_PROXY_PORT));
        clientProperties.setProperty("smsclient.NSZProxyLogin", //$NON-NLS-1$
                (String) netsizeClientConf.get(NETSIZE_COL_PROXY_LOGIN));
        clientProperties.setProperty("smsclient.receiverConnection", //$NON-NLS-1$
                (String) netsizeClientConf.get(NETSIZE_COL_RECEIVER));
        clientProperties.setProperty("smsclient.transmitterConnection", //$NON-NLS-1$
                (String) netsizeClientConf.get(NETSIZE_COL_TRANSMITTER));
        clientProperties.setProperty("smsclient.channel", (String) netsizeClientConf.get(COL_CHANNEL)); //$NON-NLS-1$
        clientProperties.setProperty("smsclient.maxPartsPerMessage", //$NON-NLS-1$
                (String) netsizeClientConf.get(NETSIZE_COL_MAX_PARTS));
        clientProperties.setProperty("smsclient.defPartsPerMessage", //$NON-NLS-1$
                (String) netsizeClientConf.get(NETSIZE_COL_DEF_PARTS));
        clientProperties.setProperty("smsclient.NSZProxyPassword", //$NON-NLS-1$
                (String) netsizeClientConf.get(NETSIZE_COL_PROXY_PASSWORD));
        clientProperties.setProperty("smsclient.NSZEncrypt", //$NON-NLS-1$
                (String) netsizeClientConf.get(NETSIZE_COL_ENCRYPTION));
        clientProperties.setProperty("smsclient.NSZPollingPeriod", //$NON-NLS-1$
                (String) netsizeClientConf.get(NETSIZE_COL_POLLING_PERIOD));
        clientProperties.setProperty("smsclient.NSZAsyncPeerName", //$NON-NLS-1$
                (String) netsizeClientConf.get(NETSIZE_COL_ASYNC_PEER_NAME));
        clientProperties.setProperty("smsclient.NSZSyncPeerName", //$NON-NLS-1$
                (String) netsizeClientConf.get(NETSIZE_COL_SYNC_PEER_NAME));
        clientProperties.setProperty("smsclient.connectionPhoneNumber", //$NON-NLS-1$
                (String) netsizeClientConf.get(NETSIZE_COL_CONNECTION_NUMBER));

        // The client is built before the channel check, but it is started and registered only when
        // the row has a channel.
        client = new NetsizeClient();
        client.setClientId((String) netsizeClientConf.get(COL_NAME));
        client.setProperties(clientProperties);
        client.setGlobalConfig(config);

        channel = clientProperties.getProperty("smsclient.channel"); //$NON-NLS-1$
        if (channel == null) {
            deflog.logErr("No channel found for Netsize client"); //$NON-NLS-1$
            return;
        }
        // Same one-link, weight-1, pattern-free registration as modem channels.
        clientManager.registerChannel(channel, "netsize", 1, 1, new Pattern[0]); //$NON-NLS-1$
        Thread thread = new Thread(new SmsClientStarter(client, channel, "netsize")); //$NON-NLS-1$
        thread.start();
    }

    /**
     * Stops only the SMPPClient connectors among all registered ones. The connectors stay listed
     * in ClientManager.
     */
    private void stopSMPPClients() {
        Collection collection = clientManager.getAvailableClients();
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            SmsConnector tmpconnector = (SmsConnector) iterator.next();
            if (tmpconnector instanceof SMPPClient) {
                SMPPClient smppClient = (SMPPClient) tmpconnector;
                smppClient.stop();
            }
        }
    }

    /**
     * Stops only the ModemClient connectors among all registered ones.
     */
    private void stopModemClients() {
        Collection collection = clientManager.getAvailableClients();
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            SmsConnector tmpconnector = (SmsConnector) iterator.next();
            if (tmpconnector instanceof ModemClient) {
                ModemClient client = (ModemClient) tmpconnector;
                client.stop();
            }
        }
    }

    /**
     * Stops only the gateway connectors among all registered ones.
     */
    private void stopNetsizeClients() {
        Collection collection = clientManager.getAvailableClients();
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            SmsConnector tmpconnector = (SmsConnector) iterator.next();
            if (tmpconnector instanceof NetsizeClient) {
                NetsizeClient client = (NetsizeClient) tmpconnector;
                client.stop();
            }
        }
    }

    /**
     * Clears the flag first, then stops each connector from a copy of the registered list. The
     * stopped connectors stay in allConnectors, and registerChannel later gives restarted channels
     * fresh slots.
     */
    private synchronized void stopClients() {
        if (!clientsStarted) {
            deflog.logWarn("Don't need to stopClients, clientsStarted = " + clientsStarted); //$NON-NLS-1$
            return;
        }

        clientsStarted = false;
        Collection collection = clientManager.getAvailableClients();
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            SmsConnector connector = (SmsConnector) iterator.next();
            connector.stop();
        }
        deflog.logWarn("stopClients, done.");
    }

    /**
     * Stops each registered connector that has this client id and whose class matches the table
     * key. The links of an SMPP client share one id, so all of them stop together. Connectors are
     * cast to SMSCClient, which holds for the three types started here.
     */
    private void stopClient(String type, String clientId) {
        Iterator iterator = null;
        SMSCClient smscClient = null;
        Collection clients = clientManager.getAvailableClients();
        iterator = clients.iterator();
        while (iterator.hasNext()) {
            smscClient = (SMSCClient) iterator.next();
            if (clientId.equals(smscClient.getClientId()) &&
                    ((SMPP_CLIENTS_CONF.equals(type) && (smscClient instanceof SMPPClient))
                            || (NETSIZE_CLIENTS_CONF.equals(type) && (smscClient instanceof NetsizeClient))
                            || (MODEM_CLIENTS_CONF.equals(type) && (smscClient instanceof ModemClient)))) {
                smscClient.stop();
            }
        }
    }

    /**
     * @return the name of the sms stack instance currently in use, or null
     */
    public String getCurrentSmsStackInstance() {
        return this.currentSmsStackInstance;
    }

    /**
     * Reporter callback. It updates the ordered map of stack instances and stops clients when the
     * instance in use goes away. Once properties are loaded, it connects the mux connection to the
     * first instance in name order and restarts clients if that target changed. propertiesUpdated
     * also calls it with nulls to trigger the first selection.
     */
    public void addressingInformationReceived(String localhost, String pid, int type, String instance,
            String[] hosts, int[] ports, boolean isActive) {
        // Updates that name an instance are processed only for type 262. Calls with a null
        // instance pass whatever their type.
        if (type != 262 && null != instance)
            return;

        if (null == instance) {
            // I receive a initial addressing information
            if (deflog.isEnabled(5)) {
                deflog.logNotice("[SmsClientImpl] All initial address info has been received."); //$NON-NLS-1$
            }
        } else {
            String host = hosts[1];
            if("0.0.0.0".equals(host)) //$NON-NLS-1$
                host = localhost;
            
            int port = ports[1];

            // Active instances are added or updated under their name; inactive ones are removed.
            if (isActive) {
                smsStackAddrInfo.put(instance, new InetSocketAddress(host, port));
            } else {
                smsStackAddrInfo.remove(instance);

                // The stack in use is matched by name or by host and port. Losing it stops all
                // clients and clears the current target, so the selection below reconnects.
                if (instance.equals(currentSmsStackInstance)
                        || (host.equals(currentStackHost) && (port == currentStackPort))) {
                    // current server stack is down
                    deflog.logWarn("[SmsClientImpl] The current sms stack is down." + " instanceName = " + instance + ", host = "
                            + host + ", port = " + port); //$NON-NLS-1$ //$NON-NLS-2$

                    stopClients();
                    currentSmsStackInstance = null;
                    currentStackHost = null;
                    this.currentStackPort = -1;
                } else {
                    // backup sms stack is down
                    if (deflog.isEnabled(5)) {
                        deflog.logNotice("[SmsClientImpl] The backup sms stack is down.." + " instanceName = " + instance
                                + ", host = " + host + ", port = " + port);
                    }
                }
            }
        }

        // Before properties arrive only the map is kept; propertiesUpdated triggers the selection
        // later.
        if (!propertiesLoaded)
            return;

        // Select an sms stack according the order of smsStackAddrInfo; with none known yet, wait
        // for the next address update
        if (smsStackAddrInfo.isEmpty())
            return;
        // The first key in name order wins. With "stack-a" and "stack-b" both active, "stack-a" is
        // used; when it goes away, "stack-b" is picked on that same callback.
        String selectedInstance = (String) smsStackAddrInfo.firstKey();
        InetSocketAddress selectedAddress = (InetSocketAddress) smsStackAddrInfo.get(selectedInstance);

        // Nothing changes when the first instance is already the target and the mux connection is
        // up.
        if (selectedAddress.getHostName().equals(currentStackHost) && (selectedAddress.getPort() == currentStackPort)
                && MuxConnectionManager.getInstance().isConnected()) {
            return; // No change of sms stack
        }

        if (deflog.isEnabled(5)) {
            deflog.logNotice("[SmsClientImpl] current address don't equal" 
                    + " selected address. selectedInstance = "
                    + selectedInstance + ", selectedAddress = " + selectedAddress 
                    + ", currentStackHost = " + currentStackHost
                    + ", currentStackPort = " + currentStackPort);
        }

        // A known current host means a previous stack was in use, so clients are stopped and the
        // mux connection is disconnected before switching.
        if (null != currentStackHost) {
            // need to disconnect current sms stack
            if (deflog.isEnabled(5)) {
                deflog.logNotice("[SmsClientImpl] Switch SmsStack, stopping all clients."); //$NON-NLS-1$
            }

            stopClients();

            // need to disconnect current sms stack
            MuxConnectionManager.disconnect();
            // Blocks until the mux connection reports that it is disconnected. wait() without a
            // timeout returns only on a notify on the MuxConnectionManager instance or on an
            // interrupt. The state is checked again under that monitor before each wait.
            while (MuxConnectionManager.getInstance().isConnected()) {
                synchronized (MuxConnectionManager.getInstance()) {
                    try {
                        if (MuxConnectionManager.getInstance().isConnected())
                            MuxConnectionManager.getInstance().wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }

            if (deflog.isEnabled(5)) {
                deflog.logNotice("[SmsClientImpl] MuxConnectionManager is disconnectted from " + currentSmsStackInstance
                        + " (" + currentStackHost + ":" + currentStackPort + ") .");
            }

            // The current target is cleared before connecting, so a timeout below leaves no stale
            // target recorded.
            currentSmsStackInstance = null;
            currentStackHost = null;
            currentStackPort = -1;
        }
        
        // need to connect new sms stack
        MuxConnectionManager.setProxyAddress(selectedAddress.getHostName(), selectedAddress.getPort());

        // Waits for the new connection for at most 10 rounds of wait(1000), about 10 seconds. Once
        // connected, the remaining rounds do nothing.
        for (int i = 0; i < 10; ++i) {
            if (!MuxConnectionManager.getInstance().isConnected()) {
                synchronized (MuxConnectionManager.getInstance()) {
                    try {
                        if (deflog.isEnabled(5)) {
                            deflog.logNotice("MuxConnectionManager.getInstance().isConnected() = "
                                    + MuxConnectionManager.getInstance().isConnected() //
                                    + ", isStarted()   = " //
                                    + MuxConnectionManager.getInstance().isStarted() //
                                    + ", wait(1000), clientsStarted = " //$NON-NLS-1$
                                    + clientsStarted);
                        }
                        MuxConnectionManager.getInstance().wait(1000L);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }

        if (MuxConnectionManager.getInstance().isConnected()) {
            if (deflog.isEnabled(5)) {
                deflog.logNotice("[SmsClientImpl] MuxConnectionManager is connectted to " + selectedInstance + " ("
                        + selectedAddress + ") .");
            }

            // Clients restart only when the mux connection's proxy host and port still equal the
            // selected address.
            if (MuxConnectionManager.getProxyHost().equals(selectedAddress.getHostName())
                    && (MuxConnectionManager.getProxyPort() == selectedAddress.getPort())) {
                if (deflog.isEnabled(5))
                    deflog.logNotice("[SmsClientImpl] start all clients, clientsStarted = " + clientsStarted);

                // Running clients are stopped first, so that startClients passes its guard and
                // builds fresh connectors.
                if (clientsStarted) {
                    stopClients();
                }

                startClients();
                // The new target is recorded only when startClients succeeded. Otherwise the
                // current fields stay null and the next callback tries again.
                if (clientsStarted) {
                    currentSmsStackInstance = selectedInstance;
                    currentStackHost = selectedAddress.getHostName();
                    currentStackPort = selectedAddress.getPort();
                }
            } else {
                deflog.logWarn("[SmsClientImpl] Failed to apply new sms stack" + " address to MuxConnectionManager.");
            }
        } else {
            deflog.logWarn("Fail to wait MuxConnectionManager" + " connect to  " + selectedInstance + " ("
                    + selectedAddress + "), reason: time out.");
        }
    }

    /**
     * Commands from the Reporter are ignored.
     */
    public void applicationCommandReceived(int id, String instance, final UserMessage user) {
    }

    /**
     * No statistics are reported; null is returned.
     */
    public int[] getStatistics() {
        return null;
    }

    /**
     * this method is called one time by the reporter
     * 
     * @param properties
     *          the properties that this manager must prepare for
     */
    public void propertiesUpdated(Set properties) {
        // reception of default properties
        for (Iterator it = properties.iterator(); it.hasNext();) {
            // Each initial property goes through systemPropertyChanged while propertiesLoaded is
            // still false, so client tables are stored without starting or stopping anything.
            PropValue prop = (PropValue) it.next();
            systemPropertyChanged(prop);
        }

        // Setting the flag releases the constructor's polling loop, which then starts the engine
        // thread and the clients.
        propertiesLoaded = true;

        // I used this method to trigger the initialization of connection with
        // MUX server.
        addressingInformationReceived(null, null, 0, null, null, null, false);
    }

    /**
     * @param prop
     *          the updated property
     */
    public void systemPropertyChanged(PropValue prop) {
        // Routes a property by module: SMS client tables and values on one side, system and
        // proxylet values on the other. Module names are compared ignoring case.
        String module = prop.getModule();
        String key = prop.getName();

        if (module.equalsIgnoreCase(SMS_CLIENTS_MODULE_NAME)) {
            if (Traces.def.isEnabled(7))
                Traces.def.logDebug("received property changed event. key = " + prop.toString() + ", value = " + prop.getValue()); //$NON-NLS-1$
            // update sms client configuration when given key is sms conf
            if (prop.isTable()) {
                // A table value replaces a whole client table such as smsclients.conf.smpp. The
                // property name is the table key.
                Vector newEntries = ((TableValue
                ) prop.getValue()).getTable();

                // An empty table is stored as it is and the method returns early, so clients
                // started from the old rows keep running.
                if (newEntries.size() == 0) {
                    // just a table reset, just empty table
                    clientsConfig.setPublicTable(key, newEntries);
                    return;
                }

                String clientsConf = key;
                // Before propertiesLoaded only the table is stored; startClients reads it later.
                if (propertiesLoaded) {
                    // Only restart a client when <propertiesLoaded> is
                    // <true>
                    if (Traces.def.isEnabled(7))
                        Traces.def.logDebug("Received sms client update order: " + key);

                    // The stored table is read before it is replaced at the end, so old and new
                    // rows can be diffed by client name.
                    Vector oldEntries = null;
                    try {
                        oldEntries = clientsConfig.getTable(clientsConf);
                    } catch (ConfigException cex) {
                        deflog.logErr("Cannot retrieve clients configuration for " + clientsConf + ": " + cex);
                        return;
                    }
                    Vector tableUpdate = newEntries;
                    Vector entry;

                    // First pass: each old client name missing from the new table is stopped.
                    if (oldEntries != null) {
                        for (int i = 0; i < oldEntries.size(); i++) {
                            entry = (Vector) oldEntries.get(i);
                            // Rows with a blank name are skipped on both sides. A null name cell
                            // would throw on trim.
                            String clientId = (String) entry.get(COL_NAME);
                            // skip rows without client id
                            if ("".equals(clientId.trim()))
                                continue;

                            if (Traces.def.isEnabled(7))
                                Traces.def.logDebug("Checking if client: " + clientId + " has been removed");
                            boolean newClient = true;
                            if (tableUpdate != null) {
                                for (int j = 0; j < tableUpdate.size(); j++) {
                                    Vector newEntry = (Vector) tableUpdate.get(j);
                                    if (clientId.equals(newEntry.get(COL_NAME))) {
                                        newClient = false;
                                        break;
                                    }
                                }
                            }
                            if (newClient) {
                                if (Traces.def.isEnabled(7))
                                    Traces.def.logDebug("Client: " + clientId + " has been removed. Stopping client");
                                stopClient(clientsConf, clientId);
                            }
                        } // for
                    }
                    // Second pass: new names are started, and names found in both tables are
                    // restarted when any cell differs.
                    if (tableUpdate != null) {
                        for (int i = 0; i < tableUpdate.size(); i++) {
                            Vector newEntry = (Vector) tableUpdate.get(i);
                            String clientId = (String) newEntry.get(COL_NAME);
                            // skip rows without client id
                            if ("".equals(clientId.trim()))
                                continue;

                            boolean newClient = true;
                            for (int j = 0; j < oldEntries.size(); j++) {
                                Vector oldEntry = (Vector) oldEntries.get(j);
                                String oldEntryClientId = (String) oldEntry.get(COL_NAME);
                                if (clientId.equals(oldEntryClientId)) {
                                    newClient = false;

                                    // Cells are compared one by one with equals. A null cell on
                                    // either side, even on both, counts as a change. Example: old
                                    // row [a, true, ch, host, 2775] and new row [a, true, ch,
                                    // host, 2776] differ at index 4, so client a is restarted.
                                    if (newEntry.size() == oldEntry.size()) {
                                        for (int k = 0; k < newEntry.size(); k++) {
                                            Object newProperty = newEntry.get(k);
                                            Object oldProperty = oldEntry.get(k);

                                            if ((newProperty == null) || (oldProperty == null) || !newProperty.equals(oldProperty)) {
                                                if (Traces.def.isEnabled(7))
                                                    Traces.def.logDebug("Client: " 
                                                            + oldEntryClientId
                                                            + " has been updated. Restarting client");
                                                // A restart stops the client by its old name and
                                                // starts it from the new row. For SMPP this
                                                // registers the channel again with fresh slots.
                                                stopClient(clientsConf, oldEntryClientId);
                                                startClient(clientsConf, newEntry, clientsConfig);
                                                newClient = false;
                                                break;
                                            }
                                        }
                                    } else {
                                        // A changed cell count restarts the client without
                                        // comparing cells.
                                        if (Traces.def.isEnabled(7))
                                            Traces.def.logDebug("Number of properties for client: "
                                                    + oldEntryClientId
                                                    + " has changed. Restarting client");
                                        stopClient(clientsConf, oldEntryClientId);
                                        startClient(clientsConf, newEntry, clientsConfig);
                                        newClient = false;
                                    }
                                    break;
                                }
                            }
                            // A name not found among the old rows is treated as a new client and
                            // started.
                            if (newClient) {
                                if (Traces.def.isEnabled(7))
                                    Traces.def.logDebug("Starting new client: " + clientId);
                                startClient(clientsConf, newEntry, clientsConfig);
                            }
                        }
                    }
                }
                // The new table is stored on every path that reaches here, including when
                // properties were not yet loaded.
                clientsConfig.setTable(clientsConf, newEntries);
            } else {
                // Plain values of the SMS client module are stored even when null or blank, and
                // config listeners are notified.
                String newEntry = (String) prop.getValue();
                    clientsConfig.setPublicProperty(key, newEntry);

                    // tell listeners to update
                    try {
                        clientsConfig.notifyListeners();
                    } catch (ConfigException cex) {
                        if (Traces.def.isEnabled(4))
                            Traces.def.logDebug("Cannot notify sms config listeners: " + cex);
                    }
            }
        } else if (module.equalsIgnoreCase(MOD_SYSCONFIG) || module.equalsIgnoreCase(MOD_PXLETCONFIG)) {
            String newEntry = (String) prop.getValue();

            // System and proxylet values are stored only when non-blank, so a blank update leaves
            // the previous value in place.
            if (newEntry != null && !"".equals(newEntry.trim())) {
                clientsConfig.setPublicProperty(key, newEntry);

                // tell listeners to update
                try {
                    clientsConfig.notifyListeners();
                } catch (ConfigException cex) {
                    if (Traces.def.isEnabled(4))
                        Traces.def.logDebug("Cannot notify sms config listeners: " + cex);
                }
            }
        }
    }

    /**
     * Starts one connector and then registers it in its channel slot. It extends Thread, but the
     * start methods wrap it in a new Thread, so its run method is what executes.
     */
    protected class SmsClientStarter extends Thread {

        private SMSCClient smsClient;

        private String channelName;

        private String clientType;

        private int linkIndex;

        private int flowFactor;

        /**
         * linkIndex picks the connector's slot in ChannelInfo and appears in the log line.
         */
        protected SmsClientStarter(SMSCClient smsClient, String channelName, String clientType, int linkIndex,
                int flowFactor) {

            this.smsClient = smsClient;
            this.channelName = channelName;
            this.clientType = clientType;
            this.linkIndex = linkIndex;
            this.flowFactor = flowFactor;
        }

        protected SmsClientStarter(SMSCClient smsClient, String channelName, String clientType) {

            // Single-link clients use slot 0 and a flow factor of 1.
            this(smsClient, channelName, clientType, 0, 1);
        }

        public void run() {
            try {
                deflog.logWarn("start " + clientType + " client, channelName = " + channelName + ", linkIndex = " + linkIndex);
                // Registration follows a successful start. A connector whose start throws
                // SMSCLinkException never gets a slot and never receives handlers or listeners.
                // Its channel stays unusable unless another link registers.
                smsClient.start();
                clientManager.registerClient(smsClient, channelName, clientType, linkIndex);
            } catch (SMSCLinkException smslex) {
                deflog.logErr("Cannot start " + clientType + " client: " + smslex);
                deflog.logDebug("Cannot start " + clientType + " client: " + smslex, smslex);
            }
        }
    }

    /**
     * Builds the proxylet container away from the constructor's thread and publishes it in
     * pxletEngine when init succeeds.
     */
    private class ProxyletEngineStarter extends Thread {

        private SmsClientImpl client = null;
        
        private ProxyletEngineStarter(SmsClientImpl client){
            this.client = client;
        }

        public void run() {
            SmsProxyletContainer engine = null;

            // init proxylet engine
            Config config = getConfig();

            // An engine is built only when the proxylet config key is present in clientsConfig.
            if (config != null && config.getProperty(SMS_CLIENTS_PROXYLET) != null) {

                // Keys "1" and "2" are set to "true" on the shared clientsConfig before the
                // container is initialised from it.
                config.setProperty(String.valueOf(1), "true"); //$NON-NLS-1$
                config.setProperty(String.valueOf(2), "true"); //$NON-NLS-1$

                engine = new SmsProxyletContainer();

                try {
                    engine.init(config, SMS_CLIENTS_PROXYLET);
                } catch (Exception e) {
                    deflog.logWarn("SMSCClient: Cannot read sms client proxylet config. No proxylet will be applied on sms client for deliver nor deliver report" //$NON-NLS-1$
                                    + e);
                    e.printStackTrace();
                    // On failure the engine is dropped, so pxletEngine stays null and messages are
                    // sent without proxylets.
                    engine = null;
                }
            } else {
                engine = null;
                deflog.logNotice("SMSClient: No sms client proxylet config found. No proxylet will be applied on sms client for deliver nor deliver report"); //$NON-NLS-1$
            }

            if (engine != null) {
                client.setProxyletContainer(engine);
            }
        }
    }

    /**
     * Sends a submit message and returns the SMSC responses.
     * 
     * @param message
     *          the message to send
     */
    public SubmitResp[] sendSubmit(SubmitMessage message) throws SmsException {
        // Same checks as submitMessage, but a failed recipient check or a dropped message returns
        // null instead of responses.
        if (!checkMessage(message)) {
            return null;
        }
        // apply proxylet if exists
        int proxyletResult = -1;
        if (pxletEngine != null) {
            proxyletResult = applyPxlets(pxletEngine, message);
        }

        logMsgInfo(message);

        // A proxylet has dropped or stopped the msg
        if ((proxyletResult != -1)
                && (((proxyletResult & 0x80000000) == 0x80000000)
                        || ((proxyletResult & 0x40000000) == 0x40000000))) {

            if (Traces.def.isEnabled(7))
                Traces.def.logDebug("A proxylet responded. Message: " + message + " will not be sent");
            return null;
        }

        // Choose a client and send message
        SMSCClient client = (SMSCClient) getClient(message);
        // The connector is cast to SMSCClient for sendSubmit. A send failure is logged with its
        // cause and rethrown as a new SmsException that carries only a message.
        if (client != null) {

            SubmitResp[] ret = null;
            try {

                ret = client.sendSubmit(message);
            } catch (SmsException ex) {

                Traces.def.logWarn("An unexpected error occured while trying to send message to: " + message.getDestinationAddress()
                        + " . SMSC connection may be down", ex);
                throw new SmsException("An unexpected error occured while trying to send"
                        + " message to: " + message.getDestinationAddress() + " . SMSC connection may be down");
            }
            // Licence usage is reported only after a send that did not throw, and only when a
            // componantId was given.
            if (componantId != null)
                PxletClientLicenseMgr.sendRequest(componantId);

            return ret;
        } else {
            throw new SmsException("No smpp client available to send message: " + message + ". Message will not be sent");
        }
    }

    /**
     * Sends a submit message through the specified channel.
     */
    public SubmitResp[] sendSubmit(SubmitMessage message, String channel) throws SmsException {
        // Same flow as sendSubmit(SubmitMessage). The channel override is applied after proxylets
        // and before logging and resolution.
        if (!checkMessage(message)) {
            return null;
        }
        int proxyletResult = -1;
        if (pxletEngine != null) {
            proxyletResult = applyPxlets(pxletEngine, message);
        }
        message.setChannel(channel);
        logMsgInfo(message);

        // A proxylet has dropped or stopped the msg
        if ((proxyletResult != -1)
                && (((proxyletResult & 0x80000000) == 0x80000000)
                        || ((proxyletResult & 0x40000000) == 0x40000000))) {

            if (Traces.def.isEnabled(7))
                Traces.def.logDebug("A proxylet responded. Message: " + message + " will not be sent");
            return null;
        }

        // Choose a client and send message
        SMSCClient client = (SMSCClient) getClient(message);
        if (client != null) {

            SubmitResp[] ret = null;
            try {

                ret = client.sendSubmit(message);
            } catch (SmsException ex) {

                Traces.def.logWarn("An unexpected error occured while trying to send message to: " + message.getDestinationAddress()
                        + " . SMSC connection may be down", ex);
                throw new SmsException("An unexpected error occured while trying to send"
                        + " message to: " + message.getDestinationAddress() + " . SMSC connection may be down");
            }
            if (componantId != null)
                PxletClientLicenseMgr.sendRequest(componantId);

            return ret;
        } else {
            throw new SmsException("Smpp client for channel <" + message.getChannel() + "> is not available. Message will not be sent");
        }
    }




    /**
     * send replace command
     * 
     * @param msg
     *          replace message
     * @return ReplaceResp message
     */
    public ReplaceResp replace(ReplaceMessage msg) throws SmsException {
        // Only an SMPPClient handles replace. getClient rewrites the request's channel as it does
        // for submits, and any other connector type raises SmsException.
        SmsConnector client = getClient(msg);
        if (client != null) {

            if (client instanceof SMPPClient) {

                return ((SMPPClient) client).replace(msg);
            } else {
                throw new SmsException("Replace command is available only for SMPP Client. " + "Replace command executed on a non SMPP client for"
                        + " message id: " + msg.getMessageId());
            }
        } else {
            throw new SmsException("No smpp client available to replace message" + " with id: " + msg.getMessageId());
        }
    }

    /**
     * send cancel command
     * 
     * @param msg
     *          cancel message
     * @return CancelResp message
     */
    public CancelResp cancel(CancelMessage msg) throws SmsException {
        // These fields are read before getClient runs and are used only in the error messages.
        final String message_id = msg.getMessageId();
        final String service_type = msg.getServiceType();
        final String source_addr = msg.getSourceAddress();
        final String dest_addr = msg.getDestinationAddress();

        SmsConnector client = getClient(msg);
        if (client != null) {

            if (client instanceof SMPPClient) {

                return ((SMPPClient) client).cancel(msg);
            } else {
                throw new SmsException("Cancel command is available only for SMPP" + " Client. Cancel command executed on a non SMPP client" + " for message id: "
                        + message_id + " service_type: " + service_type);
            }
        } else {
            throw new SmsException("No smpp client available to cancel message with" + " id: " + message_id + " service_type: " + service_type);
        }
    }

    /**
     * query the message state
     * 
     * @param msg
     *          query message
     * @return QueryResp query response
     */
    public QueryResp query(QueryMessage msg) throws SmsException {
        // The id and source address are read up front for the error messages. Only an SMPPClient
        // answers queries.
        final String message_id = msg.getMessageId();
        final String source_addr = msg.getSourceAddress();
        SmsConnector client = getClient(msg);
        if (client != null) {

            if (client instanceof SMPPClient) {

                return ((SMPPClient) client).query(msg);

            } else {
                throw new SmsException("Query command is available only for SMPP Client." + " Query command executed on a non SMPP client for" + " message id: "
                        + message_id + " source address: " + source_addr);
            }
        } else {
            throw new SmsException("No smpp client available to query message with id: " + message_id + " source address: " + source_addr);
        }
    }
    
    /**
     * get all active smpp channels.
     * @return certain smpp channels id array.
     */
    public String[] getActiveSmppChannels(){
        // Lists the channel cell of each configured SMPP row whose start cell is "true", ignoring
        // case, whether or not a connector came up. Rows shorter than 3 cells are skipped, since
        // the channel sits at index 2. A channel shared by several rows appears once per row. A
        // ConfigException returns null, not an empty array.
        Vector channels = new Vector();
        Vector smppClientsConf = null;

        try {
            smppClientsConf = clientsConfig.getTable(SMPP_CLIENTS_CONF);
        } catch ( ConfigException cex ) {
            deflog.logErr("Cannot retrieve smpp clients configuration: ", cex);
            return null;
        }
        
        for ( int i = 0; i < smppClientsConf.size(); i++ ) {
            Vector smppClientConf = (Vector)smppClientsConf.get(i);

            if( smppClientConf.size() < 3 ){
                continue;
            }
            String start = (String) smppClientConf.get(COL_START);
            if( start!=null && start.equalsIgnoreCase("true") ){ //$NON-NLS-1$
                String channel = (String) smppClientConf.get(COL_CHANNEL);
                channels.add( channel );
            }
        }
        return (String[])channels.toArray( new String[0] );
    }

    /**
     * @return Config. used for modem smsc clients.
     */
    public static Config getClientsConfig() {
        return clientsConfig;
    }

    /**
     * @return the default channel.
     */
    public String getDefaultChannel() {
        return DEFAULT_CHANNEL;
    }


    /**
     * @see com.caltarex.proxylet.sms.SmsClient
     */
    public Map selectChannel(String[] availableChannels, int encodedTax, String[] addresses) throws SmsException {
        // Delegates to ClientManager. Keys of the result are channel names with a link suffix such
        // as "Name[0]", the format that selectClient parses.
        return clientManager.selectChannel(availableChannels, encodedTax, addresses);
    }

    /**
     * Keeps per-channel link tables, the primary/backup state of each channel, and a flat list of
     * every registered connector. Channel selection, state changes, registration and
     * getAvailableClients are synchronized on this instance.
     */
    static class ClientManager {

        /**
         * Per-channel state: one slot per link, filled by registerClient; the channel weight; a
         * counter of taxes sent; the address patterns; and a round-robin cursor over the slots.
         */
        static class ChannelInfo {
            private String channelName;
            private ArrayList connectors;
            private int flowFactor;
            private int sentCounter;
            private Pattern[] assignedAddressPatterns;
            private int connectorIndex;

            ChannelInfo(String channelName, int concurrentLinks, int flowFactor, Pattern[] assignedAddressPatterns) {

                this.channelName = channelName;
                // The weight is links times flow factor, so 2 links with a flow factor of 5 give a
                // weight of 10.
                this.flowFactor = concurrentLinks * flowFactor;
                this.assignedAddressPatterns = assignedAddressPatterns;

                connectors = new ArrayList(concurrentLinks);
                for (int i = 0; i < concurrentLinks; ++i) {
                    connectors.add(null);
                }
                // The cursor starts at -1, so the first selectLink pre-increments it to slot 0.
                this.connectorIndex = -1;
            }

            /**
             * True when at least one slot holds a connector. The connector's session state is not
             * looked at.
             */
            public boolean isUsable() {
                SmsConnector subChannelConnector = null;
                for (int i = 0; i < connectors.size(); ++i) {
                    subChannelConnector = (SmsConnector)connectors.get(i); 
                    if (null != subChannelConnector) {
                        return true;
                    }
                }
                return false;
            }

            /**
             * Advances the cursor up to one full turn and returns the first filled slot. With 3
             * slots where slot 1 is empty, successive calls return 0, 2, 0, 2. When every slot is
             * empty it returns -1 after cycling the cursor once around.
             */
            public int selectLink() {
                SmsConnector subChannelConnector = null;
                for (int i = 0; i < connectors.size(); ++i) {
                    this.connectorIndex = (++connectorIndex) % connectors.size();
                    subChannelConnector = (SmsConnector)connectors.get(connectorIndex); 
                    if (null != subChannelConnector) {
                        if (deflog.isEnabled(6)) {
                            deflog.logInfo("Select NO." + connectorIndex + " connector of " + toString());
                        }
                        return connectorIndex;
                    }
                }
                if (deflog.isEnabled(4)) {
                    deflog.logWarn("Cann't find available link in " + this);
                }
                return -1;
            }

            /**
             * With no patterns, every address is accepted. Otherwise lookingAt needs a match
             * starting at the first character but not reaching the end, so pattern 336 accepts
             * 33612345678 and rejects 4433612.
             */
            public boolean acceptAddress(String address) {
                if (null == assignedAddressPatterns || 0 == assignedAddressPatterns.length) {
                    return true;
                }
                
                Pattern pattern = null;
                for (int i = 0; i < assignedAddressPatterns.length; ++i) {
                    pattern = assignedAddressPatterns[i];
                    if (pattern.matcher(address).lookingAt()) {    // Finds a match to this pattern in the beginning
                        return true;
                    }
                }
                return false;
            }

            protected String getChannelName() {
                return this.channelName;
            }

            protected int getFlowFactor() {
                return flowFactor;
            }

            protected int getSentCounter() {
                return sentCounter;
            }

            /**
             * Round-robin position used to compare channels: sentCounter divided by the weight,
             * rounded down. With a weight of 10, counters 0 to 9 give 0 and counters 10 to 19 give
             * 1.
             */
            protected int getSelectIndex() {
                return sentCounter / flowFactor;
            }

            protected Pattern[] getAssignedAddressPatterns() {
                return assignedAddressPatterns;
            }

            protected int getConnectorIndex() {
                return this.connectorIndex;
            }

            public String toString() {
                StringBuffer sb = new StringBuffer();
                sb.append("ChannelInfo { ");
                sb.append(" channelName = ").append(channelName);
                sb.append(", selectIndex = ").append(getSelectIndex());
                sb.append(", flowFactor = ").append(flowFactor);
                sb.append(", sentCounter = ").append(sentCounter);
                sb.append(", assignedAddressPatterns = ").append(Arrays.asList(assignedAddressPatterns));
                sb.append(", connectors = ").append(connectors.size());
                sb.append(", connectorIndex = ").append(this.connectorIndex);
                sb.append(" } ");
                return sb.toString();
            }
        }

        /**
         * Outcome of selectClient: the connector or null, the channel name without link suffix,
         * and the link index. A new result starts with linkIndex 0.
         */
        static class SelectClientResult {
            SmsConnector connector;
            String channelName;
            int linkIndex;
        }


        /**
         * Maps each channel name to its ChannelInfo.
         */
        Hashtable channelIndex = new Hashtable();
        /**
         * Maps a channel name without link suffix to a Boolean, true while the primary should be
         * tried before its backup.
         */
        Hashtable channelState = new Hashtable();//host enable or disable
        /**
         * Every connector registered since start, in registration order, including connectors that
         * were stopped later.
         */
        ArrayList allConnectors = new ArrayList();
        /**
         * The handlers of addSmsHandler and addSmsHandlerByChannel, each {handler, channel or null
         * for all}, and the listeners of addListener: each connector gets them as it registers.
         */
        ArrayList handlers = new ArrayList();
        /**
         * Listeners given to addListener; each connector receives all of them when it registers.
         */
        ArrayList listeners = new ArrayList();
        /**
         * Becomes true the first time a channel registers address patterns and is never reset,
         * which moves selectChannel to pattern mode for all channels.
         */
        boolean isAddressesPatternEnabled = false;

        synchronized void registerChannel(String channelName, 
                                          String protocol, 
                                          int concurrentLinks, 
                                          int flowFactor,
                                          Pattern[] assignedAddressPatterns) {
            deflog.logInfo("SmsClientImpl : register a channel. channel = " + channelName
                           + ", clientType = " + protocol
                           + ", concurrentLinks = " + concurrentLinks
                           + ", flowFactor = " + flowFactor
                           + ", assignedAddressPatterns = " + Arrays.asList(assignedAddressPatterns));
                        
            // Registering an existing name replaces its ChannelInfo, so the slots are empty, the
            // counter is 0, the cursor is reset and the state is active again.
            ChannelInfo channelInfo = new ChannelInfo(channelName, concurrentLinks, flowFactor, assignedAddressPatterns);
            this.channelIndex.put(channelName, channelInfo);
            this.channelState.put(channelName, true);
            if (null != assignedAddressPatterns && 0 != assignedAddressPatterns.length) {
                this.isAddressesPatternEnabled = true;
            }
        }

        /**
         * Only registered channels have a state entry; a channel without one counts as active.
         */
        synchronized boolean getChannelState(String channelName) {

            return !Boolean.FALSE.equals(channelState.get(channelName));
        }

        synchronized void setChannelState(String channelName, boolean state) {

            // Called on failover, from the timer task, and from the retry in
            // chooseHostOrBackupClient.
            this.channelState.put(channelName, state);
        }

        /**
         * linkIndex must be below the channel's link count, otherwise ArrayList.set throws. The
         * connector is also appended to allConnectors, which lifecycle and listener methods walk,
         * and gets the handlers and listeners given so far.
         */
        synchronized void registerClient(SmsConnector connector, String channelName, String clientType, int linkIndex) {
            deflog.logInfo("SmsClientImpl : register a smpp client. channel = " + channelName + ", clientType = " + clientType + ", linkIndex = " + linkIndex);
            ChannelInfo channelInfo = (ChannelInfo)channelIndex.get(channelName);
            if (null == channelInfo) {
                throw new IllegalArgumentException("Failed to find a channelInfo whose name is " + channelName);
            }
            channelInfo.connectors.set(linkIndex, connector);
            this.allConnectors.add(connector);
            // A kept handler applies when it was added for all channels (a null channel) or for
            // this channel's name.
            for (Iterator it = handlers.iterator(); it.hasNext();) {
                Object[] kept = (Object[]) it.next();
                if (kept[1] == null || kept[1].equals(channelName))
                    connector.addSmsHandler((SmsHandler) kept[0]);
            }
            for (Iterator it = listeners.iterator(); it.hasNext();)
                connector.addSmsListener((SmsListener) it.next());
        }

        synchronized Map selectChannel(String[] availableChannels, int tax, String[] addresses) throws SmsException {
            // Pattern mode can split the recipients over several channels. Round-robin mode sends
            // all recipients to a single channel.
            if (this.isAddressesPatternEnabled) {
                return selectChannelByAddressPatterns(availableChannels, tax, addresses);                
            }

            String selectedChannelName = selectChannelByWeightedRoundRobin(availableChannels, tax);
            // Recipients are copied into a new list, and the map has one entry, for example
            // {"A[0]" : [+331, +332]}.
            ArrayList recipients = new ArrayList(Arrays.asList(addresses));
            Map ret = new TreeMap();
            ret.put(selectedChannelName, recipients);
            return ret;
        }

        /**
         * Skips backup channels, channels that are not registered and channels with no registered
         * link. Among the rest, it picks the lowest getSelectIndex. On a tie, the channel listed
         * first in availableChannels wins. It throws SmsException when no channel qualifies.
         */
        private String selectChannelByWeightedRoundRobin(String[] availableChannels, int tax) 
                throws SmsException {
            
            String channelName = null;
            ChannelInfo selectedChannelInfo = null;
            ChannelInfo channelInfo = null;
            for (int i = 0; i < availableChannels.length; ++i) {
                channelName = availableChannels[i];
                if (channelName.endsWith(CHANNEL_BAK_FLAG)) {
                    continue;
                }
                channelInfo = (ChannelInfo)channelIndex.get(channelName);
                if (null == channelInfo) {
                    if (deflog.isEnabled(6)) {
                        deflog.logInfo("The channel(" + channelName + ") isn't available.");
                    }
                    continue;                    
                } else {
                    if (!channelInfo.isUsable()) {
                        if (deflog.isEnabled(6)) {
                            deflog.logInfo("The channel(" + channelName + ") hasn't a working link.");
                        }
                        continue;
                    }

                }
                // The first qualifying channel becomes the candidate. A later one replaces it only
                // with a strictly lower select index.
                if (null == selectedChannelInfo) {
                    selectedChannelInfo = channelInfo;
                    continue;                    
                }
                // Example with A at weight 10 and B at weight 1, both at counter 0, tax 1 and A
                // listed first. A wins the tie. After ten picks A's index is 1 and B's is 0, so B
                // is picked. Then both are at 1 and A wins again, giving about ten sends to A for
                // each one to B.
                if (channelInfo.getSelectIndex() < selectedChannelInfo.getSelectIndex()) {
                    selectedChannelInfo = channelInfo;
                }
            }
            if (null == selectedChannelInfo) {
                if (deflog.isEnabled(4)) {
                    deflog.logWarn("All channle in selectableChannels aren't available. selectableChannels = " + Arrays.asList(availableChannels));
                }
                throw new SmsException("[ClientManager] : no channel of " + Arrays.asList(availableChannels) + " is available");
            } 
            
            // isUsable found a filled slot under the same monitor, so -1 is not expected here;
            // that case becomes an SmsException.
            int linkIndex = selectedChannelInfo.selectLink();
            if (-1 == linkIndex) {
                throw new SmsException("[ClientManager] : Can't select link. but I have check hasAvailableLink. selectedChannelInfo = " + selectedChannelInfo);
            }
            // The name carries the link, for example "A[1]". The channel's counter then grows by
            // tax, not by one, so heavier sends move its select index further.
            String selectChannelName = selectedChannelInfo.channelName + '[' + linkIndex + ']';
            if (deflog.isEnabled(6)) {
                deflog.logInfo("Select " + selectChannelName);
            }
            // update selectedChannelInfo
            selectedChannelInfo.sentCounter += tax;
            return selectChannelName;
        }

        /**
         * Walks the channels in the given order, and each usable channel claims every
         * still-unclaimed address its patterns accept. The first listed channel without patterns
         * therefore takes all addresses left at that point.
         */
        private Map selectChannelByAddressPatterns(String[] availableChannels, int tax, String[] addresses) 
                throws SmsException {
            
            Map ret = new TreeMap();
            String address = null;
            // flags[j] marks address j as claimed, so each address goes only to the first channel
            // that accepts it.
            boolean[] flags = new boolean[addresses.length];
            
            ChannelInfo channelInfo = null;
            String channelName = null;
            String selectedChannelName = null;
            for (int i = 0; i < availableChannels.length; ++i) {
                channelName = availableChannels[i];
                if (channelName.endsWith(CHANNEL_BAK_FLAG)) {
                    continue;
                }
                channelInfo = (ChannelInfo)channelIndex.get(channelName);
                if (null == channelInfo) {
                    if (deflog.isEnabled(6)) {
                        deflog.logInfo("The channel(" + channelName + ") isn't available.");
                    }
                    continue;                    
                }  
                if (!channelInfo.isUsable()) {
                    if (deflog.isEnabled(6)) {
                        deflog.logInfo("The channel(" + channelName + ") hasn't a working link.");
                    }
                    continue;
                }

                ArrayList receipt = new ArrayList();
                
                for (int j = 0; j < addresses.length; ++j) {
                    address = addresses[j];
                    if (flags[j]) {
                        continue;
                    }
                    if (channelInfo.acceptAddress(address)) {
                        receipt.add(address);
                        flags[j] = true;
                    }
                }     
                // A channel that claims nothing is left out of the map, and its counter and cursor
                // stay unchanged.
                if (receipt.isEmpty()) {
                    continue;
                }

                int linkId = channelInfo.selectLink();
                if (-1 == linkId) {
                    throw new SmsException("[ClientManager] : Can't select link. but I have check hasAvailableLink. channelInfo = " + channelInfo);
                }
                selectedChannelName = channelInfo.channelName + '[' + linkId + ']';
                if (deflog.isEnabled(6)) {
                    deflog.logInfo("Select " + selectedChannelName + " for " + receipt);
                }
                // update selectedChannelInfo
                channelInfo.sentCounter += tax;
                // Each claiming channel gets one entry and one tax increment, however many
                // addresses it took. Example: addresses 331 and 441, with channel A holding
                // pattern 33 and channel B having none, give {A[0]: [331], B[0]: [441]}.
                ret.put(selectedChannelName, receipt);
            }

            // Any unclaimed address throws, after the channels above have already advanced their
            // counters and cursors.
            for (int i = 0; i < flags.length; ++i) {
                if (!flags[i]) {
                    throw new SmsException("[ClientManager] : " + addresses[i] + " can't be accepted by " + Arrays.asList(availableChannels));
                }
            }

            return ret;            
        }

        /**
         * Parses "Name[2]" into channel "Name" and link 2. Without brackets, linkIndex keeps its
         * default of 0, so link 0 is used. A link outside the slot range throws
         * IllegalArgumentException. The returned connector is null for an unknown channel name and
         * when that link has not registered yet.
         */
        synchronized SelectClientResult selectClient(String channel) {
            SelectClientResult result = new SelectClientResult();
            int indexBegin = channel.indexOf('[');
            int indexEnd = channel.indexOf(']');
            if (deflog.isEnabled(7)) {
                deflog.logDebug("[ClientManager] : channel = " + channel + " indexBegin = " + indexBegin + ", indexEnd = " + indexEnd);
            }
            if (-1 != indexBegin && -1 != indexEnd) {
                result.channelName = channel.substring(0, indexBegin);
                // A non-numeric link between the brackets throws NumberFormatException.
                result.linkIndex = Integer.parseInt(channel.substring(indexBegin + 1, indexEnd));                
            } else {
                result.channelName = channel;                
            }

            if (deflog.isEnabled(7)) {
                deflog.logDebug("[ClientManager] : channelName = " + result.channelName + ", linkIndex = " + result.linkIndex);
            }

            ChannelInfo channelInfo = (ChannelInfo)this.channelIndex.get(result.channelName);
            if (null == channelInfo) {
                return result; // no such channel: no connector
            }
            // A bracketed -1, as in "Name[-1]", asks for a round-robin link instead of a fixed
            // one. Without brackets the default of 0 stays.
            if (-1 == result.linkIndex) {
                result.linkIndex = this.selectLink(channelInfo);
                if (-1 == result.linkIndex) {
                    return result; // no link registered: no connector
                }
            }
            if (result.linkIndex < 0 || result.linkIndex >= channelInfo.connectors.size()) {
                throw new IllegalArgumentException("Wrong channel format. channel = " + channel);
            }
            result.connector = (SmsConnector)channelInfo.connectors.get(result.linkIndex);
            return result;
        }

        /**
         * Synchronized wrapper, so the cursor update in ChannelInfo.selectLink runs under this
         * monitor.
         */
        synchronized int selectLink(ChannelInfo channelInfo) {
            return channelInfo.selectLink();
        }

        /**
         * Returns a copy, so callers can walk it while starter threads register clients.
         */
        synchronized Collection getAvailableClients() {
            return new ArrayList(this.allConnectors);
        }

        /**
         * Empty for a channel not registered. Slots of links that have not registered are null.
         */
        Collection getAvailableClients(String channel) {
            // Returns the channel's own slot list rather than a copy, unlike
            // getAvailableClients().
            ChannelInfo ci = (ChannelInfo) channelIndex.get(channel);
            return ci == null ? new ArrayList() : ci.connectors;
        }

    }//end of class ClientManager;


    /**
     * Simple test
     */
    public static void main(String[] args) throws Exception {
        // Manual run. The constructor waits for configuration and starts clients, then one message
        // is submitted.
        SmsClient client = new SmsClientImpl();

        if (client == null) {
            System.out.println("Client could not be created");
        } else {
            System.out.println("Client created");

            // sends a submit of one message
            SubmitMessage msg = client.newSubmitMessage();
            try {
                // Only a destination and user data are set; with no channel, getClient uses
                // DEFAULT_CHANNEL.
                msg.setDestinationAddress("+33123456"); //$NON-NLS-1$
                msg.setUserData("first test"); //$NON-NLS-1$
                client.submitMessage(msg);
            } catch (SmsException se) {
                System.out.println("An exception occured when trying to send submit: " + se); //$NON-NLS-1$
            }
        }
    }

}
