// Stand-in for the management platform's table value (com.caltarex.mgmt.bos).
package com.caltarex.mgmt.bos;

import java.util.Vector;

public class TableValue {
	private final Vector table;

	/** table: a Vector of rows, each a Vector of String columns. */
	public TableValue(Vector table) {
		this.table = table;
	}

	public Vector getTable() {
		return table;
	}
}
