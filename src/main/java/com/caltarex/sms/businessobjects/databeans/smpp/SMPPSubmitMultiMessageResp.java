/*
 * Adapts an SMPP submit_multi response PDU to the engine's SubmitMessageResp. The constructor
 * copies status and message id into inherited fields, which toString prints. The setters and most
 * getters go straight to the PDU instead, so a later setStatus or setMessageId does not show up in
 * toString.
 */
package com.caltarex.sms.businessobjects.databeans.smpp;

import org.smpp.pdu.SubmitMultiSMResp;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.pdu.WrongLengthOfStringException;
import com.caltarex.proxylet.sms.SubmitMessageResp;
import com.caltarex.sms.businessobjects.databeans.ShortMessageResp;

import java.io.IOException;
import java.io.OutputStream;

public class SMPPSubmitMultiMessageResp extends ShortMessageResp
implements SubmitMessageResp {

  private SubmitMultiSMResp response = null;

  /**
   * The response must not be null, because its status and message id are read right away.
   */
  public SMPPSubmitMultiMessageResp(SubmitMultiSMResp response) {
    this.response = response;
    status = this.response.getCommandStatus();
    messageId = this.response.getMessageId();
  }

  public SubmitMultiSMResp getResponse() {
    return response;
  }

  public String toString() {
    StringBuffer res = new StringBuffer();
    res.append("SMPPSubmitMultiMessageResp: ");
    res.append("status: ").append(status)
      .append(" message id: ").append(messageId);
    return res.toString();
  }

  public void setStatus(int status) {
    response.setCommandStatus(status);
  }

  public int getStatus() {
    return response.getCommandStatus();
  }

  public void setMessageId(String id) {
    try {
      response.setMessageId(id);
    }
    catch (WrongLengthOfStringException e) {
      // A rejected id is only printed to standard error, and the PDU keeps its previous id.
      System.err.println("Invalid message id: " + id + " ->" + e);
    }
  }

  public String getMessageId() {
    if (response == null) {
      return null;
    }
    else {
      return response.getMessageId();
    }
  }

  public int getTransactionId() {
    return response.getSequenceNumber();
  }

  /**
   * Returns null, after printing the stack trace, when a mandatory value is unset.
   */
  public byte[] getBytes() {
    try {
      return response.getData().getBuffer();
    }
    catch (ValueNotSetException e) {
      e.printStackTrace();
      return null;
    }
  }


  public void writeTo(OutputStream os)
    throws IOException {
    // Writes the encoded PDU, then flushes; a mandatory value left unset fails here with its cause.
    try {
      os.write(response.getData().getBuffer());
    }
    catch (ValueNotSetException e) {
      throw new IOException("Cannot encode submit multi response: " + e);
    }
    os.flush();
  }

}
