// Stand-in for the management platform's property value (com.caltarex.mgmt.bos): one setting of a
// module, a String or a TableValue, as the Reporter reports it.
package com.caltarex.mgmt.bos;

public class PropValue {
	private final String module;
	private final String name;
	private final Object value;

	public PropValue(String module, String name, Object value) {
		this.module = module;
		this.name = name;
		this.value = value;
	}

	public String getModule() {
		return module;
	}

	public String getName() {
		return name;
	}

	/** A String (null when the setting was removed) or, for a table, a TableValue. */
	public Object getValue() {
		return value;
	}

	public boolean isTable() {
		return value instanceof TableValue;
	}

	@Override
	public String toString() {
		return module + "/" + name;
	}
}
