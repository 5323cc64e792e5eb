package com.caltarex.sms.cimd;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * A SmsException is thrown by the sms code
 */
public class SmsException extends java.lang.Exception {

    /**
     * creates a Sms Exception.
     */
    public SmsException() {
	super();
    }

    /**
     * creates a Sms Exception.
     * 
     * @param detail
     * a description of the error
     */
    public SmsException(String detail) {
	super(detail);
    }

    /**
     * creates a Sms Exception.
     * 
     * @param detail
     * a description of the error
     * @param rootCause
     * the root cause of the error
     */
    public SmsException(String detail, Throwable rootCause) {
	// The cause is kept in rootCause, not passed to the superclass, so getCause() returns null.
	// Use getRootCause().
	super(detail);
	this.rootCause = rootCause;
    }

    /**
     * creates a Sms Exception.
     * 
     * @param rootCause
     * the root cause of the error
     */
    public SmsException(Throwable rootCause) {
	// No detail message is set, so getMessage() returns null and toString() gives only the class
	// name.
	this.rootCause = rootCause;
    }

    /**
     * Returns the root cause of this exception.
     * 
     * @return the root cause of this exception
     */
    public Throwable getRootCause() {
	return rootCause;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // overridden methods, for root cause support
    ////////////////////////////////////////////////////////////////////////////////////

    public void printStackTrace() {
	printStackTrace(System.err);
    }

    public void printStackTrace(PrintStream s) {
	// Locking the stream keeps the summary and the cause's trace together when other threads write
	// to the same stream.
	synchronized (s) {
	    if (rootCause != null) {
		String detail = toString();
		if (detail != null)
		    detail += ", root exception=";
		// With a cause, only this exception's toString is printed, followed by ", root exception="
		// and the cause's own trace. This exception's stack frames are not printed.
		s.print(detail);
		rootCause.printStackTrace(s);
	    } else {
		super.printStackTrace(s);
	    }
	}
    }

    public void printStackTrace(PrintWriter s) {
	synchronized (s) {
	    if (rootCause != null) {
		String detail = toString();
		if (detail != null)
		    detail += ", root exception=";
		s.print(detail);
		rootCause.printStackTrace(s);
	    } else {
		super.printStackTrace(s);
	    }
	}
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // attributes
    ////////////////////////////////////////////////////////////////////////////////////

    /** the root cause */
    private Throwable rootCause;
    
    /**
     * Demo that wraps an IOException and prints the chained output.
     */
    public static void main(String[] args){
	try {
	    try {
		throw new IOException("could not connect to apache!");
	    } catch (IOException e) {
		throw new SmsException("sms kannel internal exception", e);
	    }
	} catch (SmsException e) {
	    System.out.println(e.toString());
	    System.out.println(e.getMessage());
	    e.printStackTrace();
	}
    }

}
