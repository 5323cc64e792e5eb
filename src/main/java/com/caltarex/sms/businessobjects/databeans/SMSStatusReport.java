/*
 * Engine-side status report message. It extends the base ShortMessage with a qualifier flag,
 * message status, message reference, more-messages flag, service center timestamp, discharge time,
 * recipient address and submit message id. The no-argument and ShortMessage constructors set state
 * 1. The DeliverReport constructor copies all eight extra fields from another SMSStatusReport.
 * Externalization writes these fields after the base fields, and readExternal reads them back in
 * the same order.
 */
package com.caltarex.sms.businessobjects.databeans;

import alcatel.tess.hometop.gateways.proxylet.engine.sms.DeliverReportForEngine;

import com.caltarex.proxylet.sms.DeliverReport;
import com.caltarex.proxylet.sms.SubmitMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SMSStatusReport extends ShortMessage implements DeliverReportForEngine {

  public SMSStatusReport() {
    state = 1;
  }

  public SMSStatusReport(com.caltarex.proxylet.sms.ShortMessage sms) {
    super(sms);
    state = 1;
  }

  public SMSStatusReport(DeliverReport deliverReport) {
    super((com.caltarex.proxylet.sms.ShortMessage) deliverReport);
    // The DeliverReport must be an SMSStatusReport at runtime, or this cast throws
    // ClassCastException. The string fields are copied by reference.
    SMSStatusReport statusReport = (SMSStatusReport) deliverReport;
    this.statusReportQualifier = statusReport.statusReportQualifier;
    this.messageStatus = statusReport.messageStatus;
    this.messageReference = statusReport.messageReference;
    this.moreMessagesToSend = statusReport.moreMessagesToSend;
    this.serviceCenterTimestamp = statusReport.serviceCenterTimestamp;
    this.dischargeTime = statusReport.dischargeTime;
    this.recipientAddress = statusReport.recipientAddress;
    this.submitMessageId = statusReport.submitMessageId;
  }

  private boolean statusReportQualifier = false;

  /**
   * Stays 0 until setStatus, the copy constructor or readExternal assigns it.
   */
  private int messageStatus = 0;

  private int messageReference;

  private boolean moreMessagesToSend = false;

  private String serviceCenterTimestamp = null;

  private String dischargeTime = null;

  private String recipientAddress = null;

  private String submitMessageId = null;

  public void setRecipientAddress(String recipient) {
    this.recipientAddress = recipient;
  }

  public String getRecipientAddress() {
    return this.recipientAddress;
  }

  /**
   * Stores the value as given; no range check is made here.
   */
  public void setStatus(int status) {
    this.messageStatus = status;
  }

  public int getStatus() {
    return this.messageStatus;
  }

  public void setMoreMessagesToSend(boolean moreMsgs) {
    this.moreMessagesToSend = moreMsgs;
  }

  public boolean getMoreMessagesToSend() {
    return this.moreMessagesToSend;
  }

  public void setServiceCenterTimestamp(String svcCenterTs) {
    this.serviceCenterTimestamp = svcCenterTs;
  }

  public String getServiceCenterTimestamp() {
    return this.serviceCenterTimestamp;
  }

  public void setDischargeTime(String dischageTime) {
    this.dischargeTime = dischageTime;
  }

  public String getDischargeTime() {
    return this.dischargeTime;
  }

  public void setMessageReference(int messageReference) {
    this.messageReference = messageReference;
  }

  public int getMessageReference() {
    return this.messageReference;
  }

  public String getSubmitMessageId() {
    return this.submitMessageId;
  }

  public void setSubmitMessageId(String id) {
    this.submitMessageId = id;
  }

  // The original submit message is not kept: always null.
  public SubmitMessage getSubmitMessage() {
    return null;
  }

  // Does nothing: the submit message is not kept.
  public void setSubmitMessage(SubmitMessage smsSubmit) {
  }

  /**
   * Reads two ints between the booleans and four strings at the end. Any change to this order must
   * be mirrored in writeExternal, or the stream will be misread.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    super.readExternal(in);
    statusReportQualifier = in.readBoolean();
    messageStatus = in.readInt();
    messageReference = in.readInt();
    moreMessagesToSend = in.readBoolean();
    serviceCenterTimestamp = in.readUTF();
    dischargeTime = in.readUTF();
    recipientAddress = in.readUTF();
    submitMessageId = in.readUTF();
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeBoolean(statusReportQualifier);
    out.writeInt(messageStatus);
    out.writeInt(messageReference);
    out.writeBoolean(moreMessagesToSend);
    // writeUTF rejects null, so each null string is written as an empty one. After a round trip,
    // getDischargeTime, getRecipientAddress and the other string getters return an empty string
    // instead of null.
    out.writeUTF((serviceCenterTimestamp == null) ? "" : serviceCenterTimestamp);
    out.writeUTF((dischargeTime == null) ? "" : dischargeTime);
    out.writeUTF((recipientAddress == null) ? "" : recipientAddress);
    out.writeUTF((submitMessageId == null) ? "" : submitMessageId);
  }

}
