// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.sms;

import java.util.Enumeration;

public interface SubmitMessage extends ShortMessage {
	/** Destinations (String) of a multi-destination submit; may be null. */
	Enumeration getDestinationAddresses();

	void setDestinationAddresses(String[] destinationAddresses);

	int getConcatenationMethod();

	void setConcatenationMethod(int method);

	int getMaxPartsToSend();

	void setMaxPartsToSend(int maxParts);

	int getMessageRefNumber();

	int getPriority();

	boolean getRejectDuplicates();

	boolean getStatusReportRequest();

	void setStatusReportRequest(boolean statusReportRequest);

	String getValidityPeriod();

	void setValidityPeriod(String validityPeriod);

	void setScheduleDelivery(String scheduleDelivery);
}
