// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.sms;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Response to a short message; status 0 is OK.
 */
public interface ShortMessageResp {
	int getStatus();

	String getMessageId();

	void setMessageId(String messageId);

	ShortMessage getOriginalMessage();

	void setOriginalMessage(ShortMessage message);

	int getTransactionId();

	void writeTo(OutputStream out) throws IOException;
}
