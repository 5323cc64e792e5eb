package com.caltarex.sms.businessobjects.processes;

/**
 * Exception thrown when SMSClient fails attempting a connection to its SMSC on
 * high level message exchange (provider initiated authentication for instance).
 */

public class SMSCLinkException extends Exception {

	public SMSCLinkException(String message) {
		super(message);
	}

}
