package com.caltarex.sms.proxylets;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.SubmitMessageProxylet;
import com.caltarex.radius.utils.PhoneNumberFormat;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * This class implements Proxylet interface and it will be called when a
 * submit message is handled. It will form local phone number to a raw phone
 * number which contains the country code of phone number. 
 * <p>
 * For example, if the local country code is FR, so the 0600000000 should be converted to 33600000000.
 * <p>
 * Make this class to as a proxylet, need to define parameter "msisdnResolver.localCountryCode" to convert to
 * raw phone number correctly (default FR).
 */
public class PhoneNumberFormatProxylet
  implements SubmitMessageProxylet, ProxyletConfigListener
{
  private ProxyletContext ctx = null;
  /**
   * Country used for conversion. It is replaced whenever config runs, both at init and on each
   * configuration event.
   */
  private String localCountry = "";

  /**
   * Initialize the instance of Proxylet.
   * 
   * @param config
   *          config of Proxylet, that can get some configuration parameters to
   *          initialize this class
   */
  public void init(ProxyletConfig config)
    throws ProxyletException
  {
    ctx = config.getProxyletContext();
    config.registerProxyletConfigListener(this);
    config(config);
  }

  /**
   * Re-reads the country code when the configuration changes; no other state is reset.
   */
  public void configEvent(ProxyletConfigEvent evt)
    throws ProxyletException
  {
    config(evt.getProxyletConfig());
  }

  /**
   * The call of this method will destroy the instance of Proxylet .
   */
  public void destroy()
  {
  }

  /**
   * Return information of the Proxylet
   * 
   * @return information of the Proxylet
   */
  public String getProxyletInfo()
  {
    return "PhoneNumberFormatProxylet";
  }

  /**
   * The Proxylet always accepts to handle the sms.
   * 
   * @param sms
   *          the SMS
   * @return 100 (handling)
   */
  public int accept(SubmitMessage sms)
  {
    return 100;
  }

  /**
   * This method is called when Proxylet takes in charge the sms.Proxylet should
   * finish its job as soon as possible to allow the Filter sending the sms as
   * soon as possible.
   * 
   * @param sms
   *          The received sms
   * @return 101 (done) When the Proxylet has finished to process the sms.
   * @throws ProxyletException
   *           Errors when processing the sms
   */
  public int doMessage(SubmitMessage sms)
    throws ProxyletException
  {
    // Building the log text calls the message's toString. A failure there is only logged, so the
    // conversion still runs.
    try
    {
      ctx.debug("PhoneNumberFormatProxylet: doMessage, Handling sms: " + sms);
    }
    catch (Exception e)
    {
      ctx.warn("PhoneNumberFormatProxylet: doMessage, Exception occured when displaying sms", e);
    }
    phoneNumberFormat(sms);
    return 101;
  }

  /**
   * Convert to raw phone number.
   * 
   * @param sms -
   *          the submit message.
   */
  private void phoneNumberFormat(SubmitMessage sms)
  {
    // A single destination address takes precedence. The multi-destination list is converted only
    // when it is null.
    String tmpAddr = sms.getDestinationAddress();
    if (tmpAddr != null)
    {
      String rawPhone = PhoneNumberFormat.toRawNumber(localCountry, tmpAddr);
      if (ctx.isDebugEnabled())
        ctx.debug("PhoneNumberFormatProxylet: phoneNumberFormat, handling Submit_SM, convert "
            + sms.getDestinationAddress() + " to " + rawPhone);
      sms.setDestinationAddress(rawPhone);
    }
    else
    {
      // Every address in the list is converted and the whole list is replaced, keeping its order.
      Enumeration tmpAddrs = sms.getDestinationAddresses();
      if (tmpAddrs == null)
      {
        ctx.warn("PhoneNumberFormatProxylet: phoneNumberFormat, destinationAddresses is null!!!");
        return;
      }
      ArrayList rawPhone = new ArrayList();
      while (tmpAddrs.hasMoreElements())
      {
        tmpAddr = (String) tmpAddrs.nextElement();
        rawPhone.add(PhoneNumberFormat.toRawNumber(localCountry, tmpAddr));
      }
      if (ctx.isDebugEnabled())
        ctx.debug("PhoneNumberFormatProxylet: phoneNumberFormat, handling Submit_multi, destinationAddresses = "
            + rawPhone.toString());
      sms.setDestinationAddresses((String[]) rawPhone.toArray(new String[0]));
    }
  }

  private void config(ProxyletConfig config)
  {
    // Defaults to FR, so a local 0600000000 becomes 33600000000, as in the class description.
    localCountry = config.getStringParameter("msisdnResolver.localCountryCode", "FR");
    ctx.warn("PhoneNumberFormatProxylet: config, load local country code = " + localCountry);
  }

}
