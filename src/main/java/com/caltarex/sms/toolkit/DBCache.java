package com.caltarex.sms.toolkit;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.dbase.api.DbaseException;
import com.caltarex.dbase.api.DbaseLib;

/**
 * This class may be used in proxylets to connect to an existing xsi cache and
 * store/retrieve entries to/from this cache. Usage:
 *
 * <xmp> import com.caltarex.proxylet.sms.SMSProxylet; import
 * com.caltarex.sms.toolkit.DBCache;
 *
 * public class MyProxylet extends SMSProxylet { DBCache dbcache;
 *
 * public void init() { super.init(); ... dbcache = new DBCache(...); } } </xmp>
 */
public class DBCache {

  /**
   * Every operation locks on this instance. The connection is opened lazily by whichever operation
   * first finds it disconnected.
   */
  protected DbaseLib dblib = null;
  private int port;
  private int dbid;
  private String host;

  // expiration delay passed along with every stored entry
  private int expirationDelay = 0;
  
  /**
   * Constructs a new cache. An internal dblib instance is created.
   * 
   * @param port
   *          the XSI port to connect to
   * @param host
   *          the XSI host to connect to
   * @param dbid
   *          the database to connect to.
   */
  public DBCache(int port, String host, int dbid) {
    this.port = port;
    this.host = host;
    this.dbid = dbid;
    // No connection is made here; host and port are used on the first remove, get or put.
    dblib = new DbaseLib(dbid);
  }

  /**
   * Constructs a new cache. An internal dblib instance is created.
   * 
   * @param port
   *          the XSI port to connect to
   * @param host
   *          the XSI host to connect to
   * @param dbid
   *          the database to connect to.
   * @param expirationDelay
   *          the expiration delay for this cache. This delay is
   *          applied to any stored entry.
   */
  public DBCache(int port, String host, int dbid, int expirationDelay) {
    this(port, host, dbid);
    // With the three-argument constructor the delay stays 0; either value is passed as-is to
    // forceUpdate.
    this.expirationDelay = expirationDelay;
  }

  /**
   * Removes an entry from the cache.
   * 
   * @param key
   *          the key of the entry to remove.
   * @exception DbaseException
   *              if the remove operation failed.
   */
  public void remove(String key) throws DbaseException
  {
      // A null key is ignored without trying to connect.
      if (key == null) return;
      // Checking and connecting inside the lock stops two threads from both trying to connect.
      synchronized(dblib)
      {
          if (!dblib.isConnected())
          {
	      try {
		  dblib.connect(host, port);
	      } catch (DbaseException e) {
		  if (Traces.def.isEnabled(4)) {
		      Traces.def.logWarn("Cannot remove entry with key: " + key + " from DBCache because " +
					 "connection to DBCache failed: " + e);
		  }
		  // The failure is rethrown after logging; a later call tries again while isConnected
		  // reports false.
		  throw e;
	      }
          }
          try {
	      // getBytes uses the platform default charset, so keys with non-ASCII characters must be
	      // encoded the same way by every reader and writer.
	      dblib.remove(key.getBytes());
	  } catch (DbaseException e) {
	      if (Traces.def.isEnabled(4)) {
		  Traces.def.logWarn("Cannot remove entry with key: " + key + " from DBCache: " + e);
	      }
	      throw e;
	  }
      }
  }

  public byte[] get(String key) throws DbaseException {
      // A null key returns null, the same value a caller may get for a missing entry.
      if (key == null) return null;
      synchronized (dblib)
      {
          if (!dblib.isConnected())
	  {
	      try {
		  dblib.connect(host, port);
	      } catch (DbaseException e) {
		  if (Traces.def.isEnabled(4)) {
		      Traces.def.logWarn("Cannot get entry with key: " + key + " from DBCache because " +
					 "connection to DBCache failed: " + e);
		  }
		  throw e;
	      }
	  }
	  try {
	      return dblib.get(key.getBytes());  
	  } catch (DbaseException e) {
	      if (Traces.def.isEnabled(4)) {
		  Traces.def.logWarn("Cannot get entry with key: " + key + " from DBCache: " + e);
	      }
	      throw e;
          }
      }
  }

  /**
   * Stores an entry in the database.
   * 
   * @param key
   *          the key in the database to use to store data.
   * @param value
   *          the data to store in the backend database.
   * @exception DbaseException
   *              if the forceUpdate operation failed.
   */
  public void put(String key, byte[] value) throws DbaseException
  {
      if (key == null) return;
      synchronized(dblib)
      {
          // This if has no braces and covers only the connect try/catch; the update below runs
          // whether or not a connect was needed.
          if (!dblib.isConnected())
              try {
		  dblib.connect(host, port);
	      } catch (DbaseException e) {
		  if (Traces.def.isEnabled(4)) {
		      Traces.def.logWarn("Cannot store entry with key: " + key + " in the DBCache because " +
					 "connection to DBCache failed: " + e);
		  }
		  throw e;
	      }
          try {
	      // Every entry is stored with the delay given at construction.
	      dblib.forceUpdate(key.getBytes(), value, this.expirationDelay);
	  } catch (DbaseException e) {
	      if (Traces.def.isEnabled(4)) {
		  Traces.def.logWarn("Cannot store entry with key: " + key + " in the DBCache: " + e);
	      }
	      throw e;
          }
      }
  }
   
}
