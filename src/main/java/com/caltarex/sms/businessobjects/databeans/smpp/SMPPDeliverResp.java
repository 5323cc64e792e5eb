/*
 * Wraps an SMPP deliver_sm response PDU as the program's delivery response. The constructor copies
 * its status and message id into inherited fields, while the getters and setters read and write
 * the wrapped PDU. getBytes encodes the PDU, and writeTo writes those bytes to a stream.
 */
package com.caltarex.sms.businessobjects.databeans.smpp;

import org.smpp.pdu.DeliverSMResp;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.pdu.WrongLengthOfStringException;
import com.caltarex.proxylet.sms.DeliverResp;
import com.caltarex.sms.businessobjects.databeans.ShortMessageResp;

import java.io.IOException;
import java.io.OutputStream;

public class SMPPDeliverResp
    extends ShortMessageResp
    implements DeliverResp
{

  DeliverSMResp response = null;
  
  /**
   * The response must not be null, since its status and message id are read here.
   */
  public SMPPDeliverResp (DeliverSMResp response){
    super ();
    this.response = response;
    this.status = response.getCommandStatus();
    this.messageId = response.getMessageId();
  }
  
  /**
   * Method getResponse.
   * @return DeliverSMResp
   */
  public DeliverSMResp getResponse ()
  {
    return response;
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString ()
  {
    StringBuffer res = new StringBuffer("SMPPDeliverResp: ") ;
    // Prints the fields copied in the constructor, so values set later through setStatus or
    // setMessageId do not appear.
    res.append(" status: ").append(status).append(" message id: ").append(messageId) ;
    return res.toString() ;
  }

  /**
   * @see com.caltarex.proxylet.sms.SmsResponse#setStatus(int)
   */
  public void setStatus (int status)
  {
    response.setCommandStatus(status);
  }

  /**
   * @see com.caltarex.proxylet.sms.SmsResponse#getStatus()
   */
  public int getStatus ()
  {
    return response.getCommandStatus();
  }

  /**
   * @see com.caltarex.proxylet.sms.SmsResponse#setMessageId(String)
   */
  public void setMessageId (String id)
  {
    try {
      response.setMessageId(id);
    }
    catch (WrongLengthOfStringException wslse) {
      // If the id has the wrong length, the PDU keeps its previous message id and the error is
      // only printed.
      System.err.println ("Invalid message id: " + id + " ->" + wslse);
    }
  }

  /**
   * @see com.caltarex.proxylet.sms.ShortMessageResp#getMessageId()
   */
  public String getMessageId ()
  {
    if (response == null)
      return null;
    return response.getMessageId();
  }
  
  /**
   * @see com.caltarex.proxylet.sms.SmsResponse#getTransactionId()
   */
  public int getTransactionId ()
  {
    if (response == null)
      return -1;
    // The PDU sequence number serves as the transaction id, and -1 means there is no PDU.
    return response.getSequenceNumber() ;
  }

  public byte[] getBytes ()
  {
    if (response == null)
      return null ;
    try {
      // Encodes the whole PDU, so null comes back when a value it needs is not set.
      return response.getData().getBuffer();
    }
    catch (ValueNotSetException vnse) {
    	vnse.printStackTrace();
      return null ;
    }
  }

  /**
   * @see com.caltarex.proxylet.sms.ShortMessageResp#writeTo(OutputStream)
   */
  public void writeTo (OutputStream os)
      throws IOException
  {
    byte[] bytes = getBytes ();
    os.write (bytes);
    os.flush ();
  }
  
}
