package com.caltarex.sms.exceptions;

/**
 * Exception used if no available slot exist.
 */
public class NoFreeMuxSocketException
  extends Exception
{
  /**
   * Checked exception carrying only a message; callers must catch or declare it.
   */
  public NoFreeMuxSocketException(String msg)
  {
    super(msg);
  }
}
