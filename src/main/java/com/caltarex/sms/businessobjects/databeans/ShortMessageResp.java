/*
 * Base response to a short message. It holds a status, a message id and the message it answers.
 * getTransactionId throws unless a subclass overrides it, getBytes returns null and writeTo writes
 * nothing.
 */
package com.caltarex.sms.businessobjects.databeans;

import java.io.IOException;
import java.io.OutputStream;

public class ShortMessageResp 
	implements com.caltarex.proxylet.sms.ShortMessageResp 
{
	
	protected com.caltarex.proxylet.sms.ShortMessage originalMessage = null;  
	/**
	 * -1 marks a response whose status has not yet been given by the two-argument constructor or
	 * setStatus.
	 */
	protected int status = -1;
	protected String messageId = null;
	
	public ShortMessageResp (){}
	
	public ShortMessageResp (int status, String msgId)
	{
		this.status = status;
		this.messageId = msgId;
	}
	
	public void setStatus (int status)
	{
		this.status = status;	
	}
	
	public int getStatus ()
	{
		return this.status;
	}
	
	public void setMessageId(String msgId)
	{
		this.messageId = msgId;
	}
	
	public String getMessageId ()
	{
		return this.messageId;
	}
	
	public void setOriginalMessage (com.caltarex.proxylet.sms.ShortMessage sm)
	{
		this.originalMessage = sm;
	}
	
	public com.caltarex.proxylet.sms.ShortMessage getOriginalMessage ()
	{
		return this.originalMessage;	
	}

	public int getTransactionId() 
	{
		// Callers need a subclass that overrides this method; the base class throws
		// RuntimeException on every call.
		throw new RuntimeException ("Method should be implemented by subclass");
	}

	public byte[] getBytes() 
	{
		return null;
	}

	public void writeTo(OutputStream out) 
		throws IOException 
	{
	}
}
