/*
 * Assigns a configured channel to submit messages that have none. init requires the
 * "defaultChannel" parameter. accept selects only messages whose channel is null. doMessage then
 * overwrites the channel without checking it again, so it relies on accept having filtered first.
 */
package com.caltarex.sms.proxylets;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.SubmitMessageProxylet;

/**
 * Sets the channel of submit sms to the configured default channel when no
 * channel is set.
 */
public class DefaultChannelSetter
  implements SubmitMessageProxylet
{

  private final String DEFAULT_CHANNEL_PARAM = "defaultChannel";
  private String defaultChannel;

  public void init(ProxyletConfig config)
    throws ProxyletException
  {
    try
    {
      // A missing parameter is logged as a warning and the exception is rethrown, so init fails
      // instead of running with a null channel.
      defaultChannel = config.getStringParameter(DEFAULT_CHANNEL_PARAM);
    }
    catch (ProxyletException e)
    {
      config.getProxyletContext().warn("Parameter: "+DEFAULT_CHANNEL_PARAM+" not found");
      throw e;
    }
  }

  public void destroy()
  {
  }

  public String getProxyletInfo()
  {
    return "If the channel is not set, set it to the default one";
  }

  public int accept(SubmitMessage sms)
  {
    // Only null counts as unset here; an empty-string channel gets 102 and is left as it is.
    if(sms.getChannel() == null) {
      return 100;
    } else {
      return 102;
    }
  }

  public int doMessage(SubmitMessage sms)
    throws ProxyletException
  {
    // No null check of its own, so called directly it would overwrite any existing channel.
    sms.setChannel(defaultChannel);
    return 101;
  }

}
