/*
 * Daemon thread, started by its own constructor, that waits periodMs, calls smsc.receiveSms and
 * hands the message or exception to every registered listener. The first receive exception ends
 * the thread, and shutdown() ends it through interruption.
 */
package com.caltarex.sms.cimd;

import java.util.Enumeration;
import java.util.Hashtable;

class SmsThread extends Thread {

    SmsThread (Smsc smsc, int periodMs) {
	this.smsc = smsc;
	this.periodMs = periodMs;

	listeners = new Hashtable();

	setDaemon(true);
	start();
    }

    synchronized void addSmsListener(SmsListener l) {
	// The listener is its own key, so adding it twice keeps a single entry.
	listeners.put(l,l);
    }

    synchronized SmsListener removeSmsListener(SmsListener l) {
	return (SmsListener)listeners.remove(l);
    }
    
    void shutdown() {
	interrupt();
    }

    public void run() {
	
	while (true) {
	    if (isInterrupted())
		return;
	    synchronized(this) {
		try {
		    wait(periodMs);
		} catch (InterruptedException x) {
		    return;
		}
	    }

	    SmsMessage sms = null;
	    SmsException sex = null;
	    try {
		sms = smsc.receiveSms();
	    } catch (SmsException x) {
		sex = x;
	    }
	    
	    if ((sms != null) || (sex != null)) {
		for (Enumeration e = listeners.elements();
		     e.hasMoreElements(); ) {
		    SmsListener l = (SmsListener)e.nextElement();
		    l.smsReceived(sms, smsc, sex);
		}
	    }
	    
	    if (sex != null)
		return;
	}
    }
	

    private int periodMs;
    private Hashtable listeners;

    Smsc smsc;

}
