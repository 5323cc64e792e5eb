package com.caltarex.sms.toolkit;

import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.sms.SmsHandler;

/**
 * destHandler must be set through addSmsHandler before any message is consumed, because consume
 * calls it directly.
 */
public class MessageQueue extends ProducerConsumer implements SmsHandler
{
    SmsHandler destHandler=null;

    public MessageQueue(String name, int timeout, boolean cacheMessage) {
        super(name,timeout, cacheMessage);  
    }

    public void addSmsHandler(SmsHandler destHandler) {
        this.destHandler=destHandler;
    }

    /**
     * Queues the message for later consumption
     */
    public boolean handleMessage (ShortMessage message) { 
        // The result reflects queueing only, not what the destination handler returns later.
        return queueThis(message);
    }

    /**
     * consumer method: hands the message to the destination handler.
     *
     * @param task the task object
     */
    protected boolean consume(Object task) {
    	return destHandler.handleMessage((ShortMessage)task);
    }
}
