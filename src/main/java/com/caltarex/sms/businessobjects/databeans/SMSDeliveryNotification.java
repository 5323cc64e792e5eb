/*
 * Serializable holder for a list of delivery receipts and the channel they belong to. The
 * constructor keeps the given list itself, so later changes to that list show through
 * getDeliveryReceipts. toString prints the channel and the receipts on two lines.
 */
package com.caltarex.sms.businessobjects.databeans;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 
 * The <class>SMSDeliveryNotification</class> class encapsulates a list of
 * delivery receipt.
 * 
 */
public class SMSDeliveryNotification implements Serializable {

  private ArrayList deliveryReceipts;

  private String channel;

  public SMSDeliveryNotification(ArrayList dlr) {
    this.deliveryReceipts = dlr;
  }

  public ArrayList getDeliveryReceipts() {
    return this.deliveryReceipts;
  }

  public String toString() {
    return "CHANNEL=" + getChannel() + "\n" + "RECEIPTS=" + deliveryReceipts;
  }

  public void setChannel(String channel) {
    this.channel = channel;
  }

  public String getChannel() {
    return this.channel;
  }
}
