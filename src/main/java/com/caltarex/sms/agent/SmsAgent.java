/*
 * Runs an SMS agent process that sits between an SMS stack, reached over one multiplexed
 * connection (pxMux), and a container of SMS proxylets. main starts it in one of two modes, and
 * init must run before run() or stop(), because init creates the thread pool, the proxylet
 * container, the command factory and pxMux. Traffic from the stack arrives through handleProxyData
 * and handleSmsData, which route it by channel id and then session id to Client objects kept in
 * clients; per-channel SMSC settings live in smscConfiguration. Stack address notifications arrive
 * through applUpdated and setSmsStack. setSmsStack coordinates with run() through newSmsStackAddr
 * and wait/notify on this, and with connected()/disconnected() through pxMuxConnected and
 * wait/notifyAll on pxMux.
 */
package com.caltarex.sms.agent;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.concurrent.ThreadPool;
import alcatel.tess.hometop.gateways.mgmt.client.MonitorableServer;
import alcatel.tess.hometop.gateways.mgmt.client.MonitorableServerParams;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.Utils;
import alcatel.tess.hometop.gateways.proxylet.engine.mgmt.ContextMonitor;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletContainer;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletEngine;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClientFacade;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.MuxHeader;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxClientManager;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxDemultiplexer;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxMultiplexer;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxSocket;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.SmsMuxHeader;
import alcatel.tess.hometop.gateways.proxylet.service.dns.DNSManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.ConfigListener;
import alcatel.tess.hometop.gateways.utils.IntHashtable;
import alcatel.tess.hometop.gateways.utils.LongHashtable;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.sms.SmsClient;
import com.caltarex.proxylet.sms.SmsClientFactory;
import com.caltarex.sms.config.SmscConfig;
import com.caltarex.sms.utils.SmsUtils;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Plays three roles. As a monitorable server it handles applUpdated, applCommand and getStatInfo.
 * As a config listener it handles propertyChanged. As the demultiplexer of pxMux it handles
 * handleProxyData, handleProxyError, connected, disconnected and makeSocket.
 */
public class SmsAgent extends MonitorableServer implements ConfigListener, PxDemultiplexer {

  /**
   * Passed to params.setVersion in both start modes of main.
   */
  private static final int VERSION = 131073;

  public static final boolean DEFAULT_USE_NUMERIC_MSG_ID = false;
  public static final String USE_NUMERIC_MSG_ID = "smsagent.msgid.numeric";
  /**
   * Public static, so there is one value per JVM; init overwrites it from smsagent.msgid.numeric,
   * and propertyChanged does not reload it.
   */
  public static boolean useNumericMsgId = DEFAULT_USE_NUMERIC_MSG_ID;
  /**
   * Activating the sort on concatenated sms processes the segments of a
   * concatenated short message sequentially, in ascending order.
   */
  public static final boolean DEFAULT_SORT_CONCATENATED = false;
  public static final String SORT_CONCATENATED = "agent.concatenated.sort";
  /**
   * Set once by init from agent.concatenated.sort, like useNumericMsgId.
   */
  public static boolean sortConcatenated = DEFAULT_SORT_CONCATENATED;
  /**
   * In seconds: init multiplies it by 1000, so the default 30 reaches Client.setCommandTimeout as
   * 30000.
   */
  public static final int DEFAULT_CMD_TIMEOUT = 30;
  /**
   * Read with getBoolean in init; pre sets doPre and post sets doPost. Together they choose
   * Client.commandFactory.
   */
  public static final String PRE_FILTERING = "agent.pre.filtering";
  public static final String POST_FILTERING = "agent.post.filtering";
  public static final String SESSION_TIMEOUT = "agent.session.tmout";
  /**
   * Prefixes of the configuration messages (flags 3) parsed in handleSmsData; the text after the
   * prefix is the value, so "smsc_port:2775" sets port 2775.
   */
  public static final String SMSC_SYSTEM_TYPE = "system_type:";
  public static final String SMSC_SYSTEM_ID = "system_id:";
  public static final String SMSC_PASSWORD = "password:";
  public static final String SMSC_HOST = "smsc_host:";
  public static final String SMSC_PORT = "smsc_port:";
  public static final String SMSC_ADDRESS_RANGE = "address_range:";
  public static final String YES = "yes";
  public static final String NO = "no";
  public static final String AUTO = "auto";
  // commands
  public static final int CLEAR_ESME_MSG_COUNTER = 5;
  public static final int CLEAR_SMSC_MSG_COUNTER = 6;

  /**
   * Keys read from the config file in manual mode; init also copies the resulting monitoring
   * values under "pxlet.0." for the proxylet container.
   */
  public static final String APP_ID = "application.id";
  public static final String APP_NAME = "application.name";
  public static final String APP_PID = "application.pid";
  public static final String APP_HOST = "application.host";
  public static final String APP_INSTANCE = "application.instance";
  public static final String DB_HOST = "db.host";
  public static final String DB_PORT = "db.port";
  public static final String STACK_HOST = "stack.host";
  public static final String STACK_SMS_PORT = "stack.smsPort";
  public static final String STACK_MUX_PORT = "stack.muxPort";
  public static final String STACK_INSTANCE = "stack.instance";
  public static final String HTTP_STACK_INSTANCE = "httpStack.instance";
  /**
   * Means no instance filter; stackInstance and httpStackInstance are compared with it
   * case-insensitively.
   */
  public static final String STACK_ANY = "any";
  public static final String COMMAND_TIMEOUT = "stack.command_timeout";

  /**
   * Prefixes of the two criterion messages that connected() sends to the stack after each
   * (re)connection.
   */
  public static final String pre_filtering = "set_req_filtering:";
  public static final String post_filtering = "set_resp_filtering:";

  /**
   * Last message sent by stop() through pxMux before the JVM exits.
   */
  public static final byte[] soft_kill = "soft_kill".getBytes();

  private static final long STAT_DELAY = 9000; // 9 secs
  /**
   * Created by init and returned by getThreadPool, so it is null until init has run; getStatInfo
   * reads its worker and job counts.
   */
  protected static ThreadPool thPool;
  /**
   * Set by main from args[0]; true only for "-f", compared case-insensitively.
   */
  protected static boolean manualMode = false;
  /**
   * Two-level table: channel id (int) maps to a LongHashtable, which maps session id (long) to a
   * Client. Every access synchronizes on this object.
   */
  protected IntHashtable clients = new IntHashtable();
  /**
   * Channel id maps to the SmscConfig filled by configuration messages. Entries are created lazily
   * by getSmscConfiguration and dropped by the close handlers.
   */
  protected IntHashtable smscConfiguration = new IntHashtable();

  protected PxMultiplexer pxMux;
  protected SmsProxyletContainer proxyletContainer;
  /**
   * -1 until init, then 0 or 1. doPreFiltering and doPostFiltering treat any nonzero value as on,
   * so -1 also reads as on.
   */
  protected int doPre = -1;
  protected int doPost = -1;
  /**
   * Slots: 0 ESME messages, 1 SMSC messages, 2 channel count, 3 total memory in KB, 4 pool
   * workers, 5 pool jobs, 6 pxMux queue size. Only 0 and 1 accumulate; getStatInfo refreshes slots
   * 2 to 6 on each call.
   */
  protected int counters[] = new int[7];
  protected long lastStat;

  // stack address
  protected String stackInstance = STACK_ANY;
  /**
   * Filters used by applUpdated; set by init and updated by propertyChanged when STACK_INSTANCE or
   * HTTP_STACK_INSTANCE changes.
   */
  protected String httpStackInstance = STACK_ANY;
  protected boolean anyStack = true;
  /**
   * Cached result of comparing the instance with STACK_ANY, so applUpdated skips the string check
   * when any stack is accepted.
   */
  protected boolean anyHttpStack = true;
  // sms client
  protected SmsClient smsClient = null;
  // current SmsStack's address info
  protected SmsStackAddressInfo currentSmsStackAddr = null;
  /**
   * Written only by connected() and disconnected() while holding the pxMux lock; volatile because
   * setSmsStack also reads it outside that lock.
   */
  protected volatile boolean pxMuxConnected = false;
  // set by setSmsStack when it gives a new address, cleared by run() before it connects
  protected boolean newSmsStackAddr = false;

  /**
   * Shared sequence handed out by getCounter, starting at 0.
   */
  static protected int counter = 0;

  /**
   * With "-f", args[1] is a config file path and the agent runs in the calling thread. Otherwise
   * seven positional arguments (name, instance, id, host, pid, db host, db port) build the params
   * and start() is called. Any Throwable, including a missing argument or a non-numeric id, prints
   * the stack trace and exits with status 1.
   */
  public static void main(String[] args) {
    try {
      System.setProperty("nx.agent.instance.type", "Sms Agent");
      System.setProperty("run.deliver.pxlet", "true");

      manualMode = args[0].equalsIgnoreCase("-f");
      if (manualMode) {
        Config config = new Config(args[1]);
        // Replaces the property value with the content of the file it names, loaded from the
        // classpath, before init hands pxlet.contexts to the proxylet container.
        config.setProperty("pxlet.contexts", config.getContentFileFromCP("pxlet.contexts"));
        MonitorableServerParams params = new MonitorableServerParams();
        params.setVersion(VERSION);
        params.setApplName(config.getString(APP_NAME, "SmsAgent"));
        params.setApplInstance(config.getString(APP_INSTANCE, "mySmsAgent"));
        params.setApplId(config.getInt(APP_ID, -1));
        params.setApplHost(config.getString(APP_HOST, "localhost"));
        params.setApplPid(config.getInt(APP_PID, -1));
        params.setDbAddr(config.getString(DB_HOST, "unknown"));
        params.setDbPort(config.getInt(DB_PORT, -1));
        SmsAgent smsAgent = new SmsAgent(params);
        smsAgent.init(config);
        // Manual mode supplies the stack address from the config, so the polling loop at the top
        // of run() ends at once and setSmsStack is not needed.
        smsAgent.pxMux.setProxyHost(config.getString(STACK_HOST));
        smsAgent.pxMux.setProxyRegularPort(config.getInt(STACK_SMS_PORT));
        smsAgent.pxMux.setProxyMuxPort(config.getInt(STACK_MUX_PORT));
        smsAgent.run();
      } else {
        MonitorableServerParams params = new MonitorableServerParams();
        params.setVersion(VERSION);
        params.setApplName(args[0]);
        params.setApplInstance(args[1]);
        params.setApplId(Integer.parseInt(args[2]));
        params.setApplHost(args[3]);
        params.setApplPid(Integer.parseInt(args[4]));
        params.setDbAddr(args[5]);
        params.setDbPort(Integer.parseInt(args[6]));
        // In this mode main sets no stack address; it comes later through applUpdated and
        // setSmsStack, and run() polls until it arrives.
        params.setAddressNotifNeeded(true, true);
        SmsAgent server = new SmsAgent(params);
        server.start();
      }
    } catch (Throwable t) {
      t.printStackTrace();
      System.exit(1);
    }
  }

  public SmsAgent(MonitorableServerParams monParams) throws Exception {
    super(monParams);
  }

  /**
   * The order of steps matters. The logger is set up first so later steps can log. The monitoring
   * values are copied into "pxlet.0.*" before proxyletContainer.init. FullCommand.setEngine
   * follows the container init because the engine comes from the container. The command factory is
   * chosen from the two filtering flags. pxMux is created only after that, and smsClient last. If
   * neither filter is on, stop() runs while pxMux is still null: no soft_kill is sent, the
   * container is destroyed and the JVM exits.
   */
  public void init(Config config) throws ConfigException {
    GWUtils.initLogger(config, monParams.getApplInstance());
    // Sets the registered submit stuff
    boolean registeredSubmitEnable = config.getBoolean("registeredSubmit.enable", true);
    FullCommand.setRegisteredSubmitEnable(registeredSubmitEnable);
    if (registeredSubmitEnable == true) {
      Traces.def.logNotice("Submit waiting for deliver report will be cached in the fast cache.");
    } else {
      Traces.def.logNotice("Submit waiting for deliver report will not be cached in the fast cache.");
    }
    // Sets the registered submit timeout
    int registeredSubmitTimeout = config.getInt("registeredSubmit.timeout", -1);
    // Only positive values are applied, so the default -1 or an explicit 0 leaves FullCommand's
    // own timeout in place.
    if (registeredSubmitTimeout > 0) {
      FullCommand.setRegisteredSubmitTimeout(registeredSubmitTimeout);
      Traces.def
          .logDebug("Submit waiting for deliver report will be cached in the fast cache for a maximum of "
              + registeredSubmitTimeout + "s");
    }
    // Sets the command timeout (not reloaded dynamically)
    int cmdTimeout = 1000 * config.getInt(COMMAND_TIMEOUT, DEFAULT_CMD_TIMEOUT);
    Client.setCommandTimeout(cmdTimeout);
    useNumericMsgId = config.getBoolean(USE_NUMERIC_MSG_ID, DEFAULT_USE_NUMERIC_MSG_ID);
    if (useNumericMsgId) {
      Traces.def.logDebug("Sms agent will try to handle message_id has numbers");
    }
    sortConcatenated = config.getBoolean(SORT_CONCATENATED, DEFAULT_SORT_CONCATENATED);
    if (sortConcatenated) {
      Traces.def.logDebug("Sms agent will process the different segments of concatenated sms sequentially in ascending order");
    } else {
      Traces.def.logDebug("The different segments of concatenated sms will not be processed sequentially");
    }
    // Init the HttpClient
    System.setProperty("com.caltarex.proxylet.http.HttpClient.class",
        "alcatel.tess.hometop.gateways.proxylet.http.HttpClientFacade");
    GWUtils.initHttpClient(config);
    PxClientManager.setMuxFiltering(true);

    HttpClientFacade.init();
    System.setProperty("com.caltarex.proxylet.DNSClient.class",
        "alcatel.tess.hometop.gateways.proxylet.service.dns.DNSClient");
    DNSManager.init(config);
    thPool = new ThreadPool(config);
    // Start proxylets deployment
    proxyletContainer = new SmsProxyletContainer();
    config.setProperty("pxlet.0." + APP_NAME, monParams.getApplName());
    config.setProperty("pxlet.0." + APP_ID, String.valueOf(monParams.getApplId()));
    config.setProperty("pxlet.0." + APP_PID, String.valueOf(monParams.getApplPid()));
    config.setProperty("pxlet.0." + APP_HOST, monParams.getApplHost());
    config.setProperty("pxlet.0." + APP_INSTANCE, monParams.getApplInstance());
    config.setProperty("pxlet.0." + DB_HOST, monParams.getDbAddr());
    config.setProperty("pxlet.0." + DB_PORT, String.valueOf(monParams.getDbPort()));
    ContextMonitor.init(monParams.getApplHost(), monParams.getApplInstance(), monParams.getApplPid(),
        monParams.getDbAddr(), monParams.getDbPort());
    proxyletContainer.init(config, "pxlet.contexts");
    // The cast fails with ClassCastException, leaving init, if the container's engine is not an
    // SmsProxyletEngine.
    FullCommand.setEngine((SmsProxyletEngine) proxyletContainer.getProxyletEngine());
    // end of proxylets deployment
    // check if filtering is activated
    if (config.getBoolean(POST_FILTERING)) {
      doPost = 1;
    } else {
      doPost = 0;
    }
    if (config.getBoolean(PRE_FILTERING)) {
      doPre = 1;
    } else {
      doPre = 0;
    }
    // Picks the factory Client uses to build commands: both flags give FullCommand, only pre gives
    // ESMECommand, and only post gives SMSCCommand.
    if (doPre != 0) {
      if (doPost != 0) {
        Traces.pxlet.logNotice("ESME-Filtering and SMSC-Filter activated");
        Client.commandFactory = new FullCommand.Factory();
      } else {
        Traces.pxlet.logNotice("Only ESME-Filtering activated");
        Client.commandFactory = new ESMECommand.Factory();
      }
    } else {
      if (doPost != 0) {
        Traces.pxlet.logNotice("Only SMSC-Filtering activated");
        Client.commandFactory = new SMSCCommand.Factory();
      } else {
        Traces.pxlet.logWarn("No Proxylet deployed - Exiting now...");
        stop();
      }
    }
    // SMS Stack
    stackInstance = config.getString(STACK_INSTANCE, STACK_ANY);
    // Case-insensitive, so "ANY" or "Any" also accepts every stack.
    anyStack = stackInstance.equalsIgnoreCase(STACK_ANY);
    if (anyStack == true) {
      Traces.pxlet.logNotice("Available for any sms stack");
    } else {
      Traces.pxlet.logNotice("Serving sms stack: " + stackInstance);
    }
    // HTTP Stack
    httpStackInstance = config.getString(HTTP_STACK_INSTANCE, STACK_ANY);
    anyHttpStack = httpStackInstance.equalsIgnoreCase(STACK_ANY);
    if (anyHttpStack == true) {
      Traces.pxlet.logNotice("Available for any http stack");
    } else {
      Traces.pxlet.logNotice("Serving http stack: " + httpStackInstance);
    }

    // Registers this agent as the demultiplexer of the connection, and DNSManager is handed the
    // same multiplexer.
    pxMux = new PxMultiplexer(this, 2);
    DNSManager.setPxMultiplexer(pxMux);
    
    // Changes to these keys reach propertyChanged. Names it does not handle, such as the filtering
    // keys, only produce a warning.
    config.registerListener(this, "agent.*");
    config.registerListener(this, "pxlet.container");
    config.registerListener(this, "pxlet.contexts");
    config.registerListener(this, "registeredSubmit.timeout");
    config.registerListener(this, "registeredSubmit.enable");
    config.registerListener(this, STACK_INSTANCE);
    config.registerListener(this, HTTP_STACK_INSTANCE);
    
    // setSmsStack relies on this client to know which sms stack instance is currently selected.
    smsClient = SmsClientFactory.newSmsClient();
  }

  /**
   * Applies the same logic as init to the four reloadable keys and warns for any other name. It is
   * synchronized on this, the same monitor that run() waits on and that setSmsStack notifies.
   */
  public synchronized void propertyChanged(Config config, String[] propertyNames) throws ConfigException {
    int length = propertyNames.length;
    for (int i = 0; i < length; i++) {
      String name = propertyNames[i];
      // Try to change the TIMEOUT value
      if ("registeredSubmit.timeout".equals(name)) {
        int timeoutValue = config.getInt("registeredSubmit.timeout", -1);
        // As in init, a non-positive value is ignored and the previous timeout stays.
        if (timeoutValue > 0) {
          FullCommand.setRegisteredSubmitTimeout(timeoutValue);
          Traces.def.logDebug("Property " + name + " has been reloaded with value: " + timeoutValue);
        }
      } else if ("registeredSubmit.enable".equals(name)) {
        // Try to change the ENABLE value
        boolean enableValue = config.getBoolean("registeredSubmit.enable", true);
        FullCommand.setRegisteredSubmitEnable(enableValue);
        if (enableValue == true) {
          Traces.def.logNotice("Submit waiting for deliver report will be cached in the fast cache.");
        } else {
          Traces.def.logNotice("Submit waiting for deliver report will not be cached in the fast cache.");
        }
      } else if (STACK_INSTANCE.equals(name)) {
        stackInstance = config.getString(STACK_INSTANCE, STACK_ANY);
        anyStack = stackInstance.equalsIgnoreCase(STACK_ANY);
        if (anyStack == true) {
          Traces.pxlet.logNotice("Available for any sms stack");
        } else {
          Traces.pxlet.logNotice("Serving sms stack: " + stackInstance);
        }
      } else if (HTTP_STACK_INSTANCE.equals(name)) {
        httpStackInstance = config.getString(HTTP_STACK_INSTANCE, STACK_ANY);
        anyHttpStack = httpStackInstance.equalsIgnoreCase(STACK_ANY);
        if (anyHttpStack == true) {
          Traces.pxlet.logNotice("Available for any http stack");
        } else {
          Traces.pxlet.logNotice("Serving http stack: " + httpStackInstance);
        }
      } else {
        Traces.def.logWarn("Property " + name + " cannot be reloaded dynamically");
      }
    }
  }

  /**
   * Only two notification types matter. Type 257 (http stack) is handled only when added is true.
   * Type 262 (sms stack) is passed to setSmsStack whether added or removed. Other types are
   * ignored. When a specific instance is configured, the id must match it ignoring case: "Stack1"
   * accepts a notification for "stack1".
   */
  public void applUpdated(String origAddr, String headerField, int type, String id, String address[], int port[],
      boolean added) {
    if (type == 257 && added) {
      // http stack
      if (!anyHttpStack && !httpStackInstance.equalsIgnoreCase(id)) {
        if (Traces.def.isEnabled(7)) {
          Traces.def.logDebug("Ignoring http stack info for: " + id);
        }
        return;
      }

      setHttpStack(origAddr, address, port);
    } else if (type == 262) {
      // sms stack
      if (!anyStack && !stackInstance.equalsIgnoreCase(id)) {
        if (Traces.def.isEnabled(7)) {
          Traces.def.logDebug("Ignoring sms stack info for: " + id);
        }
        return;
      }

      setSmsStack(id, added, origAddr, address, port);
    }
  }

  /**
   * Resets are done while holding the counters array lock; unknown actions are logged and ignored.
   */
  public void applCommand(int action, int[] params, String[] values) {
    switch (action) {
    case 0:
      Traces.def.logNotice("SmsAgent: Clearing logs");
      Traces.clear();
      break;
    case 1:
      Traces.def.logNotice("SmsAgent: Flushing logs to disk");
      Traces.flush();
      break;
    case CLEAR_SMSC_MSG_COUNTER:
      Traces.def.logNotice("SmsAgent: Resetting SMSC messages counter");
      synchronized (counters) {
        counters[1] = 0;
      }
      break;
    case CLEAR_ESME_MSG_COUNTER:
      Traces.def.logNotice("SmsAgent: Resetting ESME messages counter");
      synchronized (counters) {
        counters[0] = 0;
      }
      break;
    default:
      Traces.def.logNotice("SmsAgent received unknown Command (id:" + action + ") - ignored");
    }
  }

  /**
   * The first loop polls once per second until a proxy host is set, by main in manual mode or by
   * setSmsStack; interrupts there are swallowed and polling goes on.
   */
  public void run() {
    // need to wait for relocation done
    Traces.def.logNotice("Waiting for sms stack addressing information");
    while (pxMux.getProxyHost() == null) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }
    }

    try {
      // only wait/reconnect when disconnected
      while (true) {
        // pxMux.run() returns when the proxy connection is lost. The agent then waits on this
        // object until setSmsStack supplies an address and notifies, unless it already did since
        // pxMux.run() began. An interrupt during that wait, or any Throwable, ends in stop(),
        // which exits the JVM.
        synchronized (this) {
          // Cleared before each connection attempt, so only an address delivered by setSmsStack
          // during or after this attempt lets the wait below be skipped.
          newSmsStackAddr = false;
        }
        pxMux.run();
        Traces.def.logNotice("Lost proxy connection waiting for stack info");
        // need to wait for relocation done
        synchronized (this) {
          try {
            // If setSmsStack already delivered an address since the flag was cleared, the loop
            // reconnects at once; otherwise the notify in setSmsStack ends the wait.
            if (!newSmsStackAddr)
              this.wait();
          } catch (InterruptedException e) {
            stop();
          }
        }
      }
    } catch (Throwable e) {
      // Any Throwable from pxMux.run() or stop() ends here, and stop() exits the JVM.
      Traces.def.logErr("Lost proxy connection", e);
      this.stop();
    }
  }

  /**
   * Sends soft_kill if pxMux exists, pauses up to 3 seconds on this monitor so the stack can read
   * it, destroys the proxylet container, flushes traces and exits with status 0. The method never
   * returns normally. A notify on this, as setSmsStack does, can end the pause early.
   */
  public void stop() {
    // Last message to the SMS Stack
    try {
      if (pxMux != null) {
        pxMux.send(soft_kill, 0, soft_kill.length, 0, 0, 3);
      }
    } catch (IOException e) {
      // A send failure is only logged, so shutdown still proceeds.
      Traces.def.logErr("Exception while sending soft_kill", e);
    }
    // Sleep a little bit of time so that the msg can be read before we destroy
    // the agent
    try {
      synchronized (this) {
        this.wait(3000);
      }
    } catch (Exception e) {
    }
    proxyletContainer.destroy(getConfig());
    Traces.def.logNotice("Shutting down ...");
    Traces.flush();
    System.exit(0);
  }

  public int[] getStatInfo() {
    // Slots 2 to 6 are refilled on each call. The returned array is the live counters array, so
    // slots 0 and 1 keep counting after return.
    counters[2] = clients.size();
    // Converted to KB: 268435456 bytes gives 262144.
    counters[3] = (int) (Runtime.getRuntime().totalMemory() / 1024);
    counters[4] = thPool.getCurrentWorkers();
    counters[5] = thPool.getJobsCount();
    counters[6] = pxMux.getQueueSize();
    return counters;
  }

  public synchronized int getCounter() {
    // Post-increment: the first call returns 0, the next 1.
    return counter++;
  }

  public synchronized void incrementESMEMessagesCounter() {
    counters[0]++;
  }

  public synchronized void incrementSMSCMessagesCounter() {
    counters[1]++;
  }

  public boolean doPreFiltering() {
    // Any nonzero value, including the -1 held before init, counts as active.
    return (doPre == 0) ? false : true;
  }

  public boolean doPostFiltering() {
    return (doPost == 0) ? false : true;
  }

  public boolean inManualMode() {
    return manualMode;
  }

  public static ThreadPool getThreadPool() {
    return thPool;
  }

  /**
   * Called by pxMux after a (re)connection. It first sets pxMuxConnected and wakes any thread
   * waiting on pxMux, then sends the request and response filtering criteria. Each is the prefix
   * plus Utils.getHttpStackCriterion applied to "[true]" or "[false]", with spaces removed. An
   * IOException is only logged and leaves pxMuxConnected true.
   */
  public void connected() {
    Traces.def.logNotice("Connection to the proxy re-initialized - Reseting Callout server");
    
    synchronized (pxMux) {
      pxMuxConnected = true;
      pxMux.notifyAll();
    }
    try {
      String crit = "[false]";
      // With doPre at 1 (or the pre-init -1) the request criterion is built from "[true]"; only 0
      // keeps "[false]".
      if (doPre != 0) {
        crit = "[true]";
      }
      crit = alcatel.tess.hometop.gateways.utils.Utils.removeSpaces(pre_filtering
          + Utils.getHttpStackCriterion(crit));
      byte[] req_crit = crit.getBytes();
      Traces.pxlet.logNotice("Criterion for sending requests: " + crit);
      pxMux.send(req_crit, 0, req_crit.length, 0, 0, 3);
      crit = null;
      switch (doPost) {
      case 1:
        crit = "[true]";
        break;
      case 0:
        crit = "[false]";
        break;
      }
      crit = alcatel.tess.hometop.gateways.utils.Utils.removeSpaces(post_filtering
          + Utils.getHttpStackCriterion(crit));
      byte[] resp_crit = crit.getBytes();
      Traces.pxlet.logNotice("Criterion for sending responses: " + crit);
      pxMux.send(resp_crit, 0, resp_crit.length, 0, 0, 3);
    } catch (IOException e) {
      Traces.def.logErr("Exception while initializing the callout server", e);
    }
  }

  /**
   * Wakes setSmsStack, which may be blocked waiting for the old connection to drop while switching
   * to a new stack.
   */
  public void disconnected() {
    synchronized (pxMux) {
      pxMuxConnected = false;
      pxMux.notifyAll();
    }
  }

  /**
   * PxDemultiplexer implementation
   */
  public void handleProxyData(byte[] data, int offset, int length, MuxHeader h) {
    if (h.getType() == 1) {
      SmsMuxHeader smsH = (SmsMuxHeader) h;
      SmsMuxHeader smsMuxHeader = new SmsMuxHeader();
      smsMuxHeader.set(smsH.getSessionId(), smsH.getChannelId(), smsH.getFlags(), smsH.getSequenceNo(), smsH
          .getCommandNo());
      handleSmsData(data, offset, length, smsMuxHeader);
    } else {
      // non sms data: only close notifications are handled
      int cliSockId = h.getChannelId();
      int flags = h.getFlags();

      String traceCtx = null;
      // The description is built only when access tracing at level 7 is on; otherwise traceCtx
      // stays null.
      if (Traces.access.isEnabled(7)) {
        traceCtx = getMuxDataDescription(length, h.getSessionId(), cliSockId, flags);
      }
      switch (flags) {
      case 34:
        if (Traces.connect.isEnabled(7)) {
          String msg = traceCtx + " : CLOSE";
          Traces.access.logDebug(msg);
        }
        this.handleClientClose(cliSockId);
        break;
      case 66:
        if (Traces.connect.isEnabled(7)) {
          String msg = traceCtx + " : CLOSE";
          Traces.access.logDebug(msg);
        }
        this.handleServerClose(cliSockId);
        break;
      }
    }
  }

  /**
   * Handles the configuration, data and close messages received from the sms stack.
   */
  public void handleSmsData(byte[] data, int offset, int length, SmsMuxHeader h) {
    long esmeSockId = h.getSessionId();
    int cliSockId = h.getChannelId();
    int flags = h.getFlags();
    int seqNo = h.getSequenceNo();
    int cmdNo = h.getCommandNo();

    String traceCtx = null;
    boolean trace = Traces.def.isEnabled(7);
    if (trace) {
      traceCtx = getDataDescription(length, h, flags, offset, data);
    }

    switch (flags) {
    case 3:
      // smsc configuration
      if (Traces.connect.isEnabled(7)) {
        String msg = traceCtx + " : CONFIGURE";
        Traces.def.logDebug(msg);
      }
      // Decoded with the platform default charset.
      String str = new String(data, offset, length);
      SmscConfig smsc = getSmscConfiguration(cliSockId);
      if (str.startsWith(SMSC_SYSTEM_TYPE)) {
        smsc.setSystemType(str.substring(SMSC_SYSTEM_TYPE.length()));
      } else if (str.startsWith(SMSC_SYSTEM_ID)) {
        smsc.setSystemId(str.substring(SMSC_SYSTEM_ID.length()));
      } else if (str.startsWith(SMSC_PASSWORD)) {
        smsc.setPassword(str.substring(SMSC_PASSWORD.length()));
      } else if (str.startsWith(SMSC_HOST)) {
        smsc.setHost(str.substring(SMSC_HOST.length()));
      } else if (str.startsWith(SMSC_PORT)) {
        try {
          // A value such as "smsc_port:abc" throws NumberFormatException, which is logged as a
          // warning; the stored port is left unchanged.
          smsc.setPort(Integer.parseInt(str.substring(SMSC_PORT.length())));
        } catch (NumberFormatException e) {
          Traces.def.logWarn("Found invalid smsc port: " + str.substring(SMSC_PORT.length()));
        }
      } else if (str.startsWith(SMSC_ADDRESS_RANGE)) {
        smsc.setAddressRange(str.substring(SMSC_ADDRESS_RANGE.length()));
      }
      break;
    case 66:
      // server close
      if (Traces.connect.isEnabled(7)) {
        String msg = traceCtx + " : CLOSE";
        Traces.def.logDebug(msg);
      }
      this.handleServerClose(cliSockId);
      break;
    case 33:
      // ESME data
      if (trace) {
        Traces.def.logDebug(traceCtx);
      }
      // isNew is true, so the first data message for a channel/session pair creates both the
      // channel table and the Client.
      Client client = getClient(esmeSockId, cliSockId, true);
      client.handleESMEData(data, offset, length, h);
      break;
    case 34:
      // client close
      if (Traces.connect.isEnabled(7)) {
        String msg = traceCtx + " : CLOSE";
        Traces.def.logDebug(msg);
      }
      this.handleClientClose(cliSockId);
      break;
    case 65:
      // SMSC data
      if (trace) {
        Traces.def.logDebug(traceCtx);
      }
      client = getClient(esmeSockId, cliSockId, true);
      client.handleSMSCData(data, offset, length, h);
      break;
    }
  }

  /**
   * Every Client of the channel gets handleClientClose while the clients lock is held. Java
   * monitors are reentrant, so a Client calling closeClient from inside that callback does not
   * deadlock, but other threads calling getClient wait. If the channel has no table, the method
   * returns before touching smscConfiguration. The channel's table itself stays in clients.
   */
  private void handleClientClose(int cliSockId) {
    synchronized (clients) {
      LongHashtable htable = (LongHashtable) clients.get(cliSockId);
      if (htable == null)
        return;
      // We send close to all esme/smsc clients handled by this channelId
      for (Enumeration iclients = htable.elements(); iclients.hasMoreElements();) {
        Client client = (Client) iclients.nextElement();
        client.handleClientClose();
      }
    }
    // Reset the smsc configuration associated with this server socket
    synchronized (smscConfiguration) {
      // Dropping the SmscConfig means the next configuration message on this channel id starts
      // from a new, empty SmscConfig.
      smscConfiguration.remove(cliSockId);
    }
    // So we can reuse this cliSockId
    synchronized (smscConfiguration) {
      smscConfiguration.remove(cliSockId);
    }
  }

  /**
   * Same pattern as handleClientClose, but each Client gets handleServerClose.
   */
  private void handleServerClose(int cliSockId) {
    synchronized (clients) {
      LongHashtable htable = (LongHashtable) clients.get(cliSockId);
      if (htable == null)
        return;
      // We send close to all esme/smsc clients handled by this channelId
      for (Enumeration iclients = htable.elements(); iclients.hasMoreElements();) {
        Client client = (Client) iclients.nextElement();
        client.handleServerClose();
      }
    }
    // Reset the smsc configuration associated with this client socket
    synchronized (smscConfiguration) {
      smscConfiguration.remove(cliSockId);
    }
  }

  /**
   * Reached from handleProxyError when no Client matches the header; each Client of the channel
   * gets handleCloseError.
   */
  private void handleClosedError(int cliSockId) {
    synchronized (clients) {
      LongHashtable htable = (LongHashtable) clients.get(cliSockId);
      if (htable == null)
        return;
      // We send close to all esme/smsc clients handled by this channelId
      for (Enumeration iclients = htable.elements(); iclients.hasMoreElements();) {
        Client client = (Client) iclients.nextElement();
        client.handleCloseError();
      }
    }
    // Reset the smsc configuration associated with this client socket
    synchronized (smscConfiguration) {
      smscConfiguration.remove(cliSockId);
    }
  }

  /**
   * For SMS headers the Client is looked up without being created. If one exists it gets the error
   * together with the test of flag bit 0x20: flags 33 give 33 & 0x20 = 0x20, so true, and flags 65
   * give 0, so false. Otherwise every Client on the channel is told through handleClosedError.
   */
  public void handleProxyError(Throwable e, MuxHeader h) {
    Traces.def.logErr("sms stack error (clid/cliSockId/flags " + h.getSessionId() + "/" + h.getChannelId() + "/"
        + h.getFlags() + ")", e);
    Client client = (h.getType() == 1) ? getClient(h.getSessionId(), h.getChannelId(), false) : null;
    if (client != null) {
      client.handleProxyError((SmsMuxHeader) h, (h.getFlags() & 0x20) == 0x20);
    } else {
      this.handleClosedError(h.getChannelId());
    }
  }

  /**
   * Length 12, client 7, socket 3 and flags 34 give "received proxy data (len/clid/cliSockId/flags
   * 12/7/3/34)".
   */
  private String getMuxDataDescription(int length, long clientId, int clientSockId, int flags) {
    StringBuffer buf = new StringBuffer();
    buf.append("received proxy data (len/clid/cliSockId/flags ");
    buf.append(String.valueOf(length));
    buf.append('/');
    buf.append(String.valueOf(clientId));
    buf.append('/');
    buf.append(String.valueOf(clientSockId));
    buf.append('/');
    buf.append(String.valueOf(flags));
    buf.append(')');
    return buf.toString();
  }

  /**
   * Builds one trace line: socket id, a direction marker chosen by flag bit 0x20 (flags 33 give "
   * 1-> ", 65 give " <-3 "), length, command name, sequence number and session id, with the fields
   * separated by SmsUtils.appendSpaces. The payload follows twice, first as text and then as hex.
   */
  private String getDataDescription(int length, SmsMuxHeader h, int flags, int offset, byte[] data) {
    long esmeSockId = h.getSessionId();
    int cliSockId = h.getChannelId();
    int seqNo = h.getSequenceNo();
    int cmdNo = h.getCommandNo();
    StringBuffer buf = new StringBuffer();
    buf.append("sockid ").append(cliSockId);
    SmsUtils.appendSpaces(buf, 10);
    if ((flags & 0x20) == 0x20) {
      buf.append(" 1-> ");
    } else {
      buf.append(" <-3 ");
    }
    SmsUtils.appendSpaces(buf, 15);
    buf.append(String.valueOf(length));
    SmsUtils.appendSpaces(buf, 20);
    buf.append(SmsUtils.getCommandName(cmdNo));
    SmsUtils.appendSpaces(buf, 40);
    buf.append(String.valueOf(seqNo));
    SmsUtils.appendSpaces(buf, 50);
    // The session id is shown as its high 32 bits and its low 16 bits: 0x0000000500000102 prints
    // "5/258".
    buf.append(String.valueOf(esmeSockId >> 32));
    buf.append('/');
    buf.append(String.valueOf(esmeSockId & 0xFFFFL));
    buf.append(" ");
    // we display the printable ASCII chars among the payload.
    for (int i = offset; i < offset + length; i++) {
      // A negative byte widens to a char of at least 0xFF80, so it fails the c < 127 test and
      // prints as '.', like control bytes below space.
      char c = (char) data[i];
      if ((' ' <= c) && (c < 127)) {
        buf.append((char) data[i]);
      } else {
        buf.append('.');
      }
    }
    buf.append("  ||  ");
    // we display BYTES HEXA among the payload
    for (int i = offset; i < offset + length; i++) {
      // The hex digits are not zero-padded: byte 0x0A prints "a" and 0xFF prints "ff".
      buf.append(Integer.toHexString(data[i] & 0xff)).append(' ');
    }
    return buf.toString();
  }

  public SmsProxyletContainer getProxyletContainer() {
    return proxyletContainer;
  }

  // nothing to do
  public void sendServerClose(long gatewId, int cliSockId) {
  }

  // nothing to do
  public void sendCloseError(long gatewid, int clisockid, boolean physical_layer) {
  }

  /**
   * Builds a PxSocket that sends through this agent's pxMux with the given client id, socket id
   * and flags.
   */
  public PxSocket makeSocket(long gatewId, int cliSockId, int flags) {
    PxSocket px = new PxSocket();
    px.setMux(pxMux);
    px.setClientId(gatewId);
    px.setClientSockId(cliSockId);
    px.setFlags(flags);
    return px;
  }

  /** Clients methods */
  private Client getClient(long esmeSockId, int clientSockId, boolean isNew) {
    synchronized (clients) {
      Client client;
      LongHashtable htable = (LongHashtable) clients.get(clientSockId);
      if ((htable == null) && isNew) {
        htable = new LongHashtable();
        clients.put(clientSockId, htable);
      }
      if (htable == null)
        return null;
      client = (Client) htable.get(esmeSockId);
      if ((client == null) && isNew) {
        client = new Client(esmeSockId, this, clientSockId);
        htable.put(esmeSockId, client);
      }
      return client;
    }
  }

  /**
   * Get-or-create under the table lock, so the result is never null and concurrent callers for one
   * channel share one SmscConfig.
   */
  public SmscConfig getSmscConfiguration(int clientSockId) {
    synchronized (smscConfiguration) {
      SmscConfig smsc = (SmscConfig) smscConfiguration.get(clientSockId);
      if (smsc == null) {
        smsc = new SmscConfig();
        smscConfiguration.put(clientSockId, smsc);
      }
      return smsc;
    }
  }

  /**
   * Removes the entry keyed by client.getId() from every channel's table, not only from the
   * client's own channel. Channel tables left empty stay in clients.
   */
  public void closeClient(Client client) {
    synchronized (clients) {
      Enumeration enu = clients.elements();
      while (enu.hasMoreElements()) {
        LongHashtable h = (LongHashtable) enu.nextElement();
        h.remove(client.getId());
      }
    }
  }

  /**
   * A holder to keep enough information to maintain connection to the SMS Stack.
   */
  private static class SmsStackAddressInfo {
    String instance;
    // where to connect
    String agentHost = null;
    int agentRegularPort = -1;
    int agentMuxPort = -1;
    // mapping (origClient, clientHost, clientPort) to an instance
    String clientHost = null;
    int clientPort = -1;

    SmsStackAddressInfo(String instance, String origClient, String[] address, int[] port) {
      this.instance = instance;
      if (!address[1].equals("0.0.0.0")) {
        clientHost = address[1];
      } else {
        clientHost = origClient;
      }

      if (!address[2].equals("0.0.0.0")) {
        agentHost = address[2];
      } else {
        agentHost = origClient;
      }

      agentRegularPort = port[0];
      agentMuxPort = port[2];
      clientPort = port[1];
    }

    @Override
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("SmsStackAddressInfo {");
      sb.append(" instance = ").append(instance);
      sb.append(", agentHost = ").append(agentHost);
      sb.append(", agentRegularPort = ").append(agentRegularPort);
      sb.append(", agentMuxPort = ").append(agentMuxPort);
      sb.append(", clientHost = ").append(clientHost);
      sb.append(", clientPort = ").append(clientPort);
      sb.append(" } ");
      return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
      if (null == o) {
        return false;
      }
      SmsStackAddressInfo obj = (SmsStackAddressInfo) o;
      return this.agentRegularPort == obj.agentRegularPort && this.agentMuxPort == obj.agentMuxPort
          && this.clientPort == obj.clientPort && this.agentHost.equals(obj.agentHost)
          && this.clientHost.equals(obj.clientHost);
    }
  }

  protected void sendAlarm(String text) {
    // Fixed arguments 50 and 2 are passed unchanged to MonitorableServer.sendAlarm.
    sendAlarm(50, 2, text);
  }

  /**
   * Acts only when the notified id equals, case-sensitively, the instance smsClient reports as
   * current; added is not consulted. When connected to a different address with a previous one
   * recorded, it stops the proxy reader and blocks the calling thread until disconnected() runs.
   * When not connected, it stores the new host and ports, flags and wakes run(), and records the
   * address. When connected to an equal address, nothing changes.
   */
  private void setSmsStack(String id, boolean added, String origAddr, String[] address, int[] port) {
    String current = smsClient.getCurrentSmsStackInstance();
    SmsStackAddressInfo infoInSmsStack = new SmsStackAddressInfo(id, origAddr, address, port);

    if (!id.equals(current)) {
      return;
    }

    if (pxMuxConnected && !infoInSmsStack.equals(currentSmsStackAddr)) {
      if (Traces.def.isEnabled(5)) {
        Traces.def.logNotice("[SmsAgent] current address don't equal selected address. addrInfo = " + infoInSmsStack
            + ", currentSmsStackAddr = " + currentSmsStackAddr);
      }
      // If the current sms stack don't equal selected address, disconnect old
      // and connect to the new.
      if (null != currentSmsStackAddr) {
        if (Traces.def.isEnabled(5)) {
          Traces.def.logNotice("[SmsAgent] Switch SmsStack, disconnect old sms stack. " + currentSmsStackAddr);
        }
        // stop proxy reader, force to reconnect
        pxMux.stopProxyReader();

        // wait pxMux disconnecting
        while (pxMuxConnected) {
          // This blocks the calling thread until disconnected() clears pxMuxConnected and calls
          // notifyAll on pxMux. The flag is re-checked under the lock before waiting, so a
          // disconnect that comes first is not missed, and after every wake-up, so spurious or
          // interrupted wake-ups go back to waiting.
          synchronized (pxMux) {
            try {
              if (pxMuxConnected)
                pxMux.wait();
            } catch (InterruptedException e) {
            }
          }
        }
        // set to null;
        currentSmsStackAddr = null;
      }
      // we have checked "id" before, so the "id" is the selected instance
    }
    // Storing the host and ports also ends the polling loop at the top of run(). The notify wakes
    // run() if it is waiting after a lost connection, and newSmsStackAddr keeps it from waiting if
    // it is not there yet, so pxMux.run() is entered again with the new address.
    if (!pxMuxConnected) {
      // connect to the new sms stack
      if (Traces.def.isEnabled(5)) {
        Traces.def.logNotice("[SmsAgent] Connect to the new sms stack. " + infoInSmsStack);
      }
      pxMux.setProxyHost(infoInSmsStack.agentHost);
      pxMux.setProxyRegularPort(infoInSmsStack.agentRegularPort);
      pxMux.setProxyMuxPort(infoInSmsStack.agentMuxPort);
      synchronized (this) {
        newSmsStackAddr = true;
        this.notify();
      }
      currentSmsStackAddr = infoInSmsStack;
    }
  }

  private void setHttpStack(String origAddr, String[] address, int[] port) {
    // The notification arrays are passed unchanged to PxClientManager, which holds the http stack
    // address.
    PxClientManager.setProxyAddress(origAddr, address, port);
  }

  /**
   * Always returns null, for any ids and layer.
   */
  public String getTracerContext(long gatewayId, int clientSockId, int terminatingLayer) {
    return null;
  }
}
