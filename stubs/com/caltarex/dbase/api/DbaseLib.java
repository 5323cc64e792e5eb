/*
 * Stand-in for the platform's dbase client: one numbered store of the networked key/value server,
 * here the rows of table dbase_entry (stubs/dbase/schema.sql) in PostgreSQL, reached over JDBC.
 */
package com.caltarex.dbase.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.postgresql.PGConnection;
import org.postgresql.PGNotification;

/**
 * Database name, user and password come from the system properties dbase.name, dbase.user and
 * dbase.password (defaults dbase, postgres, postgres). Max ages: 0 never expires, 0x80000000 | n
 * expires n seconds from now (n = 0: never), any other value is an absolute time in seconds since
 * the epoch. A sweeper thread per JVM and server marks entries past their time, which raises event
 * 16 while the entry still exists; an entry nobody removed goes 30 seconds later.
 */
public class DbaseLib {

	static final String UPDATE = "UPDATE dbase_entry SET v = ? WHERE dbid = ? AND k = ?";
	static final String DELETE = "DELETE FROM dbase_entry WHERE dbid = ? AND k = ?";
	static final String UPSERT = "INSERT INTO dbase_entry (dbid, k, v, expires_at) VALUES (?, ?, ?, now() + make_interval(secs => ?))"
			+ " ON CONFLICT (dbid, k) DO UPDATE SET v = excluded.v, expires_at = excluded.expires_at, expiry_notified = false";

	private static final Set<String> swept = ConcurrentHashMap.newKeySet();

	final int dbid;
	Connection conn;
	String host;
	int port;
	int mask;
	private final LinkedList<PGNotification> pending = new LinkedList<>();

	public DbaseLib(int dbid) {
		this.dbid = dbid;
	}

	public void connect(String host, int port) throws DbaseException {
		disconnect();
		this.host = host;
		this.port = port;
		try {
			conn = open(host, port);
		} catch (SQLException e) {
			throw new DbaseException(-1, "cannot connect to " + host + ":" + port + ": " + e.getMessage());
		}
	}

	public boolean isConnected() {
		return conn != null;
	}

	public void disconnect() {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				// the link is dropped either way
			}
		}
		conn = null;
		mask = 0;
		pending.clear();
	}

	public void remove(byte[] key) throws DbaseException {
		if (write(DELETE, dbid, key) == 0)
			throw new DbaseException(-13, "no such key");
	}

	public byte[] get(byte[] key) throws DbaseException {
		byte[] value = select(dbid, key);
		if (value == null)
			throw new DbaseException(-13, "no such key");
		return value;
	}

	public void forceUpdate(byte[] key, byte[] value, int maxAge) throws DbaseException {
		write(UPSERT, dbid, key, value, seconds(maxAge));
	}

	/** Subscribes this connection to the events of its store whose code is in eventMask. */
	public void listen(int eventMask) throws DbaseException {
		call(c -> {
			try (Statement s = c.createStatement()) {
				s.execute("LISTEN dbase");
			}
			mask = eventMask;
			return null;
		});
	}

	/**
	 * Blocks until the next listened-to event of this store. Create, update and expiry events carry
	 * the entry's value as it is when read; such an event is skipped if its entry is gone by then.
	 */
	public DbaseEvent getEvent() throws DbaseException {
		try {
			while (true) {
				while (pending.isEmpty()) {
					PGNotification[] got = link().unwrap(PGConnection.class).getNotifications(0);
					if (got != null)
						pending.addAll(Arrays.asList(got));
				}
				String[] p = pending.removeFirst().getParameter().split(":");
				int event = Integer.parseInt(p[1]);
				if (Integer.parseInt(p[0]) != dbid || (event & mask) == 0)
					continue;
				byte[] key = HexFormat.of().parseHex(p[2]);
				if (event == 4)
					return new DbaseEvent(event, key, null);
				try {
					return new DbaseEvent(event, key, get(key));
				} catch (DbaseException e) {
					if (e.getStatus() != -13)
						throw e;
				}
			}
		} catch (SQLException e) {
			throw failed(e);
		}
	}

	/** The open link; DbaseLibSafe reopens a lost one. */
	Connection link() throws DbaseException {
		if (conn == null)
			throw new DbaseException(-1, "not connected");
		return conn;
	}

	/** The value of the entry of store id under key, or null if there is none. */
	byte[] select(int id, byte[] key) throws DbaseException {
		return call(c -> {
			try (PreparedStatement ps = c.prepareStatement("SELECT v FROM dbase_entry WHERE dbid = ? AND k = ?")) {
				ps.setInt(1, id);
				ps.setBytes(2, key);
				try (ResultSet rs = ps.executeQuery()) {
					return rs.next() ? rs.getBytes(1) : null;
				}
			}
		});
	}

	/** Runs an INSERT/UPDATE/DELETE whose parameters are given in order; returns the row count. */
	int write(String sql, Object... params) throws DbaseException {
		return call(c -> {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				for (int i = 0; i < params.length; i++)
					ps.setObject(i + 1, params[i]);
				return ps.executeUpdate();
			}
		});
	}

	/** A piece of JDBC work on the link. */
	interface Work<T> {
		T run(Connection c) throws SQLException;
	}

	/** Runs work on the link; DbaseLibSafe runs it again once over a reopened link. */
	<T> T call(Work<T> work) throws DbaseException {
		try {
			return work.run(link());
		} catch (SQLException e) {
			throw failed(e);
		}
	}

	/** Turns a JDBC failure into status -1, dropping the link if it is dead. */
	DbaseException failed(SQLException e) {
		try {
			if (conn != null && !conn.isValid(2))
				disconnect();
		} catch (SQLException ignored) {
			// isValid only throws for a negative timeout
		}
		return new DbaseException(-1, e.getMessage());
	}

	/** Seconds from now until an entry of this max age expires, or null if it never does. */
	static Integer seconds(int maxAge) {
		if (maxAge == 0)
			return null;
		if ((maxAge & 0x80000000) != 0) {
			int n = maxAge & 0x7fffffff;
			return n == 0 ? null : n;
		}
		return (int) (maxAge - System.currentTimeMillis() / 1000);
	}

	/** Opens a JDBC connection to the server at host:port, and starts its sweeper if none runs. */
	static Connection open(String host, int port) throws SQLException {
		String url = "jdbc:postgresql://" + (host != null ? host : "localhost") + ":" + (port > 0 ? port : 5432) + "/"
				+ System.getProperty("dbase.name", "dbase");
		Properties login = new Properties();
		login.setProperty("user", System.getProperty("dbase.user", "postgres"));
		login.setProperty("password", System.getProperty("dbase.password", "postgres"));
		Connection c = DriverManager.getConnection(url, login);
		if (swept.add(url)) {
			Thread t = new Thread(() -> sweep(url, login), "dbase-sweeper");
			t.setDaemon(true);
			t.start();
		}
		return c;
	}

	/**
	 * Every second: drops entries whose expiry was announced 30 s ago, then marks the newly expired
	 * ones, which makes the trigger announce event 16 once for each.
	 */
	private static void sweep(String url, Properties login) {
		Connection c = null;
		while (true) {
			try {
				if (c == null)
					c = DriverManager.getConnection(url, login);
				try (Statement s = c.createStatement()) {
					s.executeUpdate("DELETE FROM dbase_entry WHERE expiry_notified AND expires_at < now() - interval '30 seconds'");
					s.executeUpdate("UPDATE dbase_entry SET expiry_notified = true WHERE expires_at <= now() AND NOT expiry_notified");
				}
			} catch (SQLException e) {
				try {
					if (c != null)
						c.close();
				} catch (SQLException ignored) {
					// reopened on the next round
				}
				c = null;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
