/*
 * Runs as a thread that subscribes to create, update and remove events of the database entry given
 * to the constructor. It passes each event's key and value to every registered DBListener in
 * registration order. run reconnects in an endless loop, pausing 2 seconds after any failure.
 * Listeners are added and removed through synchronized methods, while dispatch happens on the
 * monitor's own thread.
 */
package com.caltarex.sms.toolkit;

import alcatel.tess.hometop.gateways.GWUtils;

import com.caltarex.dbase.api.DbaseEvent;
import com.caltarex.dbase.api.DbaseLib;

import java.util.ArrayList;

public class DBListenerMonitor extends Thread
{

  /**
   * Holds DBListener instances; duplicates are allowed, and unregisterListener drops only the
   * first match.
   */
  private ArrayList listeners = new ArrayList();
  private int dbEntry;

  /**
   * Constructor DBListenerMonitor with dbEntry
   * 
   * @param dbEntry
   */
  public DBListenerMonitor(int dbEntry)
  {
    this.dbEntry = dbEntry;
  }

  /**
   * method registerListener
   * 
   * @param listener
   */
  public synchronized void registerListener(DBListener listener)
  {
    listeners.add(listener);
  }

  /**
   * method unregisterListener
   * 
   * @param listener
   */
  public synchronized void unregisterListener(DBListener listener)
  {
    listeners.remove(listener);
  }

  private void handleCreateEvent(DbaseEvent event)
  {
    for (int i = 0; i < listeners.size(); i++)
    {
      ((DBListener) (listeners.get(i)))
          .handleDBCreateEvent(event.getKey(), event.getValue());
    }
  }

  private void handleUpdateEvent(DbaseEvent event)
  {
    for (int i = 0; i < listeners.size(); i++)
    {
      ((DBListener) (listeners.get(i)))
          .handleDBUpdateEvent(event.getKey(), event.getValue());
    }
  }

  private void handleRemoveEvent(DbaseEvent event)
  {
    for (int i = 0; i < listeners.size(); i++)
    {
      ((DBListener) (listeners.get(i)))
          .handleDBRemoveEvent(event.getKey(), event.getValue());
    }
  }

  /**
   * method run
   */
  public void run()
  {
    DbaseLib dbase = new DbaseLib(dbEntry);
    while (true)
    {
      try
      {
        // Each pass of the outer loop fetches address and port from GWUtils again, opens a new
        // connection and subscribes with mask 7, which is 1 | 2 | 4, the three event codes tested
        // below.
        dbase.connect(GWUtils.getDbaseAddress(), GWUtils.getDbasePort());
        // listen to create, update and remove events
        dbase.listen(7);
        while (true)
        {
          // Events with any other code are dropped, and an exception thrown by a listener ends the
          // inner loop just like a connection error.
          DbaseEvent event = dbase.getEvent();
          if (event.getEvent() == 2/* TD_EVENT_UPDATE */)
          {
            handleUpdateEvent(event);
          }
          else if (event.getEvent() == 1/* TD_EVENT_CREATE */)
          {
            handleCreateEvent(event);
          }
          else if (event.getEvent() == 4/* TD_EVENT_REMOVE */)
          {
            handleRemoveEvent(event);
          }
        }
      }
      catch (Exception e)
      {

      }
      // Any exception from connect, listen, getEvent or a listener ends up here. The connection is
      // closed and the thread waits 2000 ms before reconnecting; an interrupt during the sleep is
      // ignored as well.
      dbase.disconnect();
      try
      {
        sleep(2000);
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Prints each event's key and value decoded with the platform default charset.
   */
  private final class Test implements DBListener
  {
    /**
     * Method DBListener.handleDBCreateEvent
     * 
     * @param key
     * @param value
     */
    public void handleDBCreateEvent(byte[] key, byte[] value)
    {
      System.out.println("Handling create event: key ->" + new String(key)
          + ". Value ->" + new String(value) + ".");
    }

    /**
     * Method DBListener.handleDBUpdateEvent
     * 
     * @param key
     * @param value
     */
    public void handleDBUpdateEvent(byte[] key, byte[] value)
    {
      System.out.println("Handling update event: key ->" + new String(key)
          + ". Value ->" + new String(value) + ".");
    }

    /**
     * Method DBListener.handleDBRemoveEvent
     * 
     * @param key
     * @param value
     */
    public void handleDBRemoveEvent(byte[] key, byte[] value)
    {
      System.out.println("Handling remove event: key ->" + new String(key)
          + ". Value ->" + new String(value) + ".");
    }
  }
}
