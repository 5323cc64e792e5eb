/*
 * Stand-in for com.netsize.agendpoint.CAGFrame (Netsize gateway client library):
 * a tree of named, typed slots, read back by dotted path ("REQ.1.ID_TICKET.0").
 */
package com.netsize.agendpoint;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Wire form (what CAGEndpoint sends and receives): one frame = one line of UTF-8 text ended by '\n',
 * made of entries "path=type:value" joined by '&', every path and "type:value" form-encoded (URLEncoder,
 * UTF-8) so that '&', '=', '%', '+' and line breaks never appear raw. Every slot of the tree is one entry,
 * a container before its contents:
 *   path  the dotted path of the slot; the elements of an array are numbered 0, 1, ... in order
 *   type  str | int | byte | bool (true/false) | date (milliseconds since 1970 UTC) | frame | array
 *         (frame and array entries have an empty value)
 * Example: REQ=array:&REQ.0=frame:&REQ.0.RESULT_CODE=int:0&REQ.1=frame:&REQ.1.RESULT_CODE=int:0
 *          &REQ.1.ID_TICKET=array:&REQ.1.ID_TICKET.0=int:7   (one line). An empty line is an empty frame.
 * Dump() prints the same entries, one "path=type:value" per line, not encoded.
 */
public class CAGFrame {
	final Map<String, Object> slots = new LinkedHashMap<>();

	public void SetSlotValue(String name, String value) {
		slots.put(name, value);
	}

	public void SetSlotValue(String name, int value) {
		slots.put(name, value);
	}

	public void SetSlotValue(String name, byte value) {
		slots.put(name, value);
	}

	public void SetSlotValue(String name, boolean value) {
		slots.put(name, value);
	}

	public void SetSlotValue(String name, CAGFrame value) {
		slots.put(name, value);
	}

	public void SetSlotValue(String name, CAGArray value) {
		slots.put(name, value);
	}

	/** The value at a dotted path (frame slot names, array indexes), or null when there is none. */
	public Object GetSlotValue(String path) {
		Object current = this;
		for (String part : path.split("\\.")) {
			if (current instanceof CAGFrame frame) {
				current = frame.slots.get(part);
			} else if (current instanceof CAGArray array) {
				int index;
				try {
					index = Integer.parseInt(part);
				} catch (NumberFormatException e) {
					return null;
				}
				current = index >= 0 && index < array.items.size() ? array.items.get(index) : null;
			} else {
				return null;
			}
		}
		return current;
	}

	/** The int at the path, or -1 when the slot is missing or not an int. */
	public int GetIntValue(String path) {
		return GetSlotValue(path) instanceof Integer value ? value : -1;
	}

	/** 0 when the slot exists and holds an int, 1 otherwise. */
	public int IsInt(String path) {
		return GetSlotValue(path) instanceof Integer ? 0 : 1;
	}

	/** 0 when the slot exists and holds a String, 1 otherwise. */
	public int IsString(String path) {
		return GetSlotValue(path) instanceof String ? 0 : 1;
	}

	public String Dump() {
		StringBuilder text = new StringBuilder();
		for (String[] entry : entries()) {
			text.append(entry[0]).append('=').append(entry[1]).append(':').append(entry[2]).append('\n');
		}
		return text.toString();
	}

	/** This frame in the wire form, without the ending '\n'. */
	public String toWire() {
		StringBuilder line = new StringBuilder();
		for (String[] entry : entries()) {
			if (line.length() > 0) {
				line.append('&');
			}
			line.append(URLEncoder.encode(entry[0], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(entry[1] + ":" + entry[2], StandardCharsets.UTF_8));
		}
		return line.toString();
	}

	/** Adds to this frame the slots of one line in the wire form. */
	public void load(String line) {
		for (String entry : line.split("&")) {
			if (entry.isEmpty()) {
				continue;
			}
			int equals = entry.indexOf('=');
			String path = URLDecoder.decode(entry.substring(0, equals), StandardCharsets.UTF_8);
			String typed = URLDecoder.decode(entry.substring(equals + 1), StandardCharsets.UTF_8);
			int colon = typed.indexOf(':');
			String type = typed.substring(0, colon);
			String text = typed.substring(colon + 1);
			Object value;
			switch (type) {
			case "str" -> value = text;
			case "int" -> value = Integer.valueOf(text);
			case "byte" -> value = Byte.valueOf(text);
			case "bool" -> value = Boolean.valueOf(text);
			case "date" -> value = new CAGDateTime(Long.parseLong(text));
			case "frame" -> value = new CAGFrame();
			case "array" -> value = new CAGArray();
			default -> throw new IllegalArgumentException("unknown slot type: " + type);
			}
			int dot = path.lastIndexOf('.');
			Object parent = dot < 0 ? this : GetSlotValue(path.substring(0, dot));
			if (parent instanceof CAGArray array) {
				array.items.add(value);
			} else {
				((CAGFrame) parent).slots.put(path.substring(dot + 1), value);
			}
		}
	}

	/** Every slot of the tree as {path, type, value text}, each container before its contents. */
	private List<String[]> entries() {
		List<String[]> out = new ArrayList<>();
		addAll("", this, out);
		return out;
	}

	private static void addAll(String prefix, Object container, List<String[]> out) {
		if (container instanceof CAGFrame frame) {
			for (Map.Entry<String, Object> slot : frame.slots.entrySet()) {
				add(prefix, slot.getKey(), slot.getValue(), out);
			}
		} else {
			List<Object> items = ((CAGArray) container).items;
			for (int i = 0; i < items.size(); i++) {
				add(prefix, String.valueOf(i), items.get(i), out);
			}
		}
	}

	private static void add(String prefix, String name, Object value, List<String[]> out) {
		String path = prefix.isEmpty() ? name : prefix + "." + name;
		String type;
		String text = "";
		if (value instanceof Integer) {
			type = "int";
			text = value.toString();
		} else if (value instanceof Byte) {
			type = "byte";
			text = value.toString();
		} else if (value instanceof Boolean) {
			type = "bool";
			text = value.toString();
		} else if (value instanceof CAGDateTime date) {
			type = "date";
			text = String.valueOf(date.millis);
		} else if (value instanceof CAGFrame) {
			type = "frame";
		} else if (value instanceof CAGArray) {
			type = "array";
		} else {
			type = "str";
			text = String.valueOf(value);
		}
		out.add(new String[] { path, type, text });
		if (value instanceof CAGFrame || value instanceof CAGArray) {
			addAll(path, value, out);
		}
	}
}
