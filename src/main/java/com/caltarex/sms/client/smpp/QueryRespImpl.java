package com.caltarex.sms.client.smpp;

import org.smpp.pdu.QuerySMResp;
import com.caltarex.proxylet.sms.client.QueryResp;

/**
 * Response to a query_sm. The message state uses the SMPP values: 1 enroute, 2 delivered,
 * 3 expired, 4 deleted, 5 undeliverable, 6 accepted, 7 unknown, 8 rejected.
 */
public class QueryRespImpl
  extends RespImpl
  implements QueryResp
{
  private String messageId;
  /**
   * Empty while the message has not reached a final state.
   */
  private String finalDate;
  private int messageState;
  private int errorCode;

  /**
   * Copies the status and the four fields of the PDU; state and error code are read as unsigned
   * bytes.
   */
  public QueryRespImpl(QuerySMResp resp)
  {
    setStatus(resp.getCommandStatus());
    this.messageId = resp.getMessageId();
    this.finalDate = resp.getFinalDate();
    this.messageState = resp.getMessageState() & 0xFF;
    this.errorCode = resp.getErrorCode() & 0xFF;
  }

  public String getMessageId()
  {
    return messageId;
  }

  public String getFinalDate()
  {
    return finalDate;
  }

  public int getMessageState()
  {
    return messageState;
  }

  /**
   * The network error code.
   */
  public int getErrorCode()
  {
    return errorCode;
  }

  public String toString()
  {
    return "status: " + getStatus() + "\nmessage id: " + messageId + "\nfinal date: " + finalDate
      + "\nmessage state: " + messageState + "\nerror code: " + errorCode;
  }
}
