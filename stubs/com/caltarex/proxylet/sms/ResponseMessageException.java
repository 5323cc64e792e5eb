// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.sms;

/**
 * Thrown when the decoded data is a response rather than a request; carries that response.
 */
public class ResponseMessageException extends SmsException {
	private transient ShortMessageResp response;

	public ResponseMessageException(String message) {
		super(message);
	}

	public void setMessageResponse(ShortMessageResp response) {
		this.response = response;
	}

	public ShortMessageResp getResponse() {
		return response;
	}
}
