// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.sms;

public interface DeliverReport extends ShortMessage {
	/** SMPP message_state of the reported message. */
	int getStatus();

	String getSubmitMessageId();

	void setSubmitMessage(SubmitMessage submitMessage);
}
