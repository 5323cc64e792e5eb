/*
 * Fills in a missing channel on submit messages. The value is chosen by the application instance
 * the process runs as, with a global fallback. init builds an instance-to-channel map from the
 * "channels" parameter. accept and doMessage both treat null and "" as missing. getDefaultChannel
 * resolves the value from TracerManager's application instance.
 */
package com.caltarex.sms.proxylets;

import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.SubmitMessageProxylet;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * This proxylet sets the channel of sms if it is null. This proxylet is
 * parameterized by a default channel.
 * 
 */
public class ChannelSetterProxylet
  implements SubmitMessageProxylet
{
  private ProxyletContext pxletContext = null;
  /**
   * Instance name to channel name, filled only by init.
   */
  private HashMap defaultChannels = new HashMap();
  private String defaultChannel = null;

  public void init(ProxyletConfig config)
    throws ProxyletException
  {
    pxletContext = config.getProxyletContext();
    defaultChannel = config.getStringParameter("defaultChannel", "");
    pxletContext.debug("Using default channel: " + defaultChannel);
    String channels = config.getStringParameter("channels", "");
    pxletContext.debug("Found channels: " + channels);
    if (channels != null)
    {
      // StringTokenizer treats "$$" as a set of delimiter characters, so a single '$' also splits
      // and empty tokens are skipped; for example "a:ch1$$b:ch2" yields a=ch1 and b=ch2.
      StringTokenizer tk = new StringTokenizer(channels, "$$");
      while (tk.hasMoreTokens())
      {
        String token = tk.nextToken();
        int idx = token.indexOf(":");
        // Skips tokens without a colon or starting with one. The split is at the first colon, so
        // "a:x:y" maps a to "x:y" and "a:" maps a to "".
        if (idx <= 0 || idx >= token.length())
          continue;
        String instance = token.substring(0, idx);
        String defChannel = token.substring(idx + 1);
        defaultChannels.put(instance, defChannel);
        pxletContext.debug("Found channel: " + defChannel + " for instance: " + instance);
      }
    }
  }

  public void destroy()
  {
  }

  public String getProxyletInfo()
  {
    return "ChannelSetterProxylet";
  }

  public int accept(SubmitMessage sms)
  {
    String channel = sms.getChannel();
    if (channel == null || "".equals(channel))
    {
      // Missing means null or empty, the same test doMessage repeats before setting anything.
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
    String channel = sms.getChannel();
    if (channel == null || "".equals(channel))
    {
      String defChannel = getDefaultChannel();
      if (defChannel != null)
      {
        sms.setChannel(defChannel);
      }
    }
    return 101;
  }

  private String getDefaultChannel()
  {
    // Without an application instance no channel is returned, so even the global default is not
    // applied.
    String instance = TracerManager.getApplInstance();
    if(instance == null) {
      return null;
    }
    String defaultChannelForInstance = (String) defaultChannels.get(instance);
    if(defaultChannelForInstance == null) {
      // Unmapped instances get the global default, which is "" when the "defaultChannel" parameter
      // is absent.
      return defaultChannel;
    }
    return defaultChannelForInstance;
  }

}
