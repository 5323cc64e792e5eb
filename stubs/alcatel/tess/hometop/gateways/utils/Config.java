/*
 * Stand-in: the host platform's configuration (java properties plus tables, with change listeners).
 *
 * File form: a plain java properties file. A table T (getTable("T")) is written one row per key
 * "T.N" (N a number, rows ordered by N), the columns separated by ';' and trimmed, an empty column
 * being "": e.g. smsclients.conf.smpp.1=smpp1;true;Caltarex;localhost;2775;...
 * An empty table is declared by the bare key with an empty value: smsclients.conf.modem=
 * Tables set with setTable/setPublicTable are kept apart and win over the file form.
 */
package alcatel.tess.hometop.gateways.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class Config {
	// null values are allowed: a key set to null is defined and reads back as null
	private final Map<String, String> props = new HashMap<>();
	private final Map<String, Vector> tables = new HashMap<>();
	// names set since the last notifyListeners
	private final Set<String> changed = new LinkedHashSet<>();
	// {pattern, listener}
	private final List<Object[]> listeners = new ArrayList<>();

	public Config() {
	}

	public Config(String path) throws IOException {
		Properties p = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
			p.load(in);
		}
		for (String k : p.stringPropertyNames()) {
			props.put(k, p.getProperty(k));
		}
	}

	public synchronized String getString(String key) throws ConfigException {
		if (!props.containsKey(key)) {
			throw new ConfigException("Property " + key + " not defined");
		}
		return props.get(key);
	}

	public synchronized String getString(String key, String def) {
		String v = props.get(key);
		return v != null ? v : def;
	}

	public int getInt(String key) throws ConfigException {
		String v = getString(key);
		try {
			return Integer.parseInt(v.trim());
		} catch (RuntimeException e) {
			throw new ConfigException("Property " + key + " is not an integer: " + v);
		}
	}

	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(getString(key, null).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public boolean getBoolean(String key) throws ConfigException {
		String v = getString(key);
		return v != null && Boolean.parseBoolean(v.trim());
	}

	public boolean getBoolean(String key, boolean def) {
		String v = getString(key, null);
		if (v == null || v.isBlank()) {
			return def;
		}
		return Boolean.parseBoolean(v.trim());
	}

	public synchronized String getProperty(String key) {
		return props.get(key);
	}

	public synchronized void setProperty(String key, String value) {
		boolean known = props.containsKey(key);
		String old = props.put(key, value);
		if (!known || !Objects.equals(old, value)) {
			changed.add(key);
		}
	}

	public void setPublicProperty(String key, String value) {
		setProperty(key, value);
	}

	/** Rows are Vectors of String columns. */
	public synchronized Vector getTable(String key) throws ConfigException {
		Vector t = tables.get(key);
		if (t != null) {
			return t;
		}
		TreeMap<Long, String> rows = new TreeMap<>();
		String prefix = key + ".";
		for (Map.Entry<String, String> e : props.entrySet()) {
			String k = e.getKey();
			if (k.startsWith(prefix) && e.getValue() != null) {
				String n = k.substring(prefix.length());
				if (!n.isEmpty() && n.chars().allMatch(Character::isDigit)) {
					rows.put(Long.valueOf(n), e.getValue());
				}
			}
		}
		if (rows.isEmpty() && !props.containsKey(key)) {
			throw new ConfigException("Table " + key + " not defined");
		}
		Vector table = new Vector();
		for (String line : rows.values()) {
			Vector row = new Vector();
			for (String col : line.split(";", -1)) {
				row.add(col.trim());
			}
			table.add(row);
		}
		return table;
	}

	public synchronized void setTable(String key, Vector rows) {
		tables.put(key, rows);
	}

	public void setPublicTable(String key, Vector rows) {
		setTable(key, rows);
	}

	/** The value of key names a classpath resource; returns that resource's content. */
	public String getContentFileFromCP(String key) throws ConfigException, IOException {
		String name = getString(key);
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = Config.class.getClassLoader();
		}
		InputStream in = name == null ? null : cl.getResourceAsStream(name);
		if (in == null) {
			throw new ConfigException("Resource " + name + " (property " + key + ") not found in the classpath");
		}
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** pattern: a key, or a prefix ending with '*' ("agent.*"); matched ignoring case. */
	public synchronized void registerListener(ConfigListener l, String keyPattern) {
		listeners.add(new Object[] { keyPattern, l });
	}

	/** Tells each listener the names changed since the last call that match its patterns. */
	public void notifyListeners() throws ConfigException {
		Map<ConfigListener, Set<String>> todo = new LinkedHashMap<>();
		synchronized (this) {
			for (String name : changed) {
				for (Object[] pl : listeners) {
					if (matches((String) pl[0], name)) {
						todo.computeIfAbsent((ConfigListener) pl[1], x -> new LinkedHashSet<>()).add(name);
					}
				}
			}
			changed.clear();
		}
		for (Map.Entry<ConfigListener, Set<String>> e : todo.entrySet()) {
			e.getKey().propertyChanged(this, e.getValue().toArray(new String[0]));
		}
	}

	private static boolean matches(String pattern, String name) {
		if (pattern.endsWith("*")) {
			String p = pattern.substring(0, pattern.length() - 1);
			return name.regionMatches(true, 0, p, 0, p.length());
		}
		return pattern.equalsIgnoreCase(name);
	}
}
