// Stand-in for the licence manager's refusal (com.caltarex.licensemgr.interfaces).
package com.caltarex.licensemgr.interfaces;

public class NoValidLicenseException extends Exception {
	public NoValidLicenseException(String message) {
		super(message);
	}
}
