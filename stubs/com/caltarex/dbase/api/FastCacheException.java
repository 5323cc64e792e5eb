/*
 * Stand-in for the fast cache library's error: a FastCache call that failed (no link, a
 * PostgreSQL error, or an update of a missing entry).
 */
package com.caltarex.dbase.api;

public class FastCacheException extends Exception {

	FastCacheException(String message) {
		super(message);
	}
}
