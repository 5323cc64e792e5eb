package com.caltarex.sms.client.smpp;

import com.caltarex.proxylet.sms.client.QueryMessage;

/**
 * All fields start at null. The message id is always sent in the query_sm; the source address
 * only when it is set.
 */
public class QueryMessageImpl
  implements QueryMessage
{

  private String channel;
  private String messageId;
  private String sourceAddress;

  public String getChannel()
  {
    return channel;
  }

  public void setChannel(String channelName)
  {
    this.channel = channelName;
  }

  public String getMessageId()
  {
    return messageId;
  }

  public void setMessageId(String messageId)
  {
    this.messageId = messageId;
  }

  public String getSourceAddress()
  {
    return sourceAddress;
  }

  public void setSourceAddress(String sourceAddress)
  {
    this.sourceAddress = sourceAddress;
  }
}
