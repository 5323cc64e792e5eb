/*
 * Proxies one SMPP exchange between an ESME and an SMSC. Bytes from either side are parsed into
 * short messages. Submits, delivers and reports go through the proxylet engine, and other
 * requests, responses and unparseable data are forwarded to the opposite socket. The engine's
 * integer result decides whether a message is forwarded, answered locally, or handed to a pool
 * thread that reruns the engine in background mode through run. The close callbacks, run and the
 * timer task coordinate under the command's lock through threadAlive, so a close that arrives
 * while the pool thread works is deferred to the end of run. Submits that ask for a status report
 * are stored in a shared cache keyed by SMSC message id and system id, and are matched to later
 * deliver reports.
 */
package com.caltarex.sms.agent;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletEngineException;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.DeliverMessageForEngine;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.DeliverReportForEngine;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletContainer;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletEngine;
import alcatel.tess.hometop.gateways.proxylet.engine.sms.SubmitMessageForEngine;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxSocket;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.SmsMuxHeader;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.dbase.api.DbaseException;
import com.caltarex.proxylet.sms.DeliverMessage;
import com.caltarex.proxylet.sms.DeliverReport;
import com.caltarex.proxylet.sms.DeliverResp;
import com.caltarex.proxylet.sms.ResponseMessageException;
import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.ShortMessageResp;
import com.caltarex.proxylet.sms.SmsException;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.SubmitMessageResp;
import com.caltarex.proxylet.sms.UnsupportedMessageException;
import com.caltarex.proxylet.sms.event.DeliverRespEvent;
import com.caltarex.proxylet.sms.event.SubmitMessageRespEvent;
import com.caltarex.proxylet.sms.smpp.SMPPShortMessage;
import com.caltarex.sms.config.SmscConfig;
import com.caltarex.sms.toolkit.ConcatenationHelper;
import com.caltarex.sms.toolkit.DBRegisteredSubmit;
import com.caltarex.sms.toolkit.SMPPShortMessageManager;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Runnable so the same instance can be started on the agent's thread pool; state, set
 * before the thread starts, selects which background handler run calls.
 */
public class FullCommand extends Command implements Runnable {

  /**
   * One Timer, and so one background thread, runs the timeout tasks of every command, so each task
   * run has to stay short.
   */
  private static Timer timer = new Timer();

  private static final long refreshFrequency = 5 * 60 * 1000;

  private PxSocket smscSocket, esmeSocket;
  /**
   * Recorded by handleProxyError so that an error arriving while the pool thread runs can be
   * replayed by run through pxError with the same source.
   */
  private boolean pxError, pxErrorSource;
  private boolean shutdown;
  private boolean clientClosed;
  private boolean serverClosed;
  private ShortMessage esmeMessage;
  private ShortMessage smscMessage;
  /**
   * Set true just before the command goes to the thread pool and cleared at the end of run under
   * the lock; while it is true, the close callbacks only record flags and run acts on them.
   */
  private boolean threadAlive = false;
  /**
   * Marks that a response has passed through or been generated; the timeout task uses it to choose
   * between firing a timeout event and only logging.
   */
  private boolean receivedResp = false;
  /**
   * Refreshed on every chunk of data from either side; both the timeout check and the rescheduling
   * delay are measured from it.
   */
  private long lastAccessedTime;
  /**
   * Set by close under the lock; the timeout task checks it so that a command closed in the
   * meantime is not timed out.
   */
  private boolean closed = false;
  private CommandTimeoutTask timeoutTask;
  /**
   * Set before a concatenated message is diverted, so this command diverts at most once; it stays
   * set even when the message turns out to have no concatenation parameters.
   */
  private boolean isProcessingPart = false;
  private SmsPartCommand smsPart = null;
  /**
   * Ensures smsPart is handed back to the client only once, whichever of close or a send method
   * runs first.
   */
  private boolean smsPartProcessingCompleted = false;
  private static boolean isEnableRegisteredSubmit = true;
  /**
   * Shared by all commands. It maps an SMSC message id, suffixed with '/' and the system id when
   * one is known, to the submit that asked for a status report, so a later deliver report on any
   * command can find it. It is built with the engine value current at class load; setEngine
   * updates it.
   */
  private static DBRegisteredSubmit submitsWaitingForReport = new DBRegisteredSubmit(
    GWUtils.getDbasePort(), GWUtils.getDbaseAddress(), 32, 24 * 3600, engine);

  /**
   * Both sockets use the same socket id, one with client flags and one with server flags.
   * lastAccessedTime must be set before launchTimeoutTask, since the first delay is computed from
   * it.
   */
  private FullCommand(int sockId, int commandId, Client client) {
    super(sockId, commandId, client);
    smscSocket = client.makeSocket(sockId, CLIENT_SOCKET_FLAGS);
    esmeSocket = client.makeSocket(sockId, SERVER_SOCKET_FLAGS);
    lastAccessedTime = System.currentTimeMillis();
    launchTimeoutTask();
  }

  public static void setRegisteredSubmitEnable(boolean enabled) {
    isEnableRegisteredSubmit = enabled;
  }

  /**
   * The value is passed on unchanged as the cache's expiration delay.
   */
  public static void setRegisteredSubmitTimeout(int timeout) {
    if (submitsWaitingForReport != null) {
      submitsWaitingForReport.setExpirationDelay(timeout);
    }
  }

  public static void setEngine(SmsProxyletEngine engine) {
    FullCommand.engine = engine;
    if (submitsWaitingForReport != null) {
      submitsWaitingForReport.setEngine(FullCommand.engine);
    }
  }

  /**
   * Unlike handleClientClose, this does not call client.closeCommand first; closing is left to
   * close, which defers removal while the pool thread is alive.
   */
  public synchronized void clientClosed() {
    clientClosed = true;
    if (threadAlive)
      return;
    close();
  }

  public void handleAck(int channelId) {
    /* nothing to do */
  }

  /**
   * The command is removed from the client at once, but the error reply and the close wait for the
   * end of run when a pool thread is active.
   */
  public synchronized void handleProxyError(boolean source) {
    client.closeCommand(this);
    pxError = true;
    pxErrorSource = source;
    if (threadAlive)
      return;
    pxError();
  }

  public synchronized void handleClientClose() {
    client.closeCommand(this);
    clientClosed = true;
    if (threadAlive)
      return;
    close();
  }

  /**
   * Only flags the close while the pool thread runs; run then calls close after its handler
   * returns.
   */
  public synchronized void handleServerClose() {
    serverClosed = true;
    if (threadAlive)
      return;
    close();
  }

  private void pxError() {
    client.sendCloseError(clientSockId, pxErrorSource);
    close();
  }

  protected void close() {
    close(false);
  }

  /**
   * Runs under the command lock, which the timeout task also takes. client.closeCommand is skipped
   * while a pool thread runs unless forced, because run calls close again at its end. The response
   * senders and forwarding paths force it, since they run on that thread too.
   */
  protected void close(boolean forceCloseCommand) {
    synchronized (this) {
      closed = true;
      if (timeoutTask != null) {
        timeoutTask.cancel();
        timeoutTask = null;
      }
      if (smsPart != null && !smsPartProcessingCompleted) {
        // in order to make sure all the parts of a concatenated sms are returned to the engine
        smsPartProcessingCompleted = true;
        smsPart.setIsCompleted(true);
        client.handleConcatenatedPart(smsPart);
      }
      if (forceCloseCommand || !threadAlive)
        client.closeCommand(this);
    }
  }

  /**
   * Returns false when the helper finds no concatenation parameters, and the caller then processes
   * the message as a whole. Otherwise the part wrapper, which holds a reference to this command,
   * is handed to the client and normal processing stops here.
   */
  private boolean handleConcatenatedPart(SMPPShortMessage message) {
    int[] concatenationParameters = ConcatenationHelper.getConcatenationParameters(message);
    if (concatenationParameters == null) {
      return false;
    }
    smsPart = new SmsPartCommand(this, message, concatenationParameters);
    client.handleConcatenatedPart(smsPart);
    return true;
  }

  /**
   * Decodes the engine result. -2 hands the submit to the pool thread and -1 forwards it to the
   * SMSC. A value with bit 31 set sends a local response with the low 31 bits as status and fires
   * the response event. A value with bit 30 set sends a response with that bit cleared, without an
   * event. -2 and -1 also have bit 31 set, so they are tested first. For example, 0x80000008 gives
   * status 8 and 0x40000003 gives status 3. Any other result takes none of these actions.
   */
  private void handleSubmitMessage(SubmitMessageForEngine submit) {
    if (SmsAgent.sortConcatenated && !isProcessingPart
        && ConcatenationHelper.isConcatenated((SMPPShortMessage) submit)) {
      isProcessingPart = true;
      if (handleConcatenatedPart((SMPPShortMessage) submit)) {
        return;
      }
    }
    try {
      // The container, when present, is initialised with the message before the engine runs its
      // proxylets on it.
      SmsProxyletContainer container = (SmsProxyletContainer) engine.getProxyletContainer();
      if (null != container) {
        container.init(submit);
      }
      int result = engine.handleSubmitMessage(submit, false);
      if (-2 == result) {
        state = HANDLE_SUBMIT_MSG;
        try {
          // threadAlive is set before start, so a close callback arriving while the thread starts
          // is deferred instead of closing the command under it.
          threadAlive = true;
          SmsAgent.getThreadPool().start(this);
        } catch (java.lang.Exception e) {
          handleException(e, true);
        }
      } else if (-1 == result) {
        try {
          sendSubmitMessage(submit);
        } catch (IOException e) {
          handleException(e, true);
          return;
        }
        return;
      } else if ((result & 0x80000000) == Integer.MIN_VALUE) {
        // response sent back and event fired
        int status = result & 0x7fffffff;
        try {
          SubmitMessageResp response = sendSubmitMessageResp(status, submit);
          SubmitMessageRespEvent event = new SubmitMessageRespEvent(this, response);
          submit.fireSubmitMessageRespEvent(event);
        } catch (IOException e) {
          handleException(e, false);
          return;
        }
        return;
      } else if ((result & 0x40000000) == 0x40000000) {
        // response sent back without event
        int status = result & 0xbfffffff;
        try {
          sendSubmitMessageResp(status, submit);
        } catch (IOException e) {
          handleException(e, false);
          return;
        }
        return;
      }
    } catch (ProxyletEngineException e) {
      handleException(e, true);
      return;
    }
  }

  /**
   * Runs on the pool thread from run and calls the engine with true as the background flag. There
   * is no -2 branch here, so only -1 forwards, and any other negative result is answered with its
   * low 31 bits as status.
   */
  private void handleBgSubmitMessage(SubmitMessageForEngine submit) {
    int result;
    try {
      result = engine.handleSubmitMessage(submit, true);
    } catch (ProxyletEngineException e) {
      handleException(e, true);
      return;
    }
    try {
      if (-1 == result) {
        sendSubmitMessage(submit);
      } else if ((result & 0x80000000) == Integer.MIN_VALUE) {
        int status = result & 0x7fffffff;
        SubmitMessageResp response = sendSubmitMessageResp(status, submit);
        SubmitMessageRespEvent event = new SubmitMessageRespEvent(this, response);
        submit.fireSubmitMessageRespEvent(event);
      } else if ((result & 0x40000000) == 0x40000000) {
        int status = result & 0xbfffffff;
        sendSubmitMessageResp(status, submit);
      }
    } catch (IOException e) {
      handleException(e, true);
      return;
    }
  }

  /**
   * Serialises the submit onto the SMSC socket after handing back any pending part; no flush is
   * called here, unlike the raw-byte senders.
   */
  private void sendSubmitMessage(SubmitMessage sm) throws IOException {
    if (smsPart != null && !smsPartProcessingCompleted) {
      // in order to make sure all the parts of a concatenated sms are returned to the engine
      smsPartProcessingCompleted = true;
      smsPart.setIsCompleted(true);
      client.handleConcatenatedPart(smsPart);
    }
    sm.writeTo(smscSocket.getOutputStream());
  }

  /**
   * Raw-byte senders are used when a message is forwarded unparsed; a null array is ignored and
   * each write is flushed at once.
   */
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

  private void sendMessageToSMSC(ShortMessage message) throws IOException {
    if (message == null)
      return;
    message.writeTo(smscSocket.getOutputStream());
  }

  private void sendMessageToESME(ShortMessage message) throws IOException {
    if (message == null)
      return;
    message.writeTo(esmeSocket.getOutputStream());
  }

  private void sendDataToESME(byte[] data) throws IOException {
    if (data == null)
      return;
    esmeSocket.getOutputStream().write(data);
    esmeSocket.getOutputStream().flush();
  }

  private void sendDataToESME(byte[] data, int offset, int length) throws IOException {
    if (data == null)
      return;
    esmeSocket.getOutputStream().write(data, offset, length);
    esmeSocket.getOutputStream().flush();
  }

  /**
   * Same flow as handleSubmitMessage, applied to reports from the SMSC with the same result
   * decoding. Forwarding goes to the ESME, local responses go back to the SMSC, and every error
   * here passes false to handleException.
   */
  private void handleDeliverReport(DeliverReportForEngine deliverReport) {
    if (SmsAgent.sortConcatenated && !isProcessingPart
        && ConcatenationHelper.isConcatenated((SMPPShortMessage) deliverReport)) {
      isProcessingPart = true;
      if (handleConcatenatedPart((SMPPShortMessage) deliverReport)) {
        return;
      }
    }
    try {
      SmsProxyletContainer container = (SmsProxyletContainer) engine.getProxyletContainer();
      if (null != container) {
        container.init(deliverReport);
      }
      int result = engine.handleDeliverReport(deliverReport, false);
      if (-2 == result) {
        state = HANDLE_DELIVER_REPORT;
        try {
          threadAlive = true;
          SmsAgent.getThreadPool().start(this);
        } catch (java.lang.Exception e) {
          handleException(e, false);
          return;
        }
      } else if (-1 == result) {
        try {
          sendDeliverReport(deliverReport);
        } catch (IOException e) {
          handleException(e, false);
        }
      } else if ((result & 0x80000000) == Integer.MIN_VALUE) {
        int status = result & 0x7fffffff;
        try {
          DeliverResp response = sendDeliverResp(status, deliverReport);
          DeliverRespEvent evt = new DeliverRespEvent(this, response);
          deliverReport.fireDeliverRespEvent(evt);
        } catch (IOException e) {
          handleException(e, false);
        }
      } else if ((result & 0x40000000) == 0x40000000) {
        int status = result & 0xbfffffff;
        try {
          sendDeliverResp(status, deliverReport);
        } catch (IOException e) {
          handleException(e, false);
        }
      }
    } catch (ProxyletEngineException e) {
      handleException(e, false);
      return;
    }
  }

  /**
   * Background counterpart called from run; as with submits, only -1 forwards, and any other
   * negative value is answered with its low 31 bits as status.
   */
  private void handleBgDeliverReport(DeliverReportForEngine deliverReport) {
    int result;
    try {
      result = engine.handleDeliverReport(deliverReport, true);
    } catch (ProxyletEngineException e) {
      handleException(e, false);
      return;
    }
    try {
      if (-1 == result) {
        sendDeliverReport(deliverReport);
      } else if ((result & 0x80000000) == Integer.MIN_VALUE) {
        int status = result & 0x7fffffff;
        DeliverResp response = sendDeliverResp(status, deliverReport);
        DeliverRespEvent evt = new DeliverRespEvent(this, response);
        deliverReport.fireDeliverRespEvent(evt);
      } else if ((result & 0x40000000) == 0x40000000) {
        int status = result & 0xbfffffff;
        sendDeliverResp(status, deliverReport);
      }
    } catch (IOException e) {
      handleException(e, false);
      return;
    }
  }

  /**
   * Deliver messages from the SMSC follow the same path as reports. With result -1 the deliver is
   * written to the ESME; a local response goes to the SMSC through sendDeliverResp.
   */
  private void handleDeliverMessage(DeliverMessageForEngine deliver) {
    if (SmsAgent.sortConcatenated && !isProcessingPart
        && ConcatenationHelper.isConcatenated((SMPPShortMessage) deliver)) {
      isProcessingPart = true;
      if (handleConcatenatedPart((SMPPShortMessage) deliver)) {
        return;
      }
    }
    try {
      SmsProxyletContainer container = (SmsProxyletContainer) engine.getProxyletContainer();
      if (null != container) {
        container.init(deliver);
      }
      int result = engine.handleDeliverMessage(deliver, false);
      if (-2 == result) {
        state = HANDLE_DELIVER_MSG;
        try {
          threadAlive = true;
          SmsAgent.getThreadPool().start(this);
        } catch (java.lang.Exception e) {
          handleException(e, false);
          return;
        }
      } else if (-1 == result) {
        try {
          sendDeliverMessage(deliver);
        } catch (IOException e) {
          handleException(e, false);
        }
      } else if ((result & 0x80000000) == Integer.MIN_VALUE) {
        int status = result & 0x7fffffff;
        try {
          DeliverResp response = sendDeliverResp(status, deliver);
          DeliverRespEvent event = new DeliverRespEvent(this, response);
          deliver.fireDeliverRespEvent(event);
        } catch (IOException e) {
          handleException(e, false);
        }
      } else if ((result & 0x40000000) == 0x40000000) {
        int status = result & 0xbfffffff;
        try {
          sendDeliverResp(status, deliver);
        } catch (IOException e) {
          handleException(e, false);
        }
      }
    } catch (ProxyletEngineException e) {
      handleException(e, false);
      return;
    }
  }

  private void handleBgDeliverMessage(DeliverMessageForEngine deliver) {
    int result;
    try {
      result = engine.handleDeliverMessage(deliver, true);
    } catch (ProxyletEngineException e) {
      handleException(e, false);
      return;
    }
    try {
      if (-1 == result) {
        sendDeliverMessage(deliver);
      } else if ((result & 0x80000000) == Integer.MIN_VALUE) {
        int status = result & 0x7fffffff;
        DeliverResp response = sendDeliverResp(status, deliver);
        DeliverRespEvent evt = new DeliverRespEvent(this, response);
        deliver.fireDeliverRespEvent(evt);
      } else if ((result & 0x40000000) == 0x40000000) {
        int status = result & 0xbfffffff;
        sendDeliverResp(status, deliver);
      }
    } catch (IOException e) {
      handleException(e, false);
      return;
    }
  }

  /**
   * Writes the report toward the ESME after any pending concatenated part has been returned to the
   * client.
   */
  private void sendDeliverReport(DeliverReport dr) throws IOException {
    if (smsPart != null && !smsPartProcessingCompleted) {
      // in order to make sure all the parts of a concatenated sms are returned to the engine
      smsPartProcessingCompleted = true;
      smsPart.setIsCompleted(true);
      client.handleConcatenatedPart(smsPart);
    }
    dr.writeTo(esmeSocket.getOutputStream());
  }

  private void sendDeliverMessage(DeliverMessage dm) throws IOException {
    if (smsPart != null && !smsPartProcessingCompleted) {
      // in order to make sure all the parts of a concatenated sms are returned to the engine
      smsPartProcessingCompleted = true;
      smsPart.setIsCompleted(true);
      client.handleConcatenatedPart(smsPart);
    }
    dm.writeTo(esmeSocket.getOutputStream());
  }

  /**
   * Builds the response from the manager and sets a locally generated id, then writes the response
   * to the ESME. The id concatenates the literal nx, the agent's hash code, the client counter and
   * the current time in milliseconds as decimal text; for example, hash 17, counter 4 and time
   * 1000 give nx1741000.
   */
  private SubmitMessageResp sendSubmitMessageResp(int status, SubmitMessage sm) throws IOException {
    // a submit response is ALWAYS sent back to ESME
    SubmitMessageResp mess = client.getShortMessageManager().newSubmitMessageResp(status, sm);
    mess.setMessageId("nx" + client.getAgent().hashCode() + client.getCounter() + System.currentTimeMillis());
    mess.writeTo(esmeSocket.getOutputStream());
    // the command is done once the response is sent
    receivedResp = true;
    // Forced because this can run on the pool thread while threadAlive is true, and the command
    // must still be removed from the client.
    close(true);
    return mess;
  }

  /**
   * Takes any short message as the request, so both delivers and reports can be answered with the
   * engine's status.
   */
  private DeliverResp sendDeliverResp(int status, ShortMessage request)
      throws IOException {
    // a deliver response is ALWAYS sent back to SMSC
    DeliverResp mess = client.getShortMessageManager().newDeliverResp(status, request);
    mess.writeTo(smscSocket.getOutputStream());

    // the command is done once the response is sent
    receivedResp = true;
    close(true);
    return mess;
  }

  /**
   * Entry point for bytes from the ESME. The slice is copied into its own array because the
   * manager parses a whole array and the raw bytes may be forwarded later. A parsed request leaves
   * the command open to wait for the SMSC reply. Unsupported or unparseable data is forwarded raw
   * and the command force-closed; a failed write returns before that close.
   */
  public void handleESMEData(byte[] data, int offset, int length, SmsMuxHeader header) {
    header.getSequenceNo();

    int commandNumber = header.getCommandNo();
    byte[] payload = new byte[length];

    System.arraycopy(data, offset, payload, 0, length);

    boolean processed = false;
    // Refreshing here postpones the timeout: the pending timer task sees the newer time and
    // schedules a fresh task instead of timing out.
    lastAccessedTime = System.currentTimeMillis();
    try {
      ShortMessage sm = client.getShortMessageManager().makeShortMessage(payload, commandNumber);
      // The SMSC config attached here is what getSystemId later reads to build the
      // registered-submit key.
      sm.setSmscConfig(client.getSmscConfig(clientSockId));
      handleESMEMessage(sm, payload);
      processed = true;
    } catch (ResponseMessageException e) {
      ShortMessageResp smResp = e.getResponse();
      if (Traces.def.isEnabled(7))
        debug("ESME data is a message response:\n" + smResp);
      // this is an ESME response
      handleESMEResponse(smResp, payload);
      receivedResp = true;
      processed = true;
    } catch (UnsupportedMessageException e) {
      if (Traces.def.isEnabled(7))
        debug("ESME data type not supported. Just forwarding");
      // just scan datas and forward
      try {
        sendDataToSMSC(payload);
      } catch (IOException ee) {
        handleException(ee, true);
        return;
      }
    } catch (SmsException e) {
      if (Traces.def.isEnabled(7))
        debug("1-> An exception occured when trying to construct shortMessage. Just forwarding: " + e);
      // forward anyway
      try {
        sendDataToSMSC(payload);
      } catch (IOException ee) {
        handleException(ee, true);
        return;
      }
    }
    if (!processed) {
      close(true);
    }
  }

  /**
   * Only submits go through the engine; any other message is forwarded raw, and the command is
   * closed in finally whether or not the write succeeded.
   */
  public void handleESMEMessage(ShortMessage sm, byte[] payload) {
    // increment counter
    client.getAgent().incrementESMEMessagesCounter();

    if (!(sm instanceof SubmitMessageForEngine)) {
      if (Traces.def.isEnabled(7)) {
        debug("ESME data not supported. Just forwarding.");
      }
      try {
        sendDataToSMSC(payload);
      } catch (IOException e) {
        handleException(e, false);
      } finally {
        close(true);
      }
      return;
    }
    // Kept for the SMSC reply, the background path and the timeout task, which all read
    // esmeMessage.
    esmeMessage = sm;
    if (Traces.def.isEnabled(7))
      debug("ESME data is a submit message:\n" + sm);
    handleSubmitMessage((SubmitMessageForEngine) sm);
  }

  /**
   * Requests from the SMSC: when registered submit is on, a report is first matched to its stored
   * submit; then both reports and delivers go through the engine. Other requests are forwarded raw
   * to the ESME and the command is closed.
   */
  private void handleSMSCMessage(final ShortMessage sm, byte[] payload) {
    // increment counter
    client.getAgent().incrementSMSCMessagesCounter();

    if (sm instanceof DeliverReportForEngine) {
      smscMessage = sm;
      if (Traces.def.isEnabled(7))
        debug("SMSC data is a deliver report:\n" + sm);
      if (isEnableRegisteredSubmit) {
        SubmitMessageForEngine registeredSubmitMessage = null;
        // The key is built as in handleSMSCResponse: an optional numeric conversion, then '/' and
        // the system id. With conversion off, report id 12345 and system id gwA look up 12345/gwA.
        // If the conversion yields null, no lookup or removal takes place.
        String deliverReportId = ((DeliverReportForEngine) smscMessage).getSubmitMessageId();
        try {
          // retrieve submitMessage associated with this messageId
          if (deliverReportId != null) {
            // submit msgid is returned in numeric value in ascii form.
            if (SmsAgent.useNumericMsgId) {
              deliverReportId = SMPPShortMessageManager.convertNumericDeliverReportMsgId(deliverReportId);
            }
            if (deliverReportId != null) {
              String systemId = getSystemId(sm);
              if (systemId != null) {
                deliverReportId += "/" + systemId;
              }
              registeredSubmitMessage = (SubmitMessageForEngine) (submitsWaitingForReport
                  .getObject(deliverReportId));
            }
          }
        } catch (IOException e) {
          if (Traces.def.isEnabled(4)) {
            Traces.def.logWarn("Cannot get submit with id: "
                + ((DeliverReportForEngine) smscMessage).getSubmitMessageId()
                + " (associated with deliverReport with transactionId: "
                + ((DeliverReportForEngine) smscMessage).getTransactionId() + ") from DBCache: " + e);
          }
        }
        try {
          if (deliverReportId != null) {
            // if submit was found or not, remove entry from the cache.
            submitsWaitingForReport.remove(deliverReportId);
          }
        } catch (DbaseException e) {
          if (Traces.def.isEnabled(4)) {
            Traces.def.logWarn("Cannot remove submit with id: " + deliverReportId + " from DBCache: " + e);
          }
        }
        // A missing submit is only logged; the report still goes through the engine, just without
        // a submit attached.
        if (registeredSubmitMessage == null) {
          if (Traces.def.isEnabled(7)) {
            debug("Cannot retrieve submit associated with deliver report: " + smscMessage);
          }
        } else {
          if (Traces.def.isEnabled(7)) {
            debug("Associating submit with id: " + registeredSubmitMessage.getTransactionId()
                + " to deliver report with id: "
                + ((DeliverReportForEngine) smscMessage).getTransactionId());
          }
          ((DeliverReportForEngine) smscMessage).setSubmitMessage(registeredSubmitMessage);
        }
      }
      handleDeliverReport((DeliverReportForEngine) smscMessage);
      return;
    } else if (sm instanceof DeliverMessageForEngine) {
      smscMessage = sm;
      if (Traces.def.isEnabled(7))
        debug("SMSC data is a deliver:\n" + sm);
      handleDeliverMessage((DeliverMessageForEngine) sm);
    } else {
      if (Traces.def.isEnabled(7)) {
        debug("SMSCData data not supported. Just forwarding.");
      }
      try {
        sendDataToESME(payload);
      } catch (IOException e) {
        handleException(e, false);
      } finally {
        close(true);
      }
      return;
    }
  }

  /**
   * Handles the SMSC's reply to the ESME request. For a submit response, status 0 or -1 counts as
   * success. Only then, with registered submit on and a status report requested by the stored
   * submit, is the submit cached. The response event fires for any status once a submit is known.
   * The raw reply is always forwarded to the ESME, and the command is force-closed.
   */
  private void handleSMSCResponse(ShortMessageResp smscResponse, byte[] smscPayload) {
    if (smscResponse instanceof SubmitMessageResp) {
      boolean retriveSubmit = false;
      if (smscResponse.getStatus() == 0
          || smscResponse.getStatus() == -1) {
        if (isEnableRegisteredSubmit && esmeMessage != null && esmeMessage instanceof SubmitMessageForEngine) {
          retriveSubmit = ((SubmitMessageForEngine) esmeMessage).getStatusReportRequest();
        }
      } else {
        if (Traces.def.isEnabled(7)) {
          debug("Received a submit response with bad status: " + smscResponse.getStatus() + " -> " + smscResponse);
        }
      }
      if (esmeMessage != null) {
        smscResponse.setOriginalMessage(esmeMessage);
        SubmitMessageRespEvent event = new SubmitMessageRespEvent(this, (SubmitMessageResp) smscResponse);
        esmeMessage.fireSubmitMessageRespEvent(event);
      }
      if (retriveSubmit) {
        String submitMessageId = smscResponse.getMessageId();
        if (submitMessageId != null) {
          if (SmsAgent.useNumericMsgId) {
            // submit msgid should be returned in numeric value in ascii form.
            submitMessageId = SMPPShortMessageManager.convertNumericSubmitMsgId(submitMessageId);
          }
          if (submitMessageId != null) {
            // The attribute is set before the system id suffix is added. With conversion off, id
            // 777 and system id gwA give attribute 777 and cache key 777/gwA.
            esmeMessage.setAttribute("smpp.msgid", submitMessageId);
            String systemId = getSystemId(esmeMessage);
            if (systemId != null) {
              submitMessageId += "/" + systemId;
            }
            try {
              submitsWaitingForReport.putObject(submitMessageId, (SubmitMessageForEngine) esmeMessage);
            } catch (IOException e) {
              if (Traces.def.isEnabled(4)) {
                Traces.def.logWarn("Cannot store submit with id: " + smscResponse.getMessageId()
                    + ", waiting for deliver report in the DBCache: " + e);
              }
            }
          } else {
            if (Traces.def.isEnabled(4)) {
              Traces.def.logWarn("Message id is not a valid numeric value: " + smscResponse.getMessageId()
                  + ". Cannot store submit waiting for deliver report in the DBCache: " + esmeMessage);
            }
          }
        } else {
          if (Traces.def.isEnabled(4)) {
            Traces.def
                .logWarn("Message id is null. Cannot store submit waiting for deliver report in the DBCache: "
                    + esmeMessage);
          }
        }
      }
    }
    try {
      sendDataToESME(smscPayload);
    } catch (IOException e) {
      handleException(e, false);
    }
    close(true);
  }

  /**
   * Handles the ESME's reply to an SMSC deliver or report. The response is linked to the stored
   * request and its event fires even for a bad status, which is only logged. The raw bytes then go
   * to the SMSC, and the command is force-closed.
   */
  private void handleESMEResponse(ShortMessageResp esmeResponse, byte[] esmePayload) {
    if (esmeResponse instanceof DeliverResp) {
      if (esmeResponse.getStatus() != 0
          && esmeResponse.getStatus() != -1) {
        if (Traces.def.isEnabled(7)) {
          debug("Received a deliver response with bad status: " + esmeResponse.getStatus() + " -> " + esmeResponse);
        }
      }
      if (smscMessage != null) {
        esmeResponse.setOriginalMessage(smscMessage);
      }

      if (smscMessage != null && smscMessage instanceof ShortMessage) {
        DeliverRespEvent event = new DeliverRespEvent(this, (DeliverResp) esmeResponse);
        smscMessage.fireDeliverRespEvent(event);
      }
    }
    try {
      sendDataToSMSC(esmePayload);
    } catch (IOException e) {
      handleException(e, true);
    }
    close(true);
  }

  /**
   * Mirror of handleESMEData for bytes from the SMSC; here a failed forward does not return early,
   * so the command is force-closed even after a write error.
   */
  public void handleSMSCData(byte[] data, int offset, int length, SmsMuxHeader header) {
    header.getSequenceNo();

    int commandNumber = header.getCommandNo();
    byte[] payload = new byte[length];

    System.arraycopy(data, offset, payload, 0, length);

    boolean processed = false;
    lastAccessedTime = System.currentTimeMillis();
    try {
      ShortMessage sm = client.getShortMessageManager().makeShortMessage(payload, commandNumber);
      sm.setSmscConfig(client.getSmscConfig(clientSockId));
      handleSMSCMessage(sm, payload);
      processed = true;
    } catch (ResponseMessageException e) {
      ShortMessageResp smResp = e.getResponse();
      if (Traces.def.isEnabled(7))
        debug("SMSC data is a message response:\n" + smResp);
      // this is an SMSC response
      handleSMSCResponse(smResp, payload);
      receivedResp = true;
      processed = true;
    } catch (UnsupportedMessageException e) {
      if (Traces.def.isEnabled(7))
        debug("SMSC data type not supported. Just forwarding");
      // just scan datas and forward
      try {
        sendDataToESME(payload);
      } catch (IOException ee) {
        handleException(ee, false);
      }
    } catch (SmsException e) {
      if (Traces.def.isEnabled(7))
        debug("<-3 An exception occured when trying to construct shortMessage. Just forwarding: " + e);
      // forward anyway
      try {
        sendDataToESME(payload);
      } catch (IOException ee) {
        handleException(ee, false);
      }
    }
    if (!processed) {
      close(true);
    }
  }

  /**
   * Pool-thread dispatch for a submit. A non-submit esmeMessage, including null, goes to
   * sendMessageToSMSC, which ignores null.
   */
  private void handleESMEMessage() {
    if (esmeMessage instanceof SubmitMessageForEngine) {
      handleBgSubmitMessage((SubmitMessageForEngine) esmeMessage);
    } else {
      try {
        sendMessageToSMSC(esmeMessage);
      } catch (IOException e) {
        handleException(e, true);
        return;
      }
    }
  }

  /**
   * Pool-thread dispatch for delivers and reports, chosen by the runtime type of smscMessage
   * rather than by state.
   */
  private void handleSMSCMessage() {
    if (smscMessage instanceof DeliverMessageForEngine) {
      handleBgDeliverMessage((DeliverMessageForEngine) smscMessage);
    } else if (smscMessage instanceof DeliverReportForEngine) {
      handleBgDeliverReport((DeliverReportForEngine) smscMessage);
    } else {

      try {
        sendMessageToESME(smscMessage);
      } catch (IOException e) {
        handleException(e, false);
        return;
      }
    }

  }

  private void debug(String s) {
    Traces.def.logDebug(s);
  }

  /**
   * Runs on the pool thread after an engine result of -2; state was set by the foreground handler
   * just before the thread started.
   */
  public void run() {
    switch (state) {
      case HANDLE_SUBMIT_MSG:
        handleESMEMessage();
        break;
      case HANDLE_DELIVER_MSG:
      case HANDLE_DELIVER_REPORT:
        handleSMSCMessage();
        break;
    }
    // threadAlive is cleared under the lock, so later close callbacks close the command directly;
    // a proxy error or close that came while the thread ran is acted on here.
    synchronized (this) {
      threadAlive = false;
      if (pxError)
        pxError();
      else if (clientClosed || serverClosed)
        close();
    }
    // After a response has gone out, close runs once more outside the lock; threadAlive is now
    // false, so close removes the command from the client.
    if (hasReceivedResp()) {
      close();
    }
  }

  private boolean hasReceivedResp() {
    return receivedResp;
  }

  /**
   * True only once strictly more than the client's command timeout has passed since the last data.
   */
  private boolean hasTimedOut() {
    return (System.currentTimeMillis() - lastAccessedTime) > client.getCommandTimeout();
  }

  /**
   * One-shot timer task: each run either times the command out or schedules a new task, because a
   * java.util.TimerTask cannot be scheduled twice.
   */
  private static class CommandTimeoutTask extends TimerTask {

    FullCommand command;

    CommandTimeoutTask(final FullCommand command) {
      this.command = command;
    }

    @Override
    public boolean cancel() {
      boolean retVal = super.cancel();
      this.command = null;
      return retVal;
    }

    @Override
    public void run() {
      try {
        if (command == null)
          return;
        // The command lock serialises this check with close and the close callbacks, so closed and
        // the timestamp are read consistently.
        synchronized (command) {
          if (command.isClosed())
            return;
          // Without a response, timedOut fires a timeout event before the close; if a response was
          // already seen, only a warning is logged. If data arrived recently, a new task is
          // scheduled from the refreshed time.
          if (command.hasTimedOut()) {
            if (!command.hasReceivedResp()) {
              if (command.getSmscMessage() != null)
                Traces.def.logWarn("Timeout occured while waiting for ESME response for message: "
                    + command.getSmscMessage());
              else
                Traces.def.logWarn("Timeout occured while waiting for SMSC response for message: "
                    + command.getEsmeMessage());
              command.timedOut();
            } else {
              Traces.def.logWarn("Timeout occured while processing message: "
                  + ((command.getSmscMessage() != null) ? command.getSmscMessage() : command.getEsmeMessage()));
            }
            command.close();
          } else
            command.launchTimeoutTask();
        }
      } catch (Throwable t) {
        if (command != null)
          Traces.def.logErr("Exception while executing Command Timeout Task", t);
      }
    }
  }

  /**
   * The delay is the client timeout plus 100 ms, minus the time spent since the last data; a 30000
   * ms timeout with data 12000 ms ago gives 30100 - 12000 = 18100 ms. Rescheduling happens only
   * when the timeout has not been exceeded, so the delay stays at least 100 ms.
   */
  private void launchTimeoutTask() {
    long timeout = (client.getCommandTimeout() + 100); // 0.1 sec tolerance
    timeout = timeout - (System.currentTimeMillis() - lastAccessedTime);
    timeoutTask = new CommandTimeoutTask(this);
    timer.schedule(timeoutTask, timeout);
  }

  /**
   * Builds a response with the manager's timeout status, marks the request with the timeout
   * attribute and fires the matching event; nothing is written to either socket. An ESME submit
   * takes precedence when both messages are set.
   */
  private void timedOut() {

    SMPPShortMessageManager shortMessageManager = (SMPPShortMessageManager) client
        .getShortMessageManager();
    if (esmeMessage != null) {
      SubmitMessageResp smr;
      smr = shortMessageManager.newSubmitMessageResp(SMPPShortMessageManager
          .getSubmitRespTimeoutStatus(), (SubmitMessage) esmeMessage);
      esmeMessage.setAttribute(SMPPShortMessageManager.getRespTimeoutAttributeName(), Boolean.TRUE);
      SubmitMessageRespEvent evt = new SubmitMessageRespEvent(this, smr);
      esmeMessage.fireSubmitMessageRespEvent(evt);
    } else if (smscMessage != null) {
      DeliverResp dr;
      dr = shortMessageManager.newDeliverResp(SMPPShortMessageManager
          .getDeliverRespTimeoutStatus(), smscMessage);
      smscMessage.setAttribute(SMPPShortMessageManager.getRespTimeoutAttributeName(), Boolean.TRUE);
      DeliverRespEvent evt = new DeliverRespEvent(this, dr);
      smscMessage.fireDeliverRespEvent(evt);
    }
  }

  private ShortMessage getEsmeMessage() {
    return esmeMessage;
  }

  private ShortMessage getSmscMessage() {
    return smscMessage;
  }

  private boolean isClosed() {
    return closed;
  }

  /**
   * The constructor is private, so commands are created only through this factory, which also
   * starts their timeout task.
   */
  public static class Factory implements CommandFactory {

    public Command makeCommand(int sockId, int commandId, Client client) {
      return new FullCommand(sockId, commandId, client);
    }
  }

  /**
   * Runs a concatenated part through the handler for its type. On a command whose isProcessingPart
   * is already set, the handler skips the diversion and processes the part directly. Other types
   * are only logged.
   */
  public void startSmsPartProcessing(SMPPShortMessage smsPart) {
    if (smsPart instanceof SubmitMessageForEngine) {
      if (Traces.def.isEnabled(7)) {
        Traces.def.logDebug("Starting asynchronous processing of concatenated sms part: " + smsPart);
      }
      handleSubmitMessage((SubmitMessageForEngine) smsPart);
    } else if (smsPart instanceof DeliverMessageForEngine) {
      if (Traces.def.isEnabled(7)) {
        Traces.def.logDebug("Starting asynchronous processing of concatenated sms part: " + smsPart);
      }
      handleDeliverMessage((DeliverMessageForEngine) smsPart);
    } else if (smsPart instanceof DeliverReportForEngine) {
      if (Traces.def.isEnabled(7)) {
        Traces.def.logDebug("Starting asynchronous processing of concatenated sms part: " + smsPart);
      }
      handleDeliverReport((DeliverReportForEngine) smsPart);
    } else {
      if (Traces.def.isEnabled(7)) {
        Traces.def.logDebug("Cannot start asynchronous processing of concatenated sms part: " + smsPart
            + ". Unsupported object: " + smsPart.getClass().getName());
      }
    }
  }

  /**
   * Returns null when the message or its config is missing, and callers then key the cache by the
   * bare id. A submit and its report therefore match only when both resolve to the same system id.
   */
  public static String getSystemId(ShortMessage sm) {
    if (sm == null)
      return null;
    SmscConfig smscConfig = sm.getSmscConfig();
    if (smscConfig == null) {
      if (Traces.def.isEnabled(7)) {
        Traces.def.logDebug("No smsc config found for sms: " + sm);
      }
      return null;
    }
    String systemId = smscConfig.getSystemId();
    if (Traces.def.isEnabled(7)) {
      Traces.def.logDebug("Found system_id: " + systemId + " for sms: " + sm);
    }
    return systemId;
  }

}
