/*
 * Stand-in: the host platform's table keyed by long. Putting null removes the key; elements() is a snapshot.
 */
package alcatel.tess.hometop.gateways.utils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class LongHashtable {
	private final Map<Long, Object> map = new HashMap<>();

	public synchronized Object get(long key) {
		return map.get(key);
	}

	public synchronized Object put(long key, Object value) {
		return value == null ? map.remove(key) : map.put(key, value);
	}

	public synchronized Object remove(long key) {
		return map.remove(key);
	}

	public synchronized Enumeration elements() {
		return new Vector(map.values()).elements();
	}
}
