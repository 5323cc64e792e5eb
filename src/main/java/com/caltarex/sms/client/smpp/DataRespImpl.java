/*
 * Carries the reply to a data_sm PDU. It reuses the message id and status handling of
 * SubmitRespImpl and adds four extra delivery fields: failure reason, network error code,
 * additional status text and DPF result. Each extra field is a plain getter and setter pair.
 */
package com.caltarex.sms.client.smpp;

import org.smpp.pdu.DataSMResp;
import com.caltarex.proxylet.sms.client.DataResp;
import com.caltarex.proxylet.sms.client.NetworkErrorCode;

public class DataRespImpl
  extends SubmitRespImpl
  implements DataResp
{
  private int deliveryFailureReason;
  private NetworkErrorCode networkErrorCode;
  private String additionalStatusInfoText;
  private int dpfResult;

  public DataRespImpl()
  {
    super();
  }

  /**
   * Copies only the command status and the message id from the PDU, and the id passes through
   * SubmitRespImpl's numeric conversion when that is on. The four extra fields keep their
   * defaults, 0 or null, until their setters are called.
   */
  public DataRespImpl(DataSMResp dataResp)
  {
    setStatus(dataResp.getCommandStatus());
    setMessageId(dataResp.getMessageId());
  }

  public int getDeliveryFailureReason()
  {
    return deliveryFailureReason;
  }

  public void setDeliveryFailureReason(int deliveryFailureReason)
  {
    this.deliveryFailureReason = deliveryFailureReason;
  }

  public NetworkErrorCode getNetworkErrorCode()
  {
    return networkErrorCode;
  }

  public void setNetworkErrorCode(NetworkErrorCode networkErrorCode)
  {
    this.networkErrorCode = networkErrorCode;
  }

  public String getAdditionalStatusInfoText()
  {
    return additionalStatusInfoText;
  }

  public void setAdditionalStatusInfoText(String additionalStatusInfoText)
  {
    this.additionalStatusInfoText = additionalStatusInfoText;
  }

  public int getDpfResult()
  {
    return dpfResult;
  }

  public void setDpfResult(int dpfResult)
  {
    this.dpfResult = dpfResult;
  }
}
