/*
 * Stand-in for com.netsize.agendpoint.CAGDateTime (Netsize gateway client library):
 * a date and time slot value, held as milliseconds since 1970 (UTC).
 */
package com.netsize.agendpoint;

public class CAGDateTime {
	final long millis;

	public CAGDateTime() {
		this(System.currentTimeMillis());
	}

	CAGDateTime(long millis) {
		this.millis = millis;
	}
}
