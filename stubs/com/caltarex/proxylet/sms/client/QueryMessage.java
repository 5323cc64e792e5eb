// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.sms.client;

public interface QueryMessage {
	String getChannel();

	void setChannel(String channel);

	String getMessageId();

	void setMessageId(String messageId);

	String getSourceAddress();

	void setSourceAddress(String sourceAddress);
}
