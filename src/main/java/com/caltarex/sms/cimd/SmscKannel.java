package com.caltarex.sms.cimd;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Integration with kannel software
 */
public class SmscKannel implements Smsc
{
    // load of native library
    static
    {
	try
	{
	    // If loading fails, the class can't be initialised, and later uses get
	    // NoClassDefFoundError.
	    System.loadLibrary("smskannel");
	}
	catch (Throwable x)
	{
	    throw new ExceptionInInitializerError(x);
	}
    }



    /**
     * creates the SmscKannel object with the given properties. All properties are passed to the native open call.
     * The 'listenPeriodMs' property sets the polling period in milliseconds used by the listener thread
     * (default 60000).
     */
    public SmscKannel(Properties p) throws SmsException
    {
	// synchronized initialisation
	if (!isInitialized)
	{
	    // initialize runs once per JVM for all instances, under the class lock. The flag is set
	    // only after it returns, so if initialize throws, the next constructor tries again.
	    synchronized (SmscKannel.class)
	    {
		if (!isInitialized)
		{
		    initialize();
		    isInitialized = true;
		}
	    }
	}
	String listenPeriodMsExpr = p.getProperty("listenPeriodMs");
	if (listenPeriodMsExpr == null)
	    listenPeriodMsExpr = "60000";
	// A non-numeric listenPeriodMs throws NumberFormatException rather than SmsException.
	listenPeriodMs = Integer.parseInt(listenPeriodMsExpr);
	// Only 128 properties fit. A larger set throws ArrayIndexOutOfBoundsException.
	String[] keys = new String[128];
	String[] values = new String[128];
	int i = 0;
	for (Enumeration enu = p.keys(); enu.hasMoreElements();)
	{
	    String name = (String) enu.nextElement();
	    String value = p.getProperty(name);
	    keys[i] = name;
	    values[i++] = value;
	}
	this.id = syncOpen(keys, values, i);
    }

    /**
     * sends the given sms
     */
    public void sendSms(SmsMessage sms) throws SmsException
    {
	// All native calls share the SmscKannel.class lock, so calls on different instances run one at
	// a time. A receive that blocks holds up every send.
	syncSend(this.id, sms);
    }

    /**
     * this call is blocking until an sms is received
     */
    public SmsMessage receiveSms() throws SmsException
    {
	return syncReceive(this.id);
    }

    /**
     * Add a listener onto this SMSC. this listener will be called when an sms is received this listener must implement
     * the SmsListener interface. If an exception occurs while receiving, listening stops.
     */
    public synchronized void addSmsListener(SmsListener l)
    {
	// The polling thread is created on the first listener and kept. Removing all listeners doesn't
	// stop it, and once it has stopped after a receive error, adding listeners doesn't start a new
	// one.
	if (smsThread == null)
	    smsThread = new SmsThread(this, this.listenPeriodMs);
	smsThread.addSmsListener(l);
    }

    /**
     * Removes a listener
     */
    public synchronized SmsListener removeSmsListener(SmsListener l)
    {
	if (smsThread != null)
	    return smsThread.removeSmsListener(l);
	return null;
    }

    /**
     * Close the connection
     */
    public void disconnect() throws SmsException
    {
	// shutdown only interrupts the thread and doesn't wait for it to end.
	if (smsThread != null)
	    smsThread.shutdown();
	// -1 marks the connection as closed, so a second disconnect, for example from finalize,
	// doesn't close again.
	if (this.id != -1)
	{
	    syncClose(this.id);
	    this.id = -1;
	}
    }

    protected void finalize() throws Throwable
    {
	disconnect();
	super.finalize();
    }

    /**
     * Native JNI initialize method
     */
    private native void initialize() throws SmsException;

    /**
     * Synchronized wrapper around the native open method
     */
    private static int syncOpen(String[] keys, String[] values, int count) throws SmsException
    {
	synchronized (SmscKannel.class)
	{
	    return open(keys, values, count);
	}
    }

    private static native int open(String[] keys, String[] values, int count) throws SmsException;

    /**
     * Synchronized wrapper around the native close method
     */
    private static void syncClose(int id) throws SmsException
    {
	synchronized (SmscKannel.class)
	{
	    close(id);
	}
    }

    private static native void close(int id) throws SmsException;

    /**
     * Synchronized wrapper around the native send method
     */
    private static void syncSend(int id, SmsMessage sms) throws SmsException
    {
	synchronized (SmscKannel.class)
	{
	    send(id, sms);
	}
    }

    private static native void send(int id, SmsMessage sms) throws SmsException;

    /**
     * Synchronized wrapper around the native receive method
     */
    private static SmsMessage syncReceive(int id) throws SmsException
    {
	synchronized (SmscKannel.class)
	{
	    return receive(id);
	}
    }

    private static native SmsMessage receive(int id) throws SmsException;

    ////////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////////

    private int id = -1;

    private static boolean isInitialized = false;

    private SmsThread smsThread;

    private int listenPeriodMs;
}
