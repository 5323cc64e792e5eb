package com.caltarex.sms.cimd;

/**
 * An SmsMessage is an sms message sent or received from a smsc
 */
public class SmsMessage
{
    /**
     * creates an Sms Message without user data header
     * 
     * @param from
     * an ascii string representing the sms sender
     * @param to
     * an ascii string representing the sms receiver
     * @param data
     * the message
     * @param isBinary
     * indicates whether the data is text or binary
     */
    public SmsMessage(String from, String to, byte[] data, boolean isBinary) {
	this(from, to, data, isBinary, null);
    }

    /**
     * creates an Sms Message
     * 
     * @param from
     * an ascii string representing the sms sender
     * @param to
     * an ascii string representing the sms receiver
     * @param data
     * the message
     * @param isBinary
     * indicates whether the data is text or binary
     * @param udh
     * user data header (useful for long sms)
     */
    public SmsMessage(String from, String to, byte[] data, boolean isBinary, byte[] udh) {
	// from, to and data are required. udh may be null.
	if ((from == null) || (to == null) || (data == null))
	    throw new NullPointerException(
		"bad param in SmsMessage constructor, check if the from/to/data parameters are set");
	this.from = from;
	this.to = to;
	// The caller's array is stored as given, and getData returns the same array. Changes made
	// through either reference show up in the message.
	this.data = data;
	this.isBinary = isBinary;
	this.udh = udh;

	// -1 means unset. toString leaves out dcs and protocolId while they are -1, and setting -1
	// clears them again.
	this.dcs = -1;
	this.protocolId = -1;
	// internal
	if (this.udh != null)
	    this.useUdh = true;
	else
	    this.useUdh = false;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // attributes
    ////////////////////////////////////////////////////////////////////////////////////

    private String from;

    /**
     * set from (ascii string) field
     */
    public void setFrom(String from) {
	if (from == null)
	    throw new NullPointerException("null arg passed to setFrom method");
	this.from = from;
    }

    /**
     * returns from (ascii string) field
     */
    public String getFrom() {
	return from;
    }

    private String to;

    /**
     * set to (ascii string) field
     */
    public void setTo(String to) {
	if (to == null)
	    throw new NullPointerException("null arg passed to setTo method");
	this.to = to;
    }

    /**
     * returns to (ascii string) field
     */
    public String getTo() {
	return to;
    }

    private byte[] data;

    /**
     * gets binary data field
     */
    public byte[] getData() {
	return data;
    }

    /**
     * sets the binary data of this SMS
     * 
     * @param data
     * a not null binary array representing the message to send
     */
    public void setData(byte[] data) {
	if (data == null)
	    throw new NullPointerException("bad param for method setData");
	this.data = data;
    }

    /**
     * This flag also controls toString: false prints data as text, true prints it through
     * Utils.dumpByteArray.
     */
    private boolean isBinary;

    /**
     * indicates if the data is text or binary
     */
    public boolean isBinary() {
	return isBinary;
    }

    /**
     * specify if the data is text or binary
     */
    public void setBinary(boolean isBinary) {
	this.isBinary = isBinary;
    }

    private byte[] udh;

    /**
     * Retrieves the udh (user data header) associated to this SMS. This udh is useful for delivering long sms. This
     * field can be null.
     * 
     * @return the udh associated or null if not udh associated
     */
    public byte[] getUdh() {
	return udh;
    }

    /**
     * sets the udh (user data header) associated to this sms. This field can be null. Useful for sending/receiving long
     * sms
     * 
     * @param udh
     * the user data header associated to this sms
     */
    public void setUdh(byte[] udh) {
	// useUdh always equals udh != null. The constructor and this setter keep them in step.
	if (udh != null) {
	    this.udh = udh;
	    this.useUdh = true;
	} else {
	    this.udh = null;
	    this.useUdh = false;
	}
    }

    private boolean useUdh;

    private int dcs;

    /**
     * Sets the Data Coding Scheme for this SMS. Default and -1 means unused.
     * 
     * @param v
     * The Data Coding Scheme.
     */
    public void setDcs(int v) {
	this.dcs = v;
    }

    /**
     * get the DCS for this message
     * 
     * @return the DCS for this message.
     */
    public int getDcs() {
	return this.dcs;
    }

    private int protocolId;

    /**
     * Sets the protocol id associated to this SMS. Default and -1 means unused
     * 
     * @param v
     * The protocol id associated to this SMS.
     */
    public void setProtocolId(int v) {
	this.protocolId = v;
    }

    /**
     * Returns the ProtocolId used for this SMS.
     * 
     * @return the ProtocolId used for this SMS.
     */
    public int getProtocolId() {
	return this.protocolId;
    }

    /**
     * Returns a readable description of this sms, or null if it could not be built
     */
    public String toString()
    {
	try
	{
	    StringBuffer sb = new StringBuffer();
	    sb.append("SMS [from=");
	    sb.append(this.from);
	    sb.append(", to=");
	    sb.append(this.to);
	    sb.append(", isBinary=");
	    sb.append(this.isBinary);
	    if (this.udh != null)
	    {
		sb.append(',' + System.getProperty("line.separator"));
		sb.append(Utils.dumpByteArray("udh=", this.udh, this.udh.length));
	    }
	    if (this.data != null)
	    {
		if (!this.isBinary)
		{
		    sb.append(", data=");
		    // The text is decoded with the platform default charset.
		    sb.append(new String(this.data));
		}
		else
		{
		    sb.append(',' + System.getProperty("line.separator"));
		    sb.append(Utils.dumpByteArray("data=", this.data, this.data.length));
		}
	    }
	    if (this.dcs != -1)
		sb.append(", dcs=" + this.dcs);
	    if (this.protocolId != -1)
		sb.append(", protocolId=" + this.protocolId);
	    sb.append("]");
	    return sb.toString();
	}
	catch (Throwable t)
	{
	    // Any failure while formatting is printed to stderr and null is returned. String
	    // concatenation then shows "null".
	    t.printStackTrace(System.err);
	}
	return null;
    }
}
