package com.caltarex.sms.toolkit;

/**
 * Callbacks that DBListenerMonitor invokes on its own thread with the raw key and value bytes of
 * each cache event.
 */
public interface DBListener
{

  /**
   * method handleDBUpdateEvent
   * 
   * @param dialog
   * @param message
   */
  public void handleDBUpdateEvent(byte[] dialog, byte[] message);

  /**
   * method handleDBCreateEvent
   * 
   * @param dialog
   * @param message
   */
  public void handleDBCreateEvent(byte[] dialog, byte[] message);

  /**
   * method handleDBRemoveEvent
   * 
   * @param dialog
   * @param message
   */
  public void handleDBRemoveEvent(byte[] dialog, byte[] message);

}
