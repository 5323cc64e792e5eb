package com.caltarex.sms.businessobjects.databeans;

import java.io.Serializable;

/**
 * 
 * The <class>SMSDeliveryReceipt</class> class holds the fields read from the text of one
 * delivery receipt, together with that text.
 * 
 */
public class SMSDeliveryReceipt implements Serializable {

  private String rawText;

  private String id;

  private int state;

  private int submitted;

  private int delivered;

  private String submitDate;

  private String doneDate;

  private String error;

  private String text;

  /**
   * @param rawText the whole text of the receipt; the fields are set apart through the setters
   */
  public SMSDeliveryReceipt(String rawText) {
    this.rawText = rawText;
  }

  public String getRawText() {
    return this.rawText;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return this.id;
  }

  /**
   * The codes SimpleDRParser gives: 2 delivered, 3 expired, 4 deleted, 5 undeliverable,
   * 6 accepted, 7 rejected, 0 any other state.
   */
  public void setState(int state) {
    this.state = state;
  }

  public int getState() {
    return this.state;
  }

  /**
   * -1 when the count is missing or not a number.
   */
  public void setSubmitted(int submitted) {
    this.submitted = submitted;
  }

  public int getSubmitted() {
    return this.submitted;
  }

  /**
   * -1 when the count is missing or not a number.
   */
  public void setDelivered(int delivered) {
    this.delivered = delivered;
  }

  public int getDelivered() {
    return this.delivered;
  }

  public void setSubmitDate(String submitDate) {
    this.submitDate = submitDate;
  }

  public String getSubmitDate() {
    return this.submitDate;
  }

  public void setDoneDate(String doneDate) {
    this.doneDate = doneDate;
  }

  public String getDoneDate() {
    return this.doneDate;
  }

  public void setError(String error) {
    this.error = error;
  }

  public String getError() {
    return this.error;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getText() {
    return this.text;
  }

  public String toString() {
    return "ID=" + id + " STATE=" + state + " SUBMITTED=" + submitted + " DELIVERED=" + delivered
        + " SUBMIT DATE=" + submitDate + " DONE DATE=" + doneDate + " ERROR=" + error + " TEXT=" + text;
  }
}
