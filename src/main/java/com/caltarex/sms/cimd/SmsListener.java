package com.caltarex.sms.cimd;

/**
 * When called from SmsThread, exactly one of sms and ex is non-null.
 */
public interface SmsListener
{
    /**
     * this method is called when an sms is received <br>
     * beware, this method must be very fast since it will block other listeners if not
     * <p>
     * 
     * @param sms
     * the sms message
     * @param smsc
     * the smsc object that received the sms
     * @param ex
     * the exception that was raised during sms receiving
     */
    public void smsReceived(SmsMessage sms, Smsc smsc, SmsException ex);
}
