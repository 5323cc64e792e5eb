/*
 * Stand-in for the platform's fast cache client: numbered tables of byte keys and values kept by
 * the same PostgreSQL store as DbaseLib (a table number is a dbid of dbase_entry).
 */
package com.caltarex.dbase.api;

import alcatel.tess.hometop.gateways.GWUtils;

/**
 * Finds its server through GWUtils.getDbaseAddress()/getDbasePort(). A max age is a number of
 * seconds from now, null for none; expiry then works as in DbaseLib. A lost link is reopened as
 * DbaseLibSafe does.
 */
public class FastCache {

	private static final String UPDATE_TIMER = "UPDATE dbase_entry SET v = ?, expires_at = now() + make_interval(secs => ?),"
			+ " expiry_notified = false WHERE dbid = ? AND k = ?";

	/** Reaches the store through a DbaseLibSafe whose own dbid is unused: every call names its table. */
	private final DbaseLibSafe db = new DbaseLibSafe(0);

	public FastCache() throws FastCacheException {
		try {
			db.connect(GWUtils.getDbaseAddress(), GWUtils.getDbasePort());
		} catch (DbaseException e) {
			throw new FastCacheException(e.getMessage());
		}
	}

	/** The instance name only labels this client; the server is the one GWUtils names. */
	public FastCache(String instanceName) throws FastCacheException {
		this();
	}

	/** Stores the entry, replacing any entry of that key. */
	public void put(int table, byte[] key, byte[] value, Integer maxAge) throws FastCacheException {
		write(DbaseLib.UPSERT, table, key, value, maxAge);
	}

	/** The value of the entry, or null if there is none. */
	public byte[] get(int table, byte[] key) throws FastCacheException {
		synchronized (db) {
			try {
				return db.select(table, key);
			} catch (DbaseException e) {
				throw new FastCacheException(e.getMessage());
			}
		}
	}

	/**
	 * Replaces the value of an existing entry. With restartTimer the entry expires maxAge seconds
	 * from now (never if null); without, it keeps its expiry and maxAge is not used.
	 */
	public void update(int table, byte[] key, byte[] value, Integer maxAge, boolean restartTimer) throws FastCacheException {
		int rows = restartTimer ? write(UPDATE_TIMER, value, maxAge, table, key) : write(DbaseLib.UPDATE, value, table, key);
		if (rows == 0)
			throw new FastCacheException("no entry to update in table " + table);
	}

	/** Removes the entry; nothing happens if there is none. */
	public void remove(int table, byte[] key) throws FastCacheException {
		write(DbaseLib.DELETE, table, key);
	}

	private int write(String sql, Object... params) throws FastCacheException {
		synchronized (db) {
			try {
				return db.write(sql, params);
			} catch (DbaseException e) {
				throw new FastCacheException(e.getMessage());
			}
		}
	}
}
