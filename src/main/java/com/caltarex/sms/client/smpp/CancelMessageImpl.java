/*
 * A plain holder for the five string parameters of a cancel request, each read and written through
 * a getter and setter pair with no checks and no copying.
 */
package com.caltarex.sms.client.smpp;

import com.caltarex.proxylet.sms.client.CancelMessage;

/**
 * All fields start at null, which means "not given": only the fields that are set go into the
 * cancel_sm.
 */
public class CancelMessageImpl
  implements CancelMessage
{

  /**
   * Any subset of the fields may be set, and passing null to a setter puts that field back to its
   * not-given state.
   */
  private String channel;
  private String messageId;
  private String serviceType;
  private String sourceAddress;
  private String destinationAddress;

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

  public String getServiceType()
  {
    return serviceType;
  }

  public void setServiceType(String serviceType)
  {
    this.serviceType = serviceType;
  }

  public String getSourceAddress()
  {
    return sourceAddress;
  }

  public void setSourceAddress(String sourceAddress)
  {
    this.sourceAddress = sourceAddress;
  }

  public String getDestinationAddress()
  {
    return destinationAddress;
  }

  public void setDestinationAddress(String destinationAddress)
  {
    this.destinationAddress = destinationAddress;
  }
}
