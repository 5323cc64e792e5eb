package com.caltarex.sms.businessobjects.databeans;

import alcatel.tess.hometop.gateways.proxylet.engine.sms.SubmitMessageForEngine;

import com.caltarex.proxylet.sms.SubmitMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 
 * The <class>SMSSubmit</class> represents an SMS to be sent.
 * 
 */
public class SMSSubmit extends ShortMessage implements SubmitMessageForEngine {

	public SMSSubmit()
	{
		// State 2 marks submit-type messages; deliver and status report use 1.
		state = 2;
	}

	public SMSSubmit(com.caltarex.proxylet.sms.ShortMessage sms) {
        super(sms);
        state = 2;
    }
    
	public SMSSubmit(SubmitMessage submitMsg) {
		super(submitMsg);
		// The argument must be an SMSSubmit, otherwise this cast throws ClassCastException.
		SMSSubmit smsSubmit = (SMSSubmit) submitMsg;
		// The Vector is shared with the source message, not copied, so addDestinationAddress on
		// either object changes both.
		this.destinationAddressList = smsSubmit.destinationAddressList;
		this.statusReportRequest = smsSubmit.statusReportRequest;
		this.rejectDuplicates = smsSubmit.rejectDuplicates;
		this.schedule = smsSubmit.schedule;
		this.validityPeriod = smsSubmit.validityPeriod;
		this.maxPartsToSend = smsSubmit.maxPartsToSend;
		this.concatenationMethod = smsSubmit.concatenationMethod;
		this.datagramNb = smsSubmit.datagramNb;
		this.priority = smsSubmit.priority;
	}

	/**
	 * List of String destination addresses if the message is to be sent to
	 * several addressee.
	 */
	private Vector destinationAddressList = null;

	/**
	 * true => a status report is requested for this message.
	 */
	private boolean statusReportRequest = false;

	/**
	 * true => duplicates of this message are to be rejected
	 */
	private boolean rejectDuplicates = false;

	/** Time At Which The Sms Must Be Sent. */
	private String schedule = null;

	/** Life Of The Sms. */
	private String validityPeriod = null;
	
    /**
     * Max nb of parts to send for a long message.
     */
    private int maxPartsToSend = 0;

    /**
     * Type (method) of concatenation to use for a long sms message to send
     * (see the CONCAT_* constants).
     */
    private int concatenationMethod = 0;
    
    /**
     * Message reference used for a long message (which is typically split 
     * into several messages before being sent).
     */
    private int datagramNb = 0;
    
    /**
     * Sms message priority: PRIORITY_HIGH, PRIORITY_LOW, PRIORITY_NORMAL
     */
    private int priority = 0;
    
    
    /* priority values */
    public static final int PRIORITY_HIGH   = 0x9;
    /**
     * The priority field defaults to 0, which equals PRIORITY_LOW.
     */
    public static final int PRIORITY_NORMAL = 0x5;
    public static final int PRIORITY_LOW    = 0x0;

    /* concatenation methods */

    public static final int CONCAT_NONE           = 0;
    /**
     * Values for concatenationMethod. The field defaults to 0, which is CONCAT_NONE.
     */
    public static final int CONCAT_UDH_8BIT_REF   = 1;
    public static final int CONCAT_UDH_16BIT_REF  = 2;
    public static final int CONCAT_PLUS_SIGN      = 3;
    public static final int CONCAT_TEXT_SEQ_NB    = 4;

	/**
	 * Set the ValidityPeriod property of the message
	 * @param vp The String which contains info about the VP. (Must match SMPP specs)
	 */
	public void setValidityPeriod(String vp) {
		this.validityPeriod = vp;
	}

	/**
	 * Get the ValidityPeriod property of the message
	 * @return a String containing info about the Validity Period
	 */
	public String getValidityPeriod() {
		return this.validityPeriod;
	}

    /**
     * Get the Method of concatenation to use for a long message to send.
     * In other words: how to split the long messages into n parts when sending it.
     * @return the concatenation method to use (see {@link #CONCAT_NONE} ,
     * {@link #CONCAT_UDH_8BIT_REF}, {@link #CONCAT_UDH_16BIT_REF}, 
     * {@link #CONCAT_PLUS_SIGN}, {@link #CONCAT_TEXT_SEQ_NB}). 
     */
    public int getConcatenationMethod()
    {
        return this.concatenationMethod;
    }

    /**
     * Set the Method of concatenation to use for a long message to send.
     * In other words: how to split the long messages into n parts when sending it.
     * @param method the concatenation method to use (see {@link #CONCAT_NONE} ,
     * {@link #CONCAT_UDH_8BIT_REF}, {@link #CONCAT_UDH_16BIT_REF}, 
     * {@link #CONCAT_PLUS_SIGN}, {@link #CONCAT_TEXT_SEQ_NB}). 
     */
    public void setConcatenationMethod(int method)
    {
        this.concatenationMethod = method;
    }

    /**
     * Get the number of the datagram (message reference) of messages
     * which are split to be sent.
     */
    public int getMessageRefNumber()
    {
        return this.datagramNb; 
    }
    
    /**
     * Set the number of the datagram (message reference) of messages
     * which are split to be sent.
     */
    public void setMessageRefNumber(int datagramNb)
    {
    	 this.datagramNb = datagramNb;
    }
    
    /**
     * Get the max nb of parts to send for a split message.
     */
    public int getMaxPartsToSend()
    {
        return this.maxPartsToSend; 
    }

    /**
     * Set the max nb of parts to send for a split message.
     */
    public void setMaxPartsToSend(int maxparts)
    {
        this.maxPartsToSend = maxparts;
    }
    
    /**
     * Set the priority of the sms to send. 
     * @param prio the priority of the sms
     * @see #PRIORITY_HIGH
     * @see #PRIORITY_NORMAL
     * @see #PRIORITY_LOW
     */
    public void setPriority(int prio)
    {
        this.priority = prio;
    }

    /**
     * Get the priority of the sms to send. 
     * By default it equals {@link #PRIORITY_LOW}.
     * @return the priority of the sms 
     * @see #PRIORITY_HIGH
     * @see #PRIORITY_NORMAL
     * @see #PRIORITY_LOW
     */
    public int getPriority()
    {
        return this.priority;
    }

	/**
	 * Set the ScheduleDelivery property of the message
	 * @param sch The String which contains info about the scheduled time of
	 * delivery. (Must match SMPP specs)
	 */
	public void setScheduleDelivery(String sch) {
		this.schedule = sch;
	}

	/**
	 * Get the ScheduleDelivery property of the message
	 * @return a String containing info about the schedule delivery settings
	 */
	public String getScheduleDelivery() {
		return this.schedule;
	}

	/**
	 * true => a status report is requested. false =>
	 * no status report is requested.
	 * @param statusReportRequest to set
	 */
	public void setStatusReportRequest(boolean statusReportRequest) {
		this.statusReportRequest = statusReportRequest;
	}

	public boolean getStatusReportRequest() {
		return this.statusReportRequest;
	}

	/**
	 * Set the flag for duplicates detection - with this flag set to true
	 * duplicates of this message are to be rejected
	 * @param detect
	 */
	public void setRejectDuplicates(boolean detect)
	{
		this.rejectDuplicates = detect;
	}
	    
	/**
	 * Get the flag for duplicates detection - with this flag set to true
	 * duplicates of this message are to be rejected
	 * @return true or false
	 */
	public boolean getRejectDuplicates()
	{
		return this.rejectDuplicates;
	}

	/* (non-Javadoc)
	 * @see com.caltarex.sms.businessobjects.databeans.ShortMessage#getBillingNumber()
	 */
	public String getBillingNumber()
	{
		// Without a billing number, the recipient in destinationAddress is billed. The additional
		// destination list is not consulted.
		return (this.billingNumber == null) ? this.destinationAddress : this.billingNumber;
	}
	
	
    /**
     * Return the list of additional recipients (adresses).
     * This  is the list of the addresses set by {@link #setDestinationAddresses}. 
     * @return an Enumeration of String of the additionnal recipients, or null if there's
     *         no additional destination
     */
    public Enumeration getDestinationAddresses()
    {
        // An empty list gives null, not an empty Enumeration, so callers must test for null before
        // iterating.
        if (this.destinationAddressList == null || this.destinationAddressList.size () == 0)
            return null;
        else 
            return this.destinationAddressList.elements ();
    }


    /**
     * Set the additional destination addresses. This is used for
     * sending the same message to several addresses at the same time.
     * @param destinationAddresses an array of String which is feeded with the additional addresses
     */
    public void setDestinationAddresses(String[] destinationAddresses)
    {
        // A null or empty array clears the additional destinations, so getDestinationAddresses
        // then returns null.
        if (destinationAddresses == null || destinationAddresses.length == 0)
            this.destinationAddressList = null;
        else
        {
            this.destinationAddressList = new Vector(destinationAddresses.length);
            for (int i = 0; i < destinationAddresses.length; i++)
            	this.destinationAddressList.add(destinationAddresses[i]);
        }
    }

    /**
     * Add a recipient address to the additional recipients list
     * for this submit message.
     */
    public void addDestinationAddress(String addr)
    {
        // The list is created on the first address when setDestinationAddresses has not made one.
        if (this.destinationAddressList == null)
            this.destinationAddressList = new Vector();
        this.destinationAddressList.add(addr);
    }

    public String toString()
    {
    	StringBuffer bufToString = null;
    	String toString = super.toString();

    	Enumeration e = getDestinationAddresses();
    	// Without additional destinations the superclass text is returned unchanged.
    	if ((e != null) && e.hasMoreElements())
    	{
        	bufToString = new StringBuffer();
        	boolean firstElement = true;

        	bufToString.append("To: ");
        	while(e.hasMoreElements())
        	{
        		String destination = (String) e.nextElement();	       		
        		if (!firstElement) bufToString.append(',');
        		else firstElement = false;
        		bufToString.append(destination);
        	}
        	bufToString.append('\n');
    	}

    	if (bufToString == null) return toString;
    	else
    	{
    		String additionalToString = bufToString.toString();
    		StringBuffer toToString = new StringBuffer();
    		// Everything before "\nFrom:" in the superclass text is replaced by the "To: a,b"
    		// line. If the marker is absent or at position 0, the whole text is kept after the
    		// list.
    		int fromPosition = toString.indexOf("\nFrom:");
    		if (fromPosition > 0)
    		{
    			toToString.append(additionalToString).append(toString.substring(fromPosition));
    		}
    		else
    		{
        		toToString.append(additionalToString).append(toString);
    		}
    		return toToString.toString();
    	}
    	
    }
    
	private static void usage()
	{
	    System.err.println ("Possible options are:");
	    System.err.println ("       -srcaddr ADDR = source address");
	    System.err.println ("       -destaddr ADDR = destination address");
	    System.err.println ("       -hexa = MESSAGE is a hexadecimal string");
	    System.err.println ("       -udhi = set the User Data Header Indicator flag");
	    System.err.println ("       -dcs DCS = set the Data Coding Scheme of the message");
	    System.err.println ("       -pid PID = set the Protocol ID of the message");
	    System.err.println ("       -bn ADDR = billing number");
	    System.err.println ("       -pc CODE = price code");
	    System.err.println ("       -srr = set the status report request flag (delivery recipt request)");
	    System.err.println ("       -parts NB = max number of parts to send (if long message)");
	    System.err.println ("       -channel CHANNEL = the SMS connector channel to use");
	    // Exits the JVM with status 1, so code after any usage() call never runs.
	    System.exit (1);
	}
    
	public static void main(String[] argv) throws Exception
    {
	    SMSSubmit sm = new SMSSubmit ();
	    
	    int i;
	    // Stops before the last argument, which is always taken as the message text. With no
	    // arguments at all, argv[-1] throws ArrayIndexOutOfBoundsException.
	    for (i=0 ; i<argv.length-1 ; i++)
	    { 
	    	if (argv[i].equals ("-srcaddr"))
	    	{
	    		// Options with a value advance i to consume it. The value may be the last
	    		// argument, which is then also used as the message text.
	    		i++;
	    		sm.setSourceAddress(argv[i]);
	    	}
	    	else if (argv[i].equals ("-destaddr"))
	    	{
	    		i++;
	    		// Is it a comma-separated list of addresses ?
	    		if (argv[i].indexOf(",") == -1)
	    			sm.setDestinationAddress(argv[i]);
	    		else
	    		{	
	    			// A comma list goes to the additional destinations, and destinationAddress
	    			// stays unset. StringTokenizer skips empty tokens, so "a, b,,c" gives [a, b,
	    			// c].
	    			StringTokenizer str = new StringTokenizer(argv[i], ",");
	    			String [] destinationAddresses = new String [str.countTokens()];
	    			int j = 0;
	    			while (str.hasMoreTokens())
	    			{
	    				destinationAddresses[j] = str.nextToken().trim ();
	    				j++;
	    			}
	    			sm.setDestinationAddresses(destinationAddresses);
	    		}
	    	}
	    	else if (argv[i].equals ("-bn"))
	    	{
	    		i++;
	    		sm.setBillingNumber (argv[i]);
	    	}
	    	else if (argv[i].equals ("-hexa"))
	    	{
	    		// hexadecimal user data
	    		sm.setType (TYPE_HEX);
	    	}
	    	else if (argv[i].equals ("-udhi"))
	    	{
	    		sm.setUserDataHeaderIndicator (true);
	    	}
	    	else if (argv[i].equals ("-dcs"))
	    	{
	    		int dcs = 0;
	    		i++;
	    		try
	    		{
	    			dcs = Integer.parseInt (argv[i]);
	    			// Limited to one octet, 0 to 255, before the cast to short.
	    			if (dcs < 0 || dcs > 255)
	    			{
	    				System.err.println ("Invalid DCS value: "+dcs);
	    				usage ();
	    			}
	    		}
	    		catch (Exception e)
	    		{
	    			System.err.println ("Invalid DCS value: "+argv[i]);
	    			usage ();
	    		}
	    		sm.setDCS ((short) dcs);
	    	}
	    	else if (argv[i].equals ("-pid"))
	    	{
	    		int pid = 0;
	    		i++;
	    		try
	    		{
	    			pid = Integer.parseInt (argv[i]);
	    			// Same one-octet range as DCS.
	    			if (pid < 0 || pid > 255)
	    			{
	    				System.err.println ("Invalid PID value: "+pid);
	    				usage ();
	    			}
	    		}
	    		catch (Exception e)
	    		{
	    			System.err.println ("Invalid PID value: "+argv[i]);
	    			usage ();
	    		}
	    		sm.setPID ((short) pid);
	    	}
	    	else if (argv[i].equals ("-pc"))
	    	{
	    		i++;
	    		sm.setPriceCode (argv[i]);
	    	}
	    	else if (argv[i].equals ("-srr"))
	    	{
	    		sm.setStatusReportRequest (true);
	    	}
	    	else if (argv[i].equals ("-parts"))
	    	{
	    		i++;
	    		int parts = 0;
	    		try
	    		{
	    			// No range check here, so zero or negative values are passed on as given.
	    			parts = Integer.parseInt (argv[i]);
	    		}
	    		catch (Exception e)
	    		{
	    			System.err.println ("Invalid nb of parts: "+argv[i]);
	    			usage ();
	    		}
	    		sm.setMaxPartsToSend (parts);
	    	}
	    	else if (argv[i].equals ("-channel"))
	    	{
	    		i++;
	    		sm.setChannel (argv[i]);
	    	}
	    	else
	    	{
		        usage ();
	    	}
	    }
	    
	    // The last argument is the message body whatever options came before it.
	    sm.setUserData (argv[argv.length-1]);
	    System.out.println ("Found message:\n"+sm);
	}

	// Externalizable Methods

	public void readExternal (ObjectInput in) 
		throws IOException, ClassNotFoundException
	{
		super.readExternal (in);
		// Order must match writeExternal. The list is written as an object, so null stays null,
		// but null schedule and validity period come back as "".
		destinationAddressList = (Vector)in.readObject ();
		statusReportRequest = in.readBoolean ();
		rejectDuplicates = in.readBoolean ();
		schedule = in.readUTF ();
		validityPeriod = in.readUTF ();
		maxPartsToSend = in.readInt ();
		concatenationMethod = in.readInt ();
		datagramNb = in.readInt ();
		priority = in.readInt ();
	}

	public void writeExternal (ObjectOutput out)
		throws IOException
	{
		super.writeExternal (out);
		out.writeObject (destinationAddressList);
		out.writeBoolean (statusReportRequest);
		out.writeBoolean (rejectDuplicates);
		out.writeUTF ((schedule == null) ? "" : schedule);
		out.writeUTF ((validityPeriod == null) ? "" : validityPeriod);
		out.writeInt (maxPartsToSend);
		out.writeInt (concatenationMethod);
		out.writeInt (datagramNb);
		out.writeInt (priority);
	}

}
