/*
 * Stand-in for the dbase library's event, as DbaseLib.getEvent() hands it to a listener:
 * 1 create, 2 update, 4 remove, 16 expiry; the key, and the value (none for a remove).
 */
package com.caltarex.dbase.api;

public class DbaseEvent {

	private final int event;
	private final byte[] key;
	private final byte[] value;

	DbaseEvent(int event, byte[] key, byte[] value) {
		this.event = event;
		this.key = key;
		this.value = value;
	}

	public int getEvent() {
		return event;
	}

	public byte[] getKey() {
		return key;
	}

	public byte[] getValue() {
		return value;
	}
}
