package com.caltarex.sms.toolkit;

import com.caltarex.dbase.api.DbaseException;
import com.caltarex.dbase.api.DbaseLibSafe;
import com.caltarex.proxylet.sms.ShortMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Random;

/**
 * 
 * Class handling connection with the DBCache
 * 
 */
public class DBConnection
{

  private DbaseLibSafe dblib;
  private String dbhost;
  private int dbport;
  private int dbid;
  private Random rand = new Random();

  private static final String CHANNEL_END = "-";

  /**
   * constructor DBConnection
   */
  public DBConnection(String host, int port, int dbid)
  {
    this.dbhost = host;
    this.dbport = port;
    this.dbid = dbid;
    // dblib gets only the id. Host and port are supplied later through connect().
    this.dblib = new DbaseLibSafe(dbid);
  }

  /**
   * method storeMessageInDB. The key used to store the ShortMessage in the
   * DBCache is set to: the sourceChannelName followed by "-" followed by a
   * random int.
   * 
   * @param dialog
   * @param message
   * @return boolean
   */
  public boolean storeMessageInDB(String dialog, ShortMessage message)
  {
    // rand.nextInt() can be negative, giving keys like "chan--42". A key that already exists makes
    // the put fail, and with update false this method returns false.
    String key = message.getChannel() + CHANNEL_END + rand.nextInt();
    return setMessageInDB(key.getBytes(), message, false);
  }

  /**
   * method updateMessageInDB
   * 
   * @param dialog
   * @param message
   * @return boolean
   */
  public boolean updateMessageInDB(byte[] dialog, ShortMessage message)
  {
    return setMessageInDB(dialog, message, true);
  }

  /**
   * method setMessageInDB
   * 
   * @param key
   * @param message
   * @param update
   * @return boolean
   */
  public boolean setMessageInDB(byte[] key, ShortMessage message, boolean update)
  {
    // A failed ping triggers a reconnect before every write.
    if (!checkLink())
    {
      connect();
    }

    ByteArrayOutputStream byteArrayOutputStream = null;
    byte[] tmp = null;
    try
    {

      byteArrayOutputStream = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(byteArrayOutputStream);
      out.writeObject(message);
      out.flush();
      tmp = byteArrayOutputStream.toByteArray();
      byteArrayOutputStream.close();

    }
    catch (IOException e)
    {
      e.printStackTrace();
      return false;
    }

    try
    {
      synchronized (dblib)
      {
        dblib.put(key, tmp, 0);
      }
    }
    catch (DbaseException e)
    {
      // In insert mode, any put failure, including an existing key, returns false; in update
      // mode, any failure but an existing key does.
      if (!update || e.getStatus() != -14/* EEXIST */)
      {
        e.printStackTrace();
        return false;
      }
      else
      {
        // In update mode, only an existing key (status -14) falls back to update.
        if (e.getStatus() == -14/* EEXIST */)
        {
          try
          {
            synchronized (dblib)
            {
              dblib.update(key, tmp);
            }
          }
          catch (DbaseException e1)
          {
            e1.printStackTrace();
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * method remove
   * 
   * @param dialog
   * @return boolean
   */
  public boolean remove(String dialog)
  {
    // Reconnects when the ping fails, the same as in setMessageInDB.
    if (!checkLink())
    {
      connect();
    }
    try
    {
      synchronized (dblib)
      {
        dblib.remove(dialog.getBytes());
      }
    }
    catch (DbaseException e)
    {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * method remove
   * 
   * @param dialog
   * @return boolean
   */
  public boolean remove(byte[] dialog)
  {
    if (!checkLink())
    {
      connect();
    }
    try
    {
      synchronized (dblib)
      {
        dblib.remove(dialog);
      }
    }
    catch (DbaseException e)
    {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * method connect
   * 
   * @return boolean
   */
  public boolean connect()
  {
    try
    {
      dblib.connect(dbhost, dbport);
    }
    catch (DbaseException e)
    {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * method disconnect
   */
  public void disconnect()
  {
    dblib.disconnect();

  }

  /**
   * method checkLink checks object is connected to DBCache
   * 
   * @return boolean
   */
  public boolean checkLink()
  {
    // Any exception thrown by ping, not only DbaseException, is reported as a lost link.
    try
    {
      synchronized (dblib)
      {
        dblib.ping();
      }
    }
    catch (Exception e)
    {
      return false;
    }
    return true;
  }

}
