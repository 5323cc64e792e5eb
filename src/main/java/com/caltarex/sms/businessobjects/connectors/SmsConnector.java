package com.caltarex.sms.businessobjects.connectors;

import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.sms.SmsHandler;
import com.caltarex.sms.SmsListener;
import com.caltarex.sms.businessobjects.processes.SMSCLinkException;

/**
 * 
 * <class>SmsConnector</class> is the common base class for all connectors of the
 * SMS Gateway
 * 
 */
public abstract class SmsConnector implements SmsHandler
{

    /**
     * Set the gateway Properties.
     * 
     * @param props
     *            the gateway properties
     */
    public abstract void setProperties(Config props);

    /**
     * To start the connector.
     * 
     * @throws SMSCLinkException
     */
    public abstract void start() throws SMSCLinkException;

    /**
     * To stop the connector.
     * 
     */

    public abstract void stop();

    /**
     * To handle a message.
     * 
     * @param message
     *            the message to be handled
     * @return true/false either the connector has handled the message or not
     */
    public abstract boolean handleMessage(ShortMessage message);

    /**
     * Adds a handler
     * 
     * @param handler
     *            the handler to be added
     */
    public abstract void addSmsHandler(SmsHandler handler);

    /**
     * Removes a handler
     * 
     * @param handler
     *            the handler to be removed
     */
    public abstract void removeSmsHandler(SmsHandler handler);

    /**
     * Listeners are registered apart from handlers: addSmsHandler and removeSmsHandler take
     * SmsHandler instances, while these two take SmsListener instances.
     */
    public abstract void addSmsListener(SmsListener listener);

    /**
     * Takes the same SmsListener instance that was given to addSmsListener.
     */
    public abstract void removeSmsListener(SmsListener listener);

}
