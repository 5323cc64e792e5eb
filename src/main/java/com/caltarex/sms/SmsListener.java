package com.caltarex.sms;

import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.ShortMessageResp;

/**
 * SmsListener is notified of the traffic exchanged with an SMSC: the requests and responses
 * received from it and those sent to it. Unlike an SmsHandler, it only observes the messages.
 */
public interface SmsListener {

    /**
     * Called for a request received from the SMSC.
     * 
     * @param message
     *            the received request
     */
    public void handleReceived(ShortMessage message);

    /**
     * Called for a response received from the SMSC; the original request is attached to it.
     * 
     * @param message
     *            the received response
     */
    public void handleReceived(ShortMessageResp message);

    /**
     * Called once a request has been sent to the SMSC.
     * 
     * @param message
     *            the sent request
     * @param isOk
     *            whether the sending succeeded
     */
    public void handleSent(ShortMessage message, boolean isOk);

    /**
     * Called once a response has been sent to the SMSC.
     * 
     * @param message
     *            the sent response
     * @param isOk
     *            whether the sending succeeded
     */
    public void handleSent(ShortMessageResp message, boolean isOk);
}
