package com.caltarex.sms;

import com.caltarex.proxylet.sms.ShortMessage;

/**
 * SmsHandler is the interface of everything that takes short messages in: the SMSC connectors,
 * the message queue, the database handler and the client receivers.
 */
public interface SmsHandler {

    /**
     * To handle a message.
     * 
     * @param message
     *            the message to be handled
     * @return true if the message has been consumed, false if it should be offered again
     */
    public boolean handleMessage(ShortMessage message);
}
