/*
 * Lets the SMPP library's Connection run over one channel of a shared mux socket held by
 * MuxConnectionManager. Bind and unbind PDUs turn into manager calls; other PDUs are sent as bytes
 * on the channel, but only while state is CONNECTED, which changes only through setConnected and
 * setNotConnected. receive reads that channel's queue. The isClosed flag, set by close and cleared
 * by open, makes later receive calls fail.
 */
package com.caltarex.sms.toolkit;

import alcatel.tess.hometop.gateways.concurrent.QueueIF;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.Traces;

import org.smpp.Connection;
import org.smpp.pdu.PDU;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.util.ByteBuffer;
import com.caltarex.sms.config.SmscConfig;
import com.caltarex.sms.exceptions.NoFreeMuxSocketException;
import com.caltarex.sms.utils.SmsUtils;

import java.io.IOException;

public class MuxConnection extends Connection 
{

	// states
  private static final int NOT_CONNECTED = 0;	
	private static final int CONNECTED = 1;	
	/**
	 * Shared empty buffer that receive returns when no PDU arrives, so callers never get null.
	 */
	private static final ByteBuffer EMPTY_BUFFER =new ByteBuffer();
	

	private SmscConfig smscConfig = null;
	private int linkIndex = 0;
	private MuxConnectionManager muxConnectionManager = null;
	
	protected Config config = null;
	protected MuxSocket muxSocket;
	/** Sequence number of the last unbind sent, given to the unbind response the manager makes. */
	int unbindSequenceNumber = 1;
	protected int reconnectCounter=0;
	protected int state = NOT_CONNECTED;
	/**
	 * A single shared instance, thrown by send(PDU) whenever state is not CONNECTED.
	 */
	protected static final IOException NOT_CONNECTED_EXCEPTION = new IOException("No connection to SMSC");	
	protected static final int muxFlags = 1;
	
	/**
	 * When connection is closed all threads should ask if they should listen to the queue
	 * anymore with method isClosed
	 */
	private boolean isClosed = false;


	/**
	 * Takes a free socket from the manager at once and throws NoFreeMuxSocketException if there is
	 * none; config stays null here, so getFilterRequests returns true.
	 */
	public MuxConnection(SmscConfig smscConfig, int linkIndex) throws NoFreeMuxSocketException
	{
		this.smscConfig = smscConfig;
		this.linkIndex = linkIndex;
	  muxSocket = MuxConnectionManager.getFreeSocket(this);
	}

	public MuxConnection(SmscConfig smscConfig, int linkIndex, Config config) throws NoFreeMuxSocketException
	{
		this.smscConfig = smscConfig;
		this.linkIndex = linkIndex;
	  muxSocket = MuxConnectionManager.getFreeSocket(this);
	  this.config = config;
	}
	
	/**
	 * Returns true both when there is no config and when the property is missing.
	 */
	public boolean getFilterRequests()
	{
		if(config != null)
		{
		  try
		  {
		    return config.getBoolean("smsclients.conf.smpp.filter_requests");
		  }
		  catch(ConfigException ce)
		  {
		    Traces.def.logWarn("Property: smsclients.conf.smpp.filter_requests not defined. Using default value: true");
		  }
		}
	  return true;
	}

	public void open() throws IOException 
	{
	  // Cleared first so that a connection opened again after close can receive.
	  isClosed = false;
	  if (muxConnectionManager == null)
	  {
	  	// The manager is looked up only once; a null result is checked just below.
	  	muxConnectionManager = MuxConnectionManager.getInstance(); 
	  }
		if(muxConnectionManager == null)
		{
			if (Traces.def.isEnabled(7))
	      Traces.def.logErr("Mux connection not created. Sms stack may be down");
			throw new IOException("Mux connection not created. Sms stack may be down");			
		}
		
		if(!muxConnectionManager.isStarted())
		{
			if (Traces.def.isEnabled(7))
	      Traces.def.logErr("Mux connection not opened. Sms stack may be down");
			// If the manager has not started, the reserved channel is released before the
			// exception is thrown.
			muxConnectionManager.close(muxSocket.getChannelId(), false);
			throw new IOException("Mux connection not opened. Sms stack may be down");			
		}
		if(Traces.def.isEnabled(7))
		  Traces.def.logDebug("Mux connection opened");
		// Empty hook here; a subclass can override it to run setup after a successful open.
		init();
	}


	public void close()
	{
	  // Set before the channel is released, so receive fails from now on even if the manager close
	  // throws.
	  isClosed = true;
		try	   
		{
	    muxConnectionManager.close(muxSocket.getChannelId());
	  }
	  catch(IOException ioe)
	  {
	  	Traces.def.logErr("Exception while closing sms mux connection channelid: " + muxSocket.getChannelId(), ioe);
	  }
	}

	protected void init() throws IOException
	{
		;
	}
	
	public void send(ByteBuffer pdu) throws IOException 
	{		
		PDU aPDU = null;		
		try
		{
			// Every failure, including the not-connected IOException from send(PDU), is traced
			// and thrown to the caller as an IOException.
			aPDU=PDU.createPDU(pdu);
			send(aPDU);
		}
		catch(Exception e)
		{
			Traces.def.logDebug("An exception occured when trying to create PDU to send to SMSC: " + pdu + ". Error is: " + e, e);
			// An IOException is passed on as it is; every other exception is wrapped in a new
			// IOException.
			throw (e instanceof IOException) ? (IOException) e : new IOException("Invalid pdu: " + e);
		}		
	}
	
	/**
	 * Method to create an information string to output in a debug log
	 */
	private String getDataDescription(final byte[] message, int commandID, long clientID, PDU pdu)
	{
		StringBuffer description = new StringBuffer();
		description.append("sockid ").append(muxSocket.getChannelId()).append(" -> ");
		description.append(String.valueOf(message.length)).append(" ");
		description.append(SmsUtils.getCommandName(commandID)).append(" ");
		description.append(String.valueOf(pdu.getSequenceNumber())).append(" ");
		// Shows the client id as high 32 bits, then low 16 bits; the default 11 prints as "0/11".
		description.append(String.valueOf(clientID >> 32)).append('/').append(String.valueOf(clientID & 0xFFFFL)).append(" ");
		
		char c;
		int lengthMessage = message.length;
		for(int i = 0; i < lengthMessage; i++)
		{
			 c = (char)message[i];
			 // Keeps printable ASCII (0x20 to 0x7E) and prints '.' for anything else, including
			 // negative bytes, which cast to large char values.
			 if((0x1F < c)&&(c < 0x7F))
			 {
			   description.append((char)message[i]);
			 }
			 else
			 {
			   description.append('.');
			 }
		}
		
		description.append("  ||  ");
		for(int i = 0; i < lengthMessage; i++)
		{
			// Hex is written without padding, so byte 0x05 prints as "5".
			description.append(Integer.toHexString(0x00FF & message[i])).append(' ');
		}
		
		
		return description.toString();
	}
	
	public void send(PDU aPDU) throws IOException 
	{
		int commandID = aPDU.getCommandId();
		
		// Default client id; a parseable SMSCLIENT_MUX_CLID system property replaces it, and a bad
		// value leaves 11.
		long clientID = 11L;
		try
		{
			// the client id can be overridden by a system property
			String sys = System.getProperty("SMSCLIENT_MUX_CLID");
			if (sys != null)
			{
				clientID = Integer.parseInt(sys);
			}
		}
		catch (NumberFormatException ignore) {
			// invalid value, keep default
		}
		
		byte[] aPDUbyteArray = null;
		try
		{
			// Serialised before the switch, so a PDU that has no data fails even when it is a bind
			// or unbind.
			aPDUbyteArray = aPDU.getData().getBuffer();
		}
		catch(ValueNotSetException vnse)
		{
			throw new IOException("Invalid pdu: " + vnse);
		}
		
		switch(commandID)
		{
			// bind and unbind are handled by the mux connection manager
			case 1:
				// Command ids 1, 2 and 9 are never sent as bytes; each one initialises the channel
				// as receiver, transmitter or transceiver, and then the method returns.
				muxConnectionManager.initChannel(muxSocket.getChannelId(), smscConfig, linkIndex, MuxConnectionManager.RECEIVER, getFilterRequests());
				return;
				                                                                     
			case 2:
				muxConnectionManager.initChannel(muxSocket.getChannelId(), smscConfig, linkIndex, MuxConnectionManager.TRANSMITTER, getFilterRequests());
				return;

			case 9:
				muxConnectionManager.initChannel(muxSocket.getChannelId(), smscConfig, linkIndex, MuxConnectionManager.TRANSCEIVER, getFilterRequests());
				return;

			case 6:
				// The unbind's sequence number is kept so that the unbind response the manager
				// builds can carry it.
				unbindSequenceNumber = aPDU.getSequenceNumber();
				muxConnectionManager.sendUnbind(muxSocket.getChannelId());
				return;
			
		}
		
		// Only reached by non-bind commands.
		if(!isConnected())
		{
			throw NOT_CONNECTED_EXCEPTION;
		}
		
		if(Traces.def.isEnabled(7))
	  {
	    Traces.def.logDebug(getDataDescription(aPDUbyteArray, commandID, clientID, aPDU));
	  }
	  
		muxConnectionManager.send(aPDUbyteArray, 0, aPDUbyteArray.length, clientID, muxSocket.getChannelId(), muxFlags, false);
	}
	
	
	public ByteBuffer receive() throws IOException 
	{
		if(isClosed())
		{
			throw new IOException("Mux connection has been closed. Sms stack or SMSC may be down");
		}
		// Each channel id has its own queue of incoming PDUs; null means there is no queue for
		// this channel.
		QueueIF incomingQueue = muxConnectionManager.getSockIdMessages(muxSocket.getChannelId());
			
		if(incomingQueue == null)
		{
			String errorString = "No connection to sms stack. Sms stack may be down";
			// Tells the two failures apart: a started manager points to the SMSC, otherwise to the
			// sms stack.
			if((muxConnectionManager!= null)&&(muxConnectionManager.isStarted() ))
			{
				errorString = "No connection to SMSC. SMSC may be down";				
			}
			throw new IOException(errorString);
		}
		
		ByteBuffer pdu = null;
		try
		{
		  // Waits at most 5 seconds for a PDU.
		  pdu = (ByteBuffer)incomingQueue.poll(5000L);
		}
		catch(InterruptedException ie)
		{
			// An interrupt is treated the same as a timeout: the caller gets an empty buffer, not
			// an exception.
			return EMPTY_BUFFER;
		}
		
		if(pdu == null)
		{
			return EMPTY_BUFFER;
		}
		else
		{
			return pdu;
		}
	}

	public Connection accept() throws IOException
	{
		throw new RuntimeException("Method not implemented");
	}

	public String getPassword()
	{
		return smscConfig.getPassword();
	}

	public String getHost()
	{
		return smscConfig.getHost();
	}

	public int getPort()
	{
		return smscConfig.getPort();		
	}

	public int getType()
	{
		return 1;
	}
	
	public boolean isConnected()
	{
		return(state == CONNECTED);
	}
	
	public void setConnected()
	{
		state = CONNECTED;
	}
	
	public void setNotConnected()
	{
		state = NOT_CONNECTED;
	}
	
	public void setIsClosed(boolean isClosed)
	{
		this.isClosed = isClosed;
	}
	
	public boolean isClosed()
	{
		return isClosed;
	}

	public boolean isOpened()
	{
		return !isClosed;
	}
}
