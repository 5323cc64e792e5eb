/*
 * Sets the SMPP source address on submit messages, either always (forced mode) or only when the
 * message has none. configure reads the address, TON, NPI and force flag into fields. It runs once
 * at init and again on every config change event. doMessage writes the stored Address straight
 * into the raw SubmitSM behind an SMPPSubmitMessageFacade, so other message types are rejected
 * with an exception.
 */
package com.caltarex.sms.proxylets;

import org.smpp.pdu.Address;
import org.smpp.pdu.SubmitSM;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.SubmitMessageProxylet;
import com.caltarex.sms.businessobjects.databeans.smpp.SMPPSubmitMessageFacade;

public class SMPPSrcProxylet
  implements SubmitMessageProxylet, ProxyletConfigListener
{
  private ProxyletContext pxletContext = null;
  /**
   * Built by configure; stays null until a valid address has been configured once, and while null
   * doMessage sets nothing.
   */
  private Address sourceAddress = null;
  private boolean isForce = true;

  private static final byte DEFAULT_TON = 0;
  private static final byte DEFAULT_NPI = 0;

  public void init(ProxyletConfig config)
    throws ProxyletException
  {
    pxletContext = config.getProxyletContext();

    config.registerProxyletConfigListener(this);

    // config sourceAddress
    configure(config);

  }

  /**
   * TON and NPI restart at 0 on each call, so a value that fails to parse falls back to 0 rather
   * than keeping the previous one.
   */
  private void configure(ProxyletConfig config)
  {
    byte sourceNPI = DEFAULT_NPI;
    byte sourceTON = DEFAULT_TON;

    String addrs = config.getStringParameter("smppsrc.sourceAddress", "");
    pxletContext.debug("Found source address: <" + addrs + ">");

    // Assigned before the address is validated, so a config with an invalid address still changes
    // forced mode.
    isForce = config.getBooleanParameter("smppsrc.isForced", true);
    pxletContext.debug("Found isForce flag: <" + isForce + ">");

    // first the npi
    String npi = null;
    try
    {

      npi = config.getStringParameter("smppsrc.sourceNPI", "0");
      pxletContext.debug("Found source npi: <" + npi + ">");

      // Byte.parseByte accepts only -128 to 127; "300" or "x" throws and leaves NPI at 0 with a
      // warning.
      sourceNPI = Byte.parseByte(npi);
    }
    catch (NumberFormatException e)
    {
      pxletContext.warn("Invalid value specified for source NPI parameter: " + npi
          + ". Using default NPI: " + DEFAULT_NPI);
    }

    String ton = null;
    // then the ton
    try
    {
      ton = config.getStringParameter("smppsrc.sourceTON", "0");
      pxletContext.debug("Found source ton: <" + ton + ">");
      sourceTON = Byte.parseByte(ton);

    }
    catch (NumberFormatException e)
    {
      pxletContext.warn("Invalid value specified for source TON parameter: " + ton
          + ". Using default TON: " + DEFAULT_TON);
    }

    try
    {
      // reset only the source address
      sourceAddress = new Address(sourceTON, sourceNPI, addrs);

      if (pxletContext.isLogEnabled())
        pxletContext.log("Setting new source address to TON: " + sourceAddress.getTon() + " NPI: "
            + sourceAddress.getNpi() + " address: " + sourceAddress.getAddress());
    }
    catch (Exception e)
    {
      // Null means no valid address has ever been configured; otherwise the last valid address
      // stays in effect.
      if (sourceAddress == null)
        pxletContext.warn("Invalid source address found: <" + addrs
            + ">. Proxylet will not set source address");
      else
        pxletContext.warn("Invalid source address found: <" + addrs
            + ">. Proxylet Configuration will not be changed");

    }
  }

  public void configEvent(ProxyletConfigEvent event)
  {
    configure(event.getProxyletConfig());
  }

  public void destroy()
  {
  }

  public String getProxyletInfo()
  {
    return "SMPPSrcProxylet";
  }

  public int accept(SubmitMessage sms)
  {

    String source = sms.getSourceAddress();
    // In forced mode every message is taken; otherwise only those whose source is null or empty,
    // the same test doMessage repeats.
    if (isForce || source == null || "".equals(source))
      return 100;

    return 102;

  }

  public int doMessage(SubmitMessage sms)
    throws ProxyletException
  {
    String source = sms.getSourceAddress();
    // first force the source address
    // then if current source null (which is not supposed to happen)
    if (isForce || source == null || "".equals(source))
    {
      if (pxletContext.isDebugEnabled())
        pxletContext.debug("Source address of sms is null");
      // so we need to get the smpp raw data
      if (!(sms instanceof SMPPSubmitMessageFacade))
      {
        pxletContext
            .warn("Submit message is not a smpp submit. Cannot apply SMPPSrcProxylet");

        throw new ProxyletException(
            "Submit message is not a smpp submit. Cannot apply SMPPSrcProxylet");
      }

      SubmitSM smppSubmit = ((SMPPSubmitMessageFacade) sms).getSubmit();

      if (smppSubmit == null)
      {
        pxletContext.warn("Cannot access to smpp data of submit");
        throw new ProxyletException("Cannot access to smpp data of submit");
      }

      if (sourceAddress != null)
      {
        if (pxletContext.isDebugEnabled())
        {
          pxletContext.debug("Setting source address to: <" + sourceAddress.getAddress()
              + "> ton: <" + sourceAddress.getTon() + ">  npi: <" + sourceAddress.getNpi() + ">");
        }

        // set smpp data of sms
        smppSubmit.setSourceAddr(sourceAddress);
      }
      else
      {
        if (pxletContext.isDebugEnabled())
          pxletContext.debug("No source address to set");
      }

    }

    return 101;
  }
}
