/*
 * Logs each submit message it sees and where it is going, then lets processing continue by
 * returning 101. init must run first, because the context it stores is what doMessage logs
 * through. doMessage tries the single destination address, then the joined list of destinations
 * built by getDestAddresses. Failures while logging or reading addresses become warnings and are
 * not thrown.
 */
package com.caltarex.sms.proxylets;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.SubmitMessageProxylet;

import java.util.Enumeration;

public class SubmitMultiTestProxylet implements SubmitMessageProxylet {

  /**
   * Null until init runs.
   */
  private ProxyletContext pxletContext = null;

  @Override
  public void init(ProxyletConfig config) throws ProxyletException {
    pxletContext = config.getProxyletContext();
  }

  @Override
  public void destroy() {}

  @Override
  public String getProxyletInfo() {
    return "SubmitMultiTestProxylet";
  }

  @Override
  public int accept(SubmitMessage sms) {
    return 100;
  }

  @Override
  public int doMessage(SubmitMessage sms) throws ProxyletException {
    // Kept in its own try so a failure while printing the message leaves the address lookup below
    // still running.
    try {
      pxletContext.log("Handling sms: " + sms);
    } catch (Exception e) {
      pxletContext.warn("Exception occured when displaying sms", e);
    }

    // retrieves the generic destinationAddress param
    try {
      String dest = sms.getDestinationAddress();
      if (dest != null) {
        pxletContext.log("Found destination address for submit message: " + dest);
      } else {
        // The destination list is read only when the single address is null.
        dest = getDestAddresses(sms);
        if (dest != null) {
          pxletContext.log("Found destination addresses for submit_multi message: " + dest);
        } else {
          pxletContext.log("No destination address found sms: " + sms);
        }
      }
    } catch (Exception e) {
      pxletContext.warn("Exception occured when processing submit message", e);
    }

    // 101 is returned even when a warning was logged above.
    return 101;
  }


  @SuppressWarnings("rawtypes")
  private String getDestAddresses(SubmitMessage sms) {
    Enumeration dests = sms.getDestinationAddresses();
    // Null for a missing or empty enumeration, so the caller logs that no destination was found.
    if (dests != null && dests.hasMoreElements()) {
      StringBuffer buf = new StringBuffer();
      while (dests.hasMoreElements()) {
        String dest = (String) dests.nextElement();
        // The separator goes only between entries, so "111" and "222" give "111, 222".
        if (buf.length() != 0) {
          buf.append(", ").append(dest);
        } else {
          buf.append(dest);
        }
      }
      return buf.toString();
    }
    return null;
  }
}
