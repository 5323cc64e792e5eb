/*
 * Stand-in for the dbase library's error: a failed call of DbaseLib/DbaseLibSafe with its status,
 * -13 no such key, -14 key exists, -1 no link or a PostgreSQL error.
 */
package com.caltarex.dbase.api;

public class DbaseException extends Exception {

	private final int status;

	DbaseException(int status, String message) {
		super("status " + status + ": " + message);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
