/*
 * Reads the fields of a delivery report carried in a ShortMessage. Each getter takes the message
 * and returns one field, and getDeliveryReceipt gathers them into an SMSDeliveryReceipt.
 * setProperties lets an implementation take its settings from a Config.
 */
package com.caltarex.sms.businessobjects.monitoring;

import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.sms.businessobjects.databeans.SMSDeliveryReceipt;

public interface DRParser
{
  public void setProperties(Config config);

  public String getId(ShortMessage message);

  public int getState(ShortMessage message);

  public int getSubmitted(ShortMessage message);

  public int getDelivered(ShortMessage message);

  public String getSubmitDate(ShortMessage message);

  public String getDoneDate(ShortMessage message);

  public String getError(ShortMessage message);

  public String getText(ShortMessage message);

  public SMSDeliveryReceipt getDeliveryReceipt(ShortMessage message);
}
