package com.caltarex.sms.cimd;

/**
 * Interface for functionality for sending and receiving SMS messages.This interface specifies which methods should be
 * implemented to send sms messages
 */
public interface Smsc
{
    /**
     * sends a given sms
     * 
     * @param sms
     * the message to send
     * @throws SmsException
     * in case of error (wrong message or server error)
     */
    public void sendSms(SmsMessage sms) throws SmsException;

    /**
     * this call is blocking until an sms is received
     * 
     * @return the sms that got received
     * @throws SmsException
     * in case of exception (wrong message, server error or sms client is already managed by an asynchronous listener)
     */
    public SmsMessage receiveSms() throws SmsException;

    /**
     * Add a listener onto this SMSC. this listener will be called when an sms is received this listener must implement
     * the SmsListener interface
     */
    public void addSmsListener(SmsListener l);

    /**
     * Removes a listener
     */
    public SmsListener removeSmsListener(SmsListener l);

    /**
     * Close the connection
     */
    public void disconnect() throws SmsException;

}
