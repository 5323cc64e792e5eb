/*
 * Fills in a missing source address on submit messages, choosing it by the message's channel. init
 * builds a channel-to-address map from the "sourceAddresses" parameter, using the same token
 * format as ChannelSetterProxylet. accept and doMessage both treat null or "" as missing.
 * getSourceAddressForChannel falls back to defaultSourceAddress for a null or unmapped channel.
 */
package com.caltarex.sms.proxylets;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.SubmitMessageProxylet;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * This proxylet sets the source address of sms if it is null depending on the
 * channel the sms are received on. This proxylet is parameterized by the
 * default source address and the source addresses.
 * 
 */
public class SourceSetterProxylet
  implements SubmitMessageProxylet
{
  private ProxyletContext pxletContext = null;
  /**
   * Channel name to source address, filled only by init.
   */
  private HashMap srcAddresses = new HashMap();
  private String defaultSrcAddress = null;

  public void init(ProxyletConfig config)
    throws ProxyletException
  {
    pxletContext = config.getProxyletContext();

    defaultSrcAddress = config.getStringParameter("defaultSourceAddress",
        "");
    pxletContext.debug("Using default source address: " + defaultSrcAddress);

    String addrs = config.getStringParameter("sourceAddresses", "");
    pxletContext.debug("Found source addresses: " + addrs);
    if (addrs != null)
    {
      // Each '$' is a delimiter and empty tokens are skipped. For example, "chA:1234$$chB:5678"
      // maps chA to 1234 and chB to 5678.
      StringTokenizer tk = new StringTokenizer(addrs, "$$");
      while (tk.hasMoreTokens())
      {
        String token = tk.nextToken();
        int idx = token.indexOf(":");
        // Drops tokens with no colon or a leading colon; splits at the first colon, so "chA:" maps
        // chA to "".
        if (idx <= 0 || idx >= token.length())
          continue;
        String channelName = token.substring(0, idx);
        String sourceAddr = token.substring(idx + 1);
        srcAddresses.put(channelName, sourceAddr);
        pxletContext.debug("Found source address: " + sourceAddr + " for channel: " + channelName);
      }
    }
  }

  public void destroy()
  {
  }

  public String getProxyletInfo()
  {
    return "SourceSetterProxylet";
  }

  public int accept(SubmitMessage sms)
  {
    String source = sms.getSourceAddress();
    if (source == null || "".equals(source))
    {
      return 100;
    }
    else
    {
      return 102;
    }
  }

  public int doMessage(SubmitMessage sms)
    throws ProxyletException
  {
    String source = sms.getSourceAddress();
    if (source == null || "".equals(source))
    {
      if (pxletContext.isDebugEnabled())
        pxletContext.debug("Source address of sms is null");
      // Uses whatever channel the message carries when this runs; a null channel goes straight to
      // the default.
      String src = getSourceAddressForChannel(sms.getChannel());
      // A fallback of "" is not null, so it is still set, leaving the source empty.
      if (src != null)
      {
        if (pxletContext.isDebugEnabled())
          pxletContext.debug("Setting source address to: " + src);
        sms.setSourceAddress(src);
      }
      else
      {
        if (pxletContext.isDebugEnabled())
          pxletContext.debug("No source address to set");
      }
    }

    return 101;
  }

  /**
   * For "chB" with the map above this returns 5678. For "chC" or null it returns
   * defaultSrcAddress, which is "" when that parameter is absent.
   */
  private String getSourceAddressForChannel(String channelName)
  {
    if (channelName == null)
    {
      return defaultSrcAddress;
    }
    else
    {
      String srcAddr = (String) srcAddresses.get(channelName);
      if (srcAddr == null)
      {
        return defaultSrcAddress;
      }
      return srcAddr;
    }
  }

}
