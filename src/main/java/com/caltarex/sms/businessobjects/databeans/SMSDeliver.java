/*
 * Engine-side delivered short message. It adds a status report indication, a more-messages flag
 * and a service center timestamp to the base ShortMessage fields. The no-argument and ShortMessage
 * constructors set state 1. The DeliverMessage constructor copies the three extra fields from
 * another SMSDeliver. Externalization puts the three fields after the base fields.
 */
package com.caltarex.sms.businessobjects.databeans;

import alcatel.tess.hometop.gateways.proxylet.engine.sms.DeliverMessageForEngine;

import com.caltarex.proxylet.sms.DeliverMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SMSDeliver extends ShortMessage implements DeliverMessageForEngine {

  public SMSDeliver() {
    state = 1;
  }

  public SMSDeliver(com.caltarex.proxylet.sms.ShortMessage sms) {
    super(sms);
    state = 1;
  }

  public SMSDeliver(DeliverMessage deliverMsg) {
    super((com.caltarex.proxylet.sms.ShortMessage) deliverMsg);
    // The DeliverMessage must be an SMSDeliver at runtime; otherwise this cast throws
    // ClassCastException.
    SMSDeliver smsDeliver = (SMSDeliver) deliverMsg;
    this.statusReportIndication = smsDeliver.statusReportIndication;
    this.moreMessagesToSend = smsDeliver.moreMessagesToSend;
    this.serviceCenterTimestamp = smsDeliver.serviceCenterTimestamp;
  }

  private boolean statusReportIndication = false;

  private boolean moreMessagesToSend = false;

  private String serviceCenterTimestamp = null;

  /**
   * @param moreMessagesToSend
   */
  public void setMoreMessagesToSend(boolean moreMessagesToSend) {
    this.moreMessagesToSend = moreMessagesToSend;
  }

  public boolean getMoreMessagesToSend() {
    return this.moreMessagesToSend;
  }

  public void setServiceCenterTimestamp(String svcTs) {
    this.serviceCenterTimestamp = svcTs;
  }

  public String getServiceCenterTimestamp() {
    return this.serviceCenterTimestamp;
  }

  public void setStatusReportIndication(boolean statusReportIndication) {
    this.statusReportIndication = statusReportIndication;
  }

  public boolean getStatusReportIndication() {
    return this.statusReportIndication;
  }

  /* (non-Javadoc)
   * @see com.caltarex.sms.businessobjects.databeans.ShortMessage#getBillingNumber()
   */
  public String getBillingNumber() {
    // Falls back to the source address when no billing number was set.
    return (this.billingNumber==null) ? this.sourceAddress : this.billingNumber;
  }
  
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    statusReportIndication = in.readBoolean();
    moreMessagesToSend = in.readBoolean();
    // Must read in exactly the order writeExternal writes: base fields, then two booleans, then
    // the timestamp.
    serviceCenterTimestamp = in.readUTF();
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeBoolean(statusReportIndication);
    out.writeBoolean(moreMessagesToSend);
    // writeUTF throws on null, so a null timestamp is written as an empty string and reads back as
    // empty, not null.
    out.writeUTF((serviceCenterTimestamp == null) ? "" : serviceCenterTimestamp);
  }

}
