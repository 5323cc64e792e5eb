// Stand-in for the management reporter's failure (com.caltarex.mgmt.reporter).
package com.caltarex.mgmt.reporter;

public class ReporterException extends Exception {
	public ReporterException(int code) {
		super("management reporter error " + code);
	}

	public ReporterException(int code, String detail) {
		super("management reporter error " + code + ": " + detail);
	}
}
