// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.sms;

public class UnsupportedMessageException extends SmsException {
	public UnsupportedMessageException(String message) {
		super(message);
	}
}
