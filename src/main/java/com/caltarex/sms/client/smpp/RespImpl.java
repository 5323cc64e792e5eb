package com.caltarex.sms.client.smpp;

/**
 * Common base of the responses returned by the SMPP client. The status starts at 0, meaning
 * success, so a response whose status is never set counts as accepted.
 */
public abstract class RespImpl
{
  private int status = 0;

  public RespImpl()
  {
  }

  /**
   * 0 on success, otherwise the command status the SMSC answered with.
   */
  public int getStatus()
  {
    return status;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }
}
