// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.sms;

import com.caltarex.proxylet.sms.client.CancelMessage;
import com.caltarex.proxylet.sms.client.CancelResp;
import com.caltarex.proxylet.sms.client.QueryMessage;
import com.caltarex.proxylet.sms.client.QueryResp;
import com.caltarex.proxylet.sms.client.ReplaceMessage;
import com.caltarex.proxylet.sms.client.ReplaceResp;
import com.caltarex.proxylet.sms.client.SubmitResp;
import com.caltarex.sms.SmsHandler;

/**
 * Client side of the SMS gateway, obtained from SmsClientFactory.
 */
public interface SmsClient {
	SubmitMessage newSubmitMessage();

	DeliverMessage newDeliverMessage();

	CancelMessage newCancelMessage();

	QueryMessage newQueryMessage();

	ReplaceMessage newReplaceMessage();

	void submitMessage(ShortMessage message) throws SmsException;

	SubmitResp[] sendSubmit(SubmitMessage message) throws SmsException;

	ReplaceResp replace(ReplaceMessage message) throws SmsException;

	CancelResp cancel(CancelMessage message) throws SmsException;

	QueryResp query(QueryMessage message) throws SmsException;

	void addSmsHandler(SmsHandler handler);

	void addSmsHandlerByChannel(SmsHandler handler, String channel);

	String getCurrentSmsStackInstance();
}
