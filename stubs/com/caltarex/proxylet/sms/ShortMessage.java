// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.sms;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import com.caltarex.proxylet.sms.event.DeliverRespEvent;
import com.caltarex.proxylet.sms.event.SubmitMessageRespEvent;
import com.caltarex.proxylet.sms.event.SubmitMessageRespListener;
import com.caltarex.sms.config.SmscConfig;

/**
 * A short message (submit, deliver or report) as seen by proxylets and clients.
 */
public interface ShortMessage {
	String getAppliName();

	void setAppliName(String appliName);

	String getAppliRef();

	void setAppliRef(String appliRef);

	String getChannel();

	void setChannel(String channel);

	String getPriceCode();

	void setPriceCode(String priceCode);

	String getBillingNumber();

	void setBillingNumber(String billingNumber);

	String getDestinationAddress();

	void setDestinationAddress(String destinationAddress);

	String getSourceAddress();

	void setSourceAddress(String sourceAddress);

	String getUserDataAsString();

	void setUserData(String userData);

	byte[] getUserData();

	byte[] getUserDataBody();

	byte[] getUserDataHeader();

	void setUserDataHeader(byte[] userDataHeader);

	boolean getUserDataHeaderIndicator();

	void setUserDataHeaderIndicator(boolean userDataHeaderIndicator);

	boolean getReplyPath();

	void setReplyPath(boolean replyPath);

	short getPID();

	void setPID(short protocolId);

	short getDCS();

	void setDCS(short dataCodingScheme);

	short getAlphabet();

	short getMessageClass();

	int getType();

	void setType(int type);

	int getTransactionId();

	void writeTo(OutputStream out) throws IOException;

	Object getAttribute(Object key);

	void setAttribute(Object key, Object value);

	Object removeAttribute(Object key);

	void registerSubmitMessageRespListener(SubmitMessageRespListener listener);

	void fireSubmitMessageRespEvent(SubmitMessageRespEvent event);

	void fireDeliverRespEvent(DeliverRespEvent event);

	SmscConfig getSmscConfig();

	void setSmscConfig(SmscConfig config);

	boolean useCDMA();

	void setUseCDMA(boolean useCdma);

	Hashtable getOptionalParameters();

	void setSMPPServiceType(String serviceType);

	void setSMPPSourcePort(Short sourcePort);

	void setSMPPDestinationPort(Short destinationPort);

	void setSMPPPayloadType(Byte payloadType);
}
