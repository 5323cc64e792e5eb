/*
 * Stand-in for the platform's self-reconnecting dbase client: a DbaseLib that reopens its link to
 * the last address it was given whenever a call finds it closed, and adds put/update/list/ping.
 */
package com.caltarex.dbase.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

public class DbaseLibSafe extends DbaseLib {

	private static final String INSERT = "INSERT INTO dbase_entry (dbid, k, v, expires_at) VALUES (?, ?, ?, now() + make_interval(secs => ?))"
			+ " ON CONFLICT (dbid, k) DO NOTHING";

	private int maxAge;
	private boolean addressed;

	public DbaseLibSafe(int dbid) {
		super(dbid);
	}

	/** Connects at once; if the server cannot be reached yet, the first call tries again. */
	public DbaseLibSafe(String host, int port, int dbid, int maxAge) {
		super(dbid);
		this.maxAge = maxAge;
		try {
			connect(host, port);
		} catch (DbaseException e) {
			// the address is kept, link() retries
		}
	}

	public void connect(String host, int port) throws DbaseException {
		addressed = true;
		super.connect(host, port);
	}

	/** Throws unless the link is open and answers; never reconnects. */
	public void ping() throws DbaseException {
		try {
			if (conn == null || !conn.isValid(2))
				throw new DbaseException(-1, "not connected");
		} catch (SQLException e) {
			throw failed(e);
		}
	}

	/** Inserts a new entry; status -14 if the key exists. */
	public void put(byte[] key, byte[] value, int maxAge) throws DbaseException {
		if (write(INSERT, dbid, key, value, seconds(maxAge)) == 0)
			throw new DbaseException(-14, "key exists");
	}

	/** Replaces the value of an existing entry, keeping its expiry; status -13 if there is none. */
	public void update(byte[] key, byte[] value) throws DbaseException {
		if (write(UPDATE, value, dbid, key) == 0)
			throw new DbaseException(-13, "no such key");
	}

	/** Keys (byte[]) of this store that start with prefix, or all keys if prefix is null. */
	public Vector list(byte[] prefix) throws DbaseException {
		return call(c -> {
			Vector keys = new Vector();
			try (PreparedStatement ps = c.prepareStatement("SELECT k FROM dbase_entry WHERE dbid = ?")) {
				ps.setInt(1, dbid);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						byte[] k = rs.getBytes(1);
						if (prefix == null || k.length >= prefix.length && Arrays.equals(k, 0, prefix.length, prefix, 0, prefix.length))
							keys.add(k);
					}
				}
			}
			return keys;
		});
	}

	public void setMaxAge(int seconds) {
		maxAge = seconds;
	}

	public int getMaxAge() {
		return maxAge;
	}

	/**
	 * If the work failed because the open link had died (and was dropped), runs it once more over
	 * a new link; not on a listening link, whose LISTEN a new link would not have.
	 */
	<T> T call(Work<T> work) throws DbaseException {
		boolean retry = conn != null && mask == 0;
		try {
			return super.call(work);
		} catch (DbaseException e) {
			if (!retry || conn != null)
				throw e;
			return super.call(work);
		}
	}

	Connection link() throws DbaseException {
		if (conn == null && addressed)
			super.connect(host, port);
		return super.link();
	}
}
