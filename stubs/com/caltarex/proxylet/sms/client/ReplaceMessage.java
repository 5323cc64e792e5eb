// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.sms.client;

public interface ReplaceMessage {
	String getChannel();

	void setChannel(String channel);

	String getMessageId();

	void setMessageId(String messageId);

	String getSourceAddress();

	void setSourceAddress(String sourceAddress);

	String getScheduleDelivery();

	void setScheduleDelivery(String scheduleDelivery);

	String getValidityPeriod();

	void setValidityPeriod(String validityPeriod);

	boolean getStatusReportRequest();

	void setStatusReportRequest(boolean statusReportRequest);

	String getUserDataAsString();

	byte[] getUserData();

	void setUserData(String userData);

	void setHexa(boolean hexa);
}
