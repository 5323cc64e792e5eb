/*
 * Holds the parameters of a replace request: channel, target message id, source address, schedule
 * and validity times, a status-report flag and user data. User data is always stored as a String.
 * The byte[] setter hex-encodes the bytes and raises the isHexa flag. getUserData reads that flag
 * to choose between hex decoding and ASCII encoding.
 */
package com.caltarex.sms.client.smpp;

import com.caltarex.proxylet.sms.client.ReplaceMessage;
import com.caltarex.sms.toolkit.Coder;

import java.io.UnsupportedEncodingException;

public class ReplaceMessageImpl
  implements ReplaceMessage
{

  private String channel;
  private String messageId;
  private String sourceAddress;
  private String scheduleDelivery;
  private String validityPeriod;
  private boolean statusReportRequest = false;
  private boolean isHexa = false;
  /**
   * Holds plain text or a hex string, depending on isHexa; the two user-data setters are the only
   * writers.
   */
  private String userData;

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

  public void setScheduleDelivery(String scheduleDeliveryTime)
  {
    this.scheduleDelivery = scheduleDeliveryTime;
  }

  public String getScheduleDelivery()
  {
    return this.scheduleDelivery;
  }

  public void setValidityPeriod(String validityPeriod)
  {
    this.validityPeriod = validityPeriod;
  }

  public String getValidityPeriod()
  {
    return this.validityPeriod;
  }

  public boolean getStatusReportRequest()
  {
    return statusReportRequest;
  }

  public void setStatusReportRequest(boolean statusReport)
  {
    statusReportRequest = statusReport;
  }

  /**
   * Stores the text as given and leaves isHexa unchanged, so getUserData decodes it by whatever
   * the flag currently says.
   */
  public void setUserData(String userData)
  {
    this.userData = userData;
  }

  /**
   * Sets the flag before encoding so that later reads decode the stored string back into the
   * original bytes.
   */
  public void setUserData(byte[] message)
  {
    setHexa(true);
    userData = Coder.bytesToHexString(message);
  }

  public byte[] getUserData()
  {
    if (isHexa())
      return Coder.hexStringToBytes(getUserDataAsString());
    if (userData != null)
    {
      try
      {
        // The charset name is resolved at run time, so the checked UnsupportedEncodingException
        // must be caught; that case yields null.
        return userData.getBytes("ASCII");
      }
      catch (UnsupportedEncodingException e)
      {
        return null;
      }
    }
    // Null when no user data was ever set.
    return null;
  }

  public String getUserDataAsString()
  {
    return userData;
  }

  public void setHexa(boolean ishexa)
  {
    isHexa = ishexa;
  }

  public boolean isHexa()
  {
    return isHexa;
  }
}
