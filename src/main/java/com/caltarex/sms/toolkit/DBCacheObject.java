/*
 * Stores Java objects in a DbaseLibSafe-backed cache under string keys. Each value is the object's
 * Java serialization prefixed with an 8-byte big-endian write time. putObject serializes through
 * serializeWithDate and inserts with the expiration delay; it falls back to update when the key
 * exists, or removes the key when given null. getObject reads the bytes and strips the prefix
 * through deserializeWithDate. remove and putObject connect lazily to host and port when dblib
 * reports no connection, and most dblib calls run inside synchronized blocks on dblib, which
 * serves as the lock between threads.
 */
package com.caltarex.sms.toolkit;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.dbase.api.DbaseException;
import com.caltarex.dbase.api.DbaseLibSafe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DBCacheObject
{
  /**
   * Client used by every method and the monitor for their synchronized blocks; it is assigned by
   * the three-argument constructor, which the other constructor chains to.
   */
  protected DbaseLibSafe dblib = null;
  private int            port;
  private int            dbid;
  private String         host;
  /**
   * Delay passed on each put; the setter and the second constructor keep it in step with dblib's
   * max age, but getExpirationDelay reads the max age from dblib instead of this field.
   */
  private int            expirationDelay = 0;

  public DBCacheObject(int port, String host, int dbid)
  {
    this.port = port;
    this.host = host;
    this.dbid = dbid;
    // dblib is built with the field's current value, which is still 0 here even when the
    // four-argument constructor is the caller.
    dblib = new DbaseLibSafe(host, port, dbid, expirationDelay);
  }

  public DBCacheObject(int port, String host, int dbid, int expirationDelay)
  {
    this(port, host, dbid);
    this.expirationDelay = expirationDelay;
    // The chained constructor already built dblib with a delay of 0, so the max age must be set
    // again for the requested delay to take effect.
    dblib.setMaxAge(expirationDelay);
  }

  public void setExpirationDelay(int expirationDelay)
  {
    this.expirationDelay = expirationDelay;
    dblib.setMaxAge(expirationDelay);
  }

  public int getExpirationDelay()
  {
    // Reports whatever max age dblib holds, not the field.
    return dblib.getMaxAge();
  }

  public void remove(String key) throws DbaseException
  {
    // A null key is ignored silently rather than reported.
    if (key == null)
      return;
    synchronized (dblib)
    {
      // Connection check and connect run under the same lock as the removal, so no other thread
      // uses dblib in between; a failed connect is logged and rethrown as the original
      // DbaseException, whereas putObject wraps it in an IOException.
      if (!dblib.isConnected())
      {
        try
        {
          dblib.connect(host, port);
        }
        catch (DbaseException e)
        {
          if (Traces.def.isEnabled(4))
            Traces.def.logWarn("Cannot remove entry with key: " + key
                + " from DBCache because connection to DBCache failed: " + e);
          throw e;
        }
      }
      try
      {
        // Key bytes use the platform default charset, as in putObject and getObject, so all three
        // address the same entry; any DbaseException is rethrown, with no special case for a
        // missing key as putObject has.
        dblib.remove(key.getBytes());
      }
      catch (DbaseException e)
      {
        if (Traces.def.isEnabled(4))
          Traces.def.logWarn("Cannot remove entry with key: " + key
              + " from DBCache: " + e);
        throw e;
      }
    }
  }

  public void finalize()
  {
    // Called by the garbage collector; it disconnects only when a connection is open.
    synchronized (dblib)
    {
      if (dblib != null && dblib.isConnected())
        dblib.disconnect();
    }
  }

  /**
   * Serializes obj in memory and returns the bytes, or null when writing fails, for example with a
   * NotSerializableException, which is an IOException. Failures to close the streams in finally
   * are only logged, so they never change the result.
   */
  protected static byte[] serialize(Object obj)
  {
    byte[] serializedObj = null;
    ByteArrayOutputStream byteArrayOutputStream = null;
    ObjectOutputStream objectOutputStream = null;
    try
    {
      byteArrayOutputStream = new ByteArrayOutputStream();
      objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
      objectOutputStream.writeObject(obj);
      serializedObj = byteArrayOutputStream.toByteArray();
    }
    catch (IOException ioe)
    {
      if (Traces.def.isEnabled(4))
        Traces.def.logWarn("Exception occured during object serialization: "
            + obj + ": " + ioe);
      return null;
    }
    finally
    {
      if (objectOutputStream != null)
      {
        try
        {
          objectOutputStream.close();
        }
        catch (IOException ioe)
        {
          if (Traces.def.isEnabled(7))
            Traces.def
                .logDebug("Exception occured during object serialization: cannot close objectOutputStream: "
                    + ioe);
        }
      }
      if (byteArrayOutputStream != null)
      {
        try
        {
          byteArrayOutputStream.close();
        }
        catch (IOException ioe)
        {
          if (Traces.def.isEnabled(7))
            Traces.def
                .logDebug("Exception occured during object serialization: cannot close byteArrayOutputStream:"
                    + ioe);
        }
      }
    }
    if (serializedObj == null)
      return null;
    return serializedObj;
  }

  protected static byte[] serializeWithDate(Object obj)
  {
    byte[] serializedObj = serialize(obj);
    if (serializedObj == null)
      return null;
    // Layout is 8 bytes of System.currentTimeMillis in big-endian order, then the serialized
    // object; a 50-byte serialization yields a 58-byte array with the object starting at index 8.
    byte[] serializedObjWithDate = new byte[serializedObj.length + 8];
    setDate(serializedObjWithDate, System.currentTimeMillis());
    java.lang.System.arraycopy(serializedObj, 0, serializedObjWithDate, 8,
        serializedObj.length);
    return serializedObjWithDate;
  }

  protected static Object deserialize(byte[] bytes)
  {
    ByteArrayInputStream byteArrayInputStream = null;
    ObjectInputStream objectInputStream = null;
    try
    {
      // I/O and unknown-class failures return null instead of throwing; other exceptions propagate
      // to the caller.
      byteArrayInputStream = new ByteArrayInputStream(bytes);
      objectInputStream = new ObjectInputStream(byteArrayInputStream);
      return objectInputStream.readObject();
    }
    catch (IOException ioe)
    {
      if (Traces.def.isEnabled(4))
        Traces.def.logWarn("Exception occured during byte array deserialization : "
            + bytes + ": " + ioe);
      return null;
    }
    catch (ClassNotFoundException e)
    {
      if (Traces.def.isEnabled(4))
        Traces.def.logWarn("Deserialized object class not found: " + e);
      return null;
    }
    finally
    {
      if (byteArrayInputStream != null)
      {
        try
        {
          byteArrayInputStream.close();
        }
        catch (IOException ioe)
        {
          if (Traces.def.isEnabled(7))
            Traces.def
                .logDebug("Exception occured during object deserialization: cannot close byteArrayOutputStream: "
                    + ioe);
        }
      }
      if (objectInputStream != null)
      {
        try
        {
          objectInputStream.close();
        }
        catch (IOException ioe)
        {
          if (Traces.def.isEnabled(7))
            Traces.def
                .logDebug("Exception occured during object deserialization: cannot close objectOutputStream: "
                    + ioe);
        }
      }
    }
  }

  protected static Object deserializeWithDate(byte[] bytes)
  {
    // Drops the 8-byte timestamp written by serializeWithDate and decodes the rest; getDate can
    // read that timestamp from the same array. An array shorter than 8 bytes gives a negative size
    // and throws, which getObject turns into null.
    byte[] b = new byte[bytes.length - 8];
    java.lang.System.arraycopy(bytes, 8, b, 0, bytes.length - 8);
    return deserialize(b);
  }

  public void putObject(String key, Object object) throws IOException
  {
    if (key == null)
      return;
    synchronized (dblib)
    {
      if (!dblib.isConnected())
      {
        try
        {
          dblib.connect(host, port);
        }
        catch (DbaseException e)
        {
          if (Traces.def.isEnabled(4))
            Traces.def.logWarn("Cannot get entry with key: " + key
                + " from DBCache because connection to DBCache failed: " + e);
          throw new IOException("Cannot connect to the DBCache");
        }
      }
    }
    // The connection lock is already released here; each later dblib access takes it again
    // separately.
    byte[] tmp = key.getBytes();
    // Null means delete: a missing key (ENOENT) is accepted, so deleting an absent entry succeeds,
    // while any other status becomes an IOException.
    if (object == null)
    {
      try
      {
        synchronized (dblib)
        {
          dblib.remove(tmp);
        }
      }
      catch (DbaseException e)
      {
        if (e.getStatus() != -13/* ENOENT */)
        {
          if (Traces.def.isEnabled(4))
            Traces.def
                .logWarn("Failed to remove entry from ObjectCache. Error status is: "
                    + e.getStatus() + ". Message is: " + e.getMessage());
          throw new IOException(
              "Failed to remove entry from ObjectCache. Error status is: "
                  + e.getStatus() + ". Message is: " + e.getMessage());
        }
      }
    }
    else
    {
      byte[] bytes = serializeWithDate(object);
      // Serialization failure is reported as an IOException naming the key and value, so nothing
      // is written.
      if (bytes == null)
        throw new IOException("Cannot serialize object for key: " + key + " - value is: " + object);

      try
      {
        synchronized (dblib)
        {
          // high bit marks the expiration delay as relative
          dblib.put(tmp, bytes, 0x80000000 | expirationDelay);
        }
      }
      catch (com.caltarex.dbase.api.DbaseException e)
      {
        // An existing key makes the insert fail, so the value is overwritten with update, which is
        // given only key and bytes, not the delay; if update also fails, its status is reported
        // together with the message of the original put failure.
        if (e.getStatus() == -14/* EEXIST */)
        {
          try
          {
            dblib.update(tmp, bytes);
          }
          catch (com.caltarex.dbase.api.DbaseException e2)
          {
            if (Traces.def.isEnabled(4))
              Traces.def
                  .logWarn("Failed to update entry in ObjectCache. Key is: "
                      + key + " - value is: " + object
                      + " - error status is: " + e2.getStatus()
                      + " - reason is: " + e.getMessage());
            throw new IOException(
                "Failed to update entry in ObjectCache. Key is: " + key
                    + " - value is: " + object + " - error status is: "
                    + e2.getStatus() + " - reason is: " + e.getMessage());
          }
        }
        else
        {
          if (Traces.def.isEnabled(4))
            Traces.def.logWarn("Failed to add entry in ObjectCache. Key is: "
                + key + " - value is: " + object + " - error status is: "
                + e.getStatus() + " - reason is: " + e.getMessage());
          throw new IOException("Failed to add entry in ObjectCache. Key is: "
              + key + " - value is: " + object + " - error status is: "
              + e.getStatus() + " - reason is: " + e.getMessage());
        }
      }
    }
  }

  public Object getObject(String key) throws IOException
  {
    byte[] bytes = null;
    if (key == null)
      return null;
    try
    {
      // Failures other than a missing key are only logged; bytes stays null and the method returns
      // null, the same as for an absent entry.
      bytes = dblib.get(key.getBytes());
    }
    catch (com.caltarex.dbase.api.DbaseException e)
    {
      if (e.getStatus() == -13/* ENOENT */)
        return null;
      if (Traces.def.isEnabled(4))
        Traces.def.logWarn("Cannot retrieve object from ObjectCache: " + e);
    }
    // An empty value is treated like an absent one.
    if (bytes != null && bytes.length != 0)
    {
      try
      {
        return deserializeWithDate(bytes);
      }
      catch (Exception e)
      {
        // Any decoding exception, such as a value shorter than the 8-byte prefix, yields null.
        if (Traces.def.isEnabled(7))
          Traces.def
              .logWarn("Cannot deserialize object from ObjectCache for key: "
                  + key);
        return null;
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * Writes l into buf[0..7], most significant byte first, and leaves later bytes untouched; for l
   * = 0x0102 it sets buf[6] = 1 and buf[7] = 2, with zeros before them. buf needs at least 8
   * bytes.
   */
  public static void setDate(byte[] buf, long l)
  {
    buf[0] = (byte) ((l >>> 56) & 0xFF);
    buf[1] = (byte) ((l >>> 48) & 0xFF);
    buf[2] = (byte) ((l >>> 40) & 0xFF);
    buf[3] = (byte) ((l >>> 32) & 0xFF);
    buf[4] = (byte) ((l >>> 24) & 0xFF);
    buf[5] = (byte) ((l >>> 16) & 0xFF);
    buf[6] = (byte) ((l >>> 8) & 0xFF);
    buf[7] = (byte) ((l >>> 0) & 0xFF);
  }

  /**
   * Inverse of setDate that returns 0 for a null or shorter-than-8 buffer. buf[0] is not masked,
   * so a negative byte sign-extends, but the seven 8-bit shifts push those extra bits out of the
   * long; buf[0] = -1 leaves only 0xFF in the top byte.
   */
  public static long getDate(byte[] buf)
  {
    if (buf == null || buf.length < 8)
      return 0;
    long l = 0L;

    l = l | buf[0];
    l = l << 8;
    l = l | (0xff & buf[1]);
    l = l << 8;
    l = l | (0xff & buf[2]);
    l = l << 8;
    l = l | (0xff & buf[3]);
    l = l << 8;
    l = l | (0xff & buf[4]);
    l = l << 8;
    l = l | (0xff & buf[5]);
    l = l << 8;
    l = l | (0xff & buf[6]);
    l = l << 8;
    l = l | (0xff & buf[7]);
    return l;
  }

  /**
   * Round-trips the current time through setDate and getDate and prints both; the 10-byte buffer
   * of 1s shows in its last two entries that setDate writes only the first 8.
   */
  public static void main(String[] args) throws Exception
  {
    byte[] b = new byte[10];
    for (int i = 0; i < b.length; i++)
      b[i] = 1;
    long now = System.currentTimeMillis();
    System.out.println("Setting now: " + now + " as binary string: "
        + Long.toBinaryString(now));
    setDate(b, now);
    for (int i = 0; i < b.length; i++)
      System.out.println("b[" + i + "]=" + b[i]);
    long l = getDate(b);
    System.out.println("Created long: " + l + " as binary string: "
        + Long.toBinaryString(l));
  }

}
