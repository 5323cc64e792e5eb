/*
 * Stand-in: the host platform's table keyed by int. Putting null removes the key; elements() is a snapshot.
 */
package alcatel.tess.hometop.gateways.utils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Wraps a HashMap with Integer keys, and each method locks this instance.
 */
public class IntHashtable {
	private final Map<Integer, Object> map;

	public IntHashtable() {
		map = new HashMap<>();
	}

	public IntHashtable(int initialCapacity) {
		map = new HashMap<>(initialCapacity);
	}

	public synchronized Object get(int key) {
		return map.get(key);
	}

	public synchronized Object put(int key, Object value) {
		return value == null ? map.remove(key) : map.put(key, value);
	}

	public synchronized Object remove(int key) {
		return map.remove(key);
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized Enumeration elements() {
		return new Vector(map.values()).elements();
	}

	public synchronized void clear() {
		map.clear();
	}
}
