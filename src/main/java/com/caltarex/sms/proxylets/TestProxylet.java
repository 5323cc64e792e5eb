/*
 * Handles submit messages, deliver messages and deliver reports, and logs the responses to
 * submits, all through one shared tracer. init stores the configuration that accept, doMessage and
 * useDNS read, so it must run before them. For submits, accept picks its code from the
 * "acceptSubmit" parameter. doMessage registers this object for the response, optionally runs DNS
 * lookups, and in "random" mode cycles through three return codes. Deliver messages and reports
 * always get fixed codes.
 */
package com.caltarex.sms.proxylets;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.DNSClient;
import com.caltarex.proxylet.http.DNSClientFactory;
import com.caltarex.proxylet.sms.DeliverMessage;
import com.caltarex.proxylet.sms.DeliverMessageProxylet;
import com.caltarex.proxylet.sms.DeliverReport;
import com.caltarex.proxylet.sms.DeliverReportProxylet;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.SubmitMessageProxylet;
import com.caltarex.proxylet.sms.SubmitMessageResp;
import com.caltarex.proxylet.sms.event.SubmitMessageRespListener;

public class TestProxylet implements DeliverMessageProxylet, DeliverReportProxylet,
    SubmitMessageProxylet, SubmitMessageRespListener {
  /**
   * Static, so every instance logs to the same tracer.
   */
  public static Tracer deflog = TracerManager.getTracer();
  private ProxyletConfig pxConfig = null;
  /**
   * Goes up once per submit in "random" mode, and counter % 3 picks the return code.
   */
  private int counter = 0;
  private DNSClient dnsClient = null;

  public TestProxylet() {
    super();
    // Created in the constructor so that useDNS can use it whenever the "useDNS" parameter is on.
    dnsClient = DNSClientFactory.newDNSClient();
  }

  public void init(ProxyletConfig _pxConfig) {
    deflog.logDebug("Loading proxylet configuration for proxylet TestProxylet: " + _pxConfig);
    this.pxConfig = _pxConfig;
  }

  public void destroy() {
    deflog.logDebug("TestProxylet has been destroyed!");
  }

  public String getProxyletInfo() {
    return "TestProxylet V1.0";
  }

  // ------------------------------------------------------------------------------
  // submit sms
  // ------------------------------------------------------------------------------

  public int accept(SubmitMessage sms) {
    // The default "accept_may_block" is compared ignoring case and gives 101. "accept" gives 100,
    // and any other value gives 102.
    String acceptSubmit = pxConfig.getStringParameter("acceptSubmit", "accept_may_block");
    if ("ACCEPT".equalsIgnoreCase(acceptSubmit)) {
      deflog.logDebug("ACCEPT submit: " + sms);
      return 100;
    } else if ("ACCEPT_MAY_BLOCK".equalsIgnoreCase(acceptSubmit)) {
      deflog.logDebug("ACCEPT_MAY_BLOCK submit: " + sms);
      return 101;
    } else {
      deflog.logDebug("IGNORE submit: " + sms);
      return 102;
    }
  }

  public int doMessage(SubmitMessage sms) throws ProxyletException {
    String submitProcessing = pxConfig.getStringParameter("submitProcessing", "random");
    deflog.logDebug("Running TestProxylet from context: "
        + pxConfig.getProxyletContext().getInitParameter("ctxName") + " on submitMessage: " + sms);
    deflog.logDebug("Using processing type: " + submitProcessing);
    // Registers this object as the listener, so handleSubmitMessageResp is later called with the
    // response.
    sms.registerSubmitMessageRespListener(this);

    // DNS lookups run only when "useDNS" is true, and it defaults to false.
    boolean useDNS = pxConfig.getBooleanParameter("useDNS", false);
    if (useDNS) {
      useDNS();
    }

    // Counter 1 returns 0x40000000, 2 returns 101 and 3 returns 0x80000003, which the logs label
    // "response last" and "response first". The cycle then repeats.
    if ("random".equalsIgnoreCase(submitProcessing)) {
      counter++;
      if (counter % 3 == 0) {
        deflog.logDebug("Returning response first with code: 3");
        return 0x80000003;
      } else if (counter % 3 == 1) {
        deflog.logDebug("Returning response last with code: 0");
        return 0x40000000;
      } else {
        return 101;
      }
    } else {
      // Any processing type other than "random" returns 101 and leaves the counter alone.
      return 101;
    }
  }

  private void useDNS() {
    // use the dns client
    String hostName = pxConfig.getStringParameter("hostName", "localhost"); //$NON-NLS-1$
    String hostAddr = pxConfig.getStringParameter("hostAddr", "127.0.0.1"); //$NON-NLS-1$
    // Does a forward lookup of hostName and a reverse lookup of hostAddr, defaulting to localhost
    // and 127.0.0.1. The results are only logged.
    String[] ha = dnsClient.getHostByName(hostName);
    String[] hn = dnsClient.getHostByAddr(hostAddr);
    deflog.logDebug("Using DNS");
    for (int i = 0; i < ha.length; i++) {
      deflog.logDebug("Found hostAddr[" + i + "]: <" + ha[i] + "> for hostName: " + hostName);
    }
    for (int i = 0; i < hn.length; i++) {
      deflog.logDebug("Found hostName[" + i + "]: <" + hn[i] + "> for hostAddr: " + hostAddr);
    }
  }

  // ------------------------------------------------------------------------------
  // Deliver sms
  // ------------------------------------------------------------------------------

  public int accept(DeliverMessage sms) {
    deflog.logDebug("Accept on deliverMessage: " + sms);
    return 100;
  }

  public int doMessage(DeliverMessage sms) throws ProxyletException {
    deflog.logDebug("Running TestProxylet on deliverMessage: " + sms);
    // Deliver messages always get 201, and deliver reports get 301.
    return 201;
  }

  // ------------------------------------------------------------------------------
  // Deliver Report
  // ------------------------------------------------------------------------------

  public int accept(DeliverReport sms) {
    return 100;
  }

  public int doMessage(DeliverReport sms) throws ProxyletException {
    deflog.logDebug("Running TestProxylet on deliverReport: " + sms);
    return 301;
  }

  // ------------------------------------------------------------------------------
  // Other methods
  // ------------------------------------------------------------------------------

  public void handleSubmitMessageResp(SubmitMessageResp resp) {
    // getOriginalMessage ties the response back to the submit that registered this listener in
    // doMessage.
    deflog.logDebug("Handling submit reponse: " + resp + " for submit:" + resp.getOriginalMessage());
  }
}
