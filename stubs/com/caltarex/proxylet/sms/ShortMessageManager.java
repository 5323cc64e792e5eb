// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.sms;

/**
 * Decodes protocol data into messages and builds responses.
 */
public interface ShortMessageManager {
	ShortMessage makeShortMessage(byte[] buffer, int length)
			throws ResponseMessageException, UnsupportedMessageException, SmsException;

	SubmitMessageResp newSubmitMessageResp(int status, SubmitMessage request);

	DeliverResp newDeliverResp(int status, ShortMessage request);
}
