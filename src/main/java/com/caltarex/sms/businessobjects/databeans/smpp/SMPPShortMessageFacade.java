package com.caltarex.sms.businessobjects.databeans.smpp;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.sms.SmsException;
import com.caltarex.proxylet.sms.smpp.SMPPShortMessage;
import com.caltarex.sms.businessobjects.databeans.ShortMessage;
import com.caltarex.sms.config.SmscConfig;
import com.caltarex.sms.toolkit.AlphabetTranslator;
import com.caltarex.sms.toolkit.Coder;
import com.caltarex.sms.toolkit.SmsClientImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Vector;

/**
 * This class is a facade over the SMPP short message.
 * It implements getters and setters that concern SMPP short messages.
 */

public abstract class SMPPShortMessageFacade extends ShortMessage implements SMPPShortMessage {

  /**
   * Contains the bit mask to apply to the esm_class field to get the message type.
   */
  public final static byte ESM_CLASS_MSG_TYPE = (byte) 0x3C;
  /**
   * SMSC or terminal needs a delivery report.
   */
  public final static byte DELIVERY_RECEIPT = (byte) 0x04;
  /**
   * Contains the bit mask to apply to the esm_class field to retrieve the UDHI flag for sms.
   */
  public final static byte UDHI_BYTE = (byte) 0x40;
  /**
   * Contains the bit mask to apply to the esm_class field to retrieve the reply path flag.
   */
  public final static byte REPLY_PATH_BYTE = (byte) 0x80;
  /**
   * No delivery receipt is requested from the smsc.
   */
  public final static byte SMSC_DELIVERY_RECEIPT_NONE = (byte) 0x00;
  /**
   * A delivery receipt is requested from the smsc.
   */
  public final static byte SMSC_DELIVERY_RECEIPT_ALL = (byte) 0x01;
  public final static byte SME_DELIVERY_ACK = (byte) 0x00;
  /**
   * The short message in the data bean can replace another short
   * message to the same mobile (same src address, same dst address
   * and same PID) of the same type (A or P).
   */
  public final static byte REPLACE = (byte)0x01;
  /**
   * The current short message is not designed to replace a previous stored message.
   */
  public final static byte DO_NOT_REPLACE = (byte)0x00;
  
  protected short protocol = 1 ;

  /**
   * @see com.caltarex.proxylet.sms.ShortMessage#getShortMessage()
   */
  protected String getShortMessage() {
    String result = null ;
    short dcsValue = getDCS() ;
    byte[] content = this.getUserData() ;
    if (null==content)
      return null ;
    // Only UCS-2 gets an explicit charset; 8-bit and other codings use the platform default
    // charset.
    if (AlphabetTranslator.isUCS2(dcsValue)) {
      try {
        result = new String(content, "ISO-10646-UCS-2");
      } catch (UnsupportedEncodingException e) {
        Traces.def.logWarn("Cannot retrieve message content. ISO-10646-UCS-2 encoding not supported");
        return null;
      }
    }
    else if (AlphabetTranslator.is8bit(dcsValue)){
      result = new String(content) ;
    }
    else { // STRING
      result = new String(content) ;
    }
    return result ;
  }

  protected abstract void setShortMessage (String content) throws SmsException;

  /**
   * Sets the destination address.
   * @see com.caltarex.proxylet.sms.ShortMessage#setDestinationAddress(java.lang.String)
   */
  public abstract void setDestinationAddress (String address);

  /**
   * @see com.caltarex.proxylet.sms.ShortMessage#getDestinationAddress()
   */
  public abstract String getDestinationAddress ();

  /**
   * Sets the source address.
   * @see com.caltarex.proxylet.sms.ShortMessage#setSourceAddress(java.lang.String)
   */
  public abstract void setSourceAddress (String address);

  /**
   * @see com.caltarex.proxylet.sms.ShortMessage#getSourceAddress()
   */
  public abstract String getSourceAddress ();

  /**
   * Binary messages take the data as a hexadecimal string.
   * @see com.caltarex.proxylet.sms.ShortMessage#setUserData(java.lang.String)
   */
  public void setUserData (String bytes) {
    getAlphabet();
    String res = null;
    // Type 0 takes hex text, which is decoded and set as the bytes themselves (a String would be
    // encoded again in the PDU's text alphabet); an unparsable hex string becomes empty.
    if (getType()==TYPE_HEX)
    {
      byte[] info = Coder.hexStringToBytes(bytes);
      setMessageData (info==null ? new byte[0] : info);
      return;
    }
    else {
      res = bytes;
    }
    try {
      this.setShortMessage (res);
    } catch (SmsException e) {
      warn("Invalid user data value: " + bytes + ". Cannot set user data: " + e);
      // When the value is rejected, the message falls back to empty content; a second failure is
      // only logged.
      try {
        this.setShortMessage ("");
        debug("User data set to null");
      } catch (SmsException e1) {
        debug("User data could not be set to null: " + e1);
      }
    }
  }
  /**
   * @see com.caltarex.proxylet.sms.ShortMessage#setUserData(byte[])
   */
  public void setUserData (byte[] bytes) {
    // Raw bytes bypass the hex and type handling of the String overload.
    setMessageData (bytes);
  }

  /**
   * @see com.caltarex.proxylet.sms.ShortMessage#getUserDataAsString()
   */
  public String getUserDataAsString () {
    // Type 1 returns decoded text; every other type returns the raw bytes as hex.
    if (getType() ==TYPE_TEXT)
      return getShortMessage () ;
    byte[] b = getUserData () ;
    if (null==b)
      return null ;
    return Coder.bytesToHexString (b);
  }
  
  /**
   * @see com.caltarex.proxylet.sms.ShortMessage#getUserData()
   */
  public abstract byte[] getUserData ();

  public abstract void setMessageData (byte[] content);

  /**
   * Decodes the given byte[] into a String using the right charset.
   */
  private String decodeBytesToStr(byte[] toDecode) {
    short alphabet = getAlphabet();
    try {
      if (toDecode == null)
        return null;
      // Alphabets 0 and 1 both decode as UTF-8 and 2 as UTF-16; any other alphabet gives null.
      if (alphabet == 0 || alphabet == 1)
        return new String(toDecode, "UTF-8");
      if (alphabet != 2)
        return null;
      return new String(toDecode, "UTF-16");
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }
  /**
   * Encodes the given String into a byte[] using the right charset.
   */
  private byte[] encodeStrToBytes(String toEncode, short alphabet) {

    byte[] result = null;
    if (null == toEncode)
      return null;
    // 0 is GSM 7-bit, 1 UTF-8 and 2 UCS-2; any other value, or a UTF-8 failure, gives null.
    if (alphabet == 0) {
      result = AlphabetTranslator.string2gsm7bit(toEncode);
    } else if (alphabet == 1) {
      try {
        result = toEncode.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
        String errmsg = "Cannot encode " + toEncode + " to bytearray: "
            + e.getMessage();
        error(errmsg, e);
      }
    } else if (alphabet == 2) {
      result = AlphabetTranslator.string2ucs2(toEncode);
    }
    return result;
  }

  /**
   * @see com.caltarex.proxylet.sms.ShortMessage#setUserDataHeader(java.lang.String)
   */
  public void setUserDataHeader (String bytes)
  {
    // The body is read before the indicator changes, so the current data is split by the current
    // flag. The header and the body are hex, set as bytes whatever the message type.
    String userDataBody = getUserDataBodyAsString() ;
    setUserDataHeaderIndicator(bytes!=null) ;
    if (userDataBody==null)
      userDataBody = "" ;
    if (bytes==null) {
      setUserData (Coder.hexStringToBytes(userDataBody)) ;
      return ;
    }
    // The header string is encoded with the current alphabet and decoded back: alphabets 0 and 1
    // decode as UTF-8, 2 as UTF-16.
    String header = decodeBytesToStr(encodeStrToBytes(bytes, getAlphabet()));
    setUserData (Coder.hexStringToBytes(header+userDataBody)) ;
  }

  /**
   * @see com.caltarex.proxylet.sms.ShortMessage#setUserDataHeader(byte[])
   */
  public void setUserDataHeader(byte[] bytes)
  {
    String userDataBody = getUserDataBodyAsString() ;
    setUserDataHeaderIndicator(bytes!=null) ;
    if (userDataBody==null)
      userDataBody = "" ;
    if (bytes==null) {
      setUserData (Coder.hexStringToBytes(userDataBody)) ;
      return ;
    }
    // The header bytes, as hex, are prefixed to the hex body string.
    setUserData (Coder.hexStringToBytes(Coder.bytesToHexString(bytes)+userDataBody)) ;
  }
  
  public abstract void setPID(short pid);

  public abstract short getPID();

  public abstract void setDCS(short dcs);

  public abstract short getDCS();

  public abstract void setUserDataHeaderIndicator (boolean udhi);

  public abstract boolean getUserDataHeaderIndicator();

  public abstract void setReplyPath(boolean replyPath);

  public abstract boolean getReplyPath();
  
  /**
   * @see com.caltarex.proxylet.sms.ShortMessage#writeTo(java.io.OutputStream)
   */
  public void writeTo(OutputStream os) throws IOException {
    byte[] bytes = getBytes();
    os.write (bytes);
    os.flush ();
  }

  public abstract byte[] getBytes();
  
  /**
   * @see com.caltarex.proxylet.sms.SmsMsg#getTransactionId()
   */
  public abstract int getTransactionId ();

  protected void warn (String message)
  { Traces.def.logWarn(message); }
  protected void debug (String message)
  { Traces.def.logDebug(message); }
  protected void error (String message, Exception e)
  { Traces.def.logErr(message, e); }

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#hasPayloadType()
   */
  public abstract boolean hasPayloadType ();

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#getPayloadType()
   */
  public abstract byte getPayloadType ();

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#setPayloadType(byte)
   */
  public abstract void setPayloadType (byte payloadType);

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#hasMessagePayload()
   */
  public abstract boolean hasMessagePayload ();

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#getMessagePayload()
   */
  public abstract byte[] getMessagePayload ();

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#setMessagePayload(byte[])
   */
  public abstract void setMessagePayload (byte[] buffer);

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#hasSarMsgRefNum()
   */
  public abstract boolean hasSarMsgRefNum ();

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#getSarMsgRefNum()
   */
  public abstract short getSarMsgRefNum ();

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#setSarMsgRefNum(short)
   */
  public abstract void setSarMsgRefNum (short msgRefNum);

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#hasSarSegmentSeqnum()
   */
  public abstract boolean hasSarSegmentSeqnum ();

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#getSarSegmentSeqnum()
   */
  public abstract short getSarSegmentSeqnum ();

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#setSarSegmentSeqnum(short)
   */
  public abstract void setSarSegmentSeqnum (short segmentSeqnum) throws
      SmsException;

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#hasSarTotalSegments()
   */
  public abstract boolean hasSarTotalSegments ();

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#getSarTotalSegments()
   */
  public abstract short getSarTotalSegments ();

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#setSarTotalSegments(short)
   */
  public abstract void setSarTotalSegments (short totalSegments) throws
      SmsException;

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#hasUserMessageReference()
   */
  public abstract boolean hasUserMessageReference ();

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#getUserMessageReference()
   */
  public abstract short getUserMessageReference ();

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#setUserMessageReference(short)
   */
  public abstract void setUserMessageReference (short userMsgRef);

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#hasUserResponseCode()
   */
  public abstract boolean hasUserResponseCode ();

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#getUserResponseCode()
   */
  public abstract short getUserResponseCode ();

  /**
   * @see com.caltarex.proxylet.sms.smpp.SMPPShortMessage#setUserResponseCode(byte)
   */
  public abstract void setUserResponseCode (byte userResponseCode);
  
  
  
  /**
   * Sets the Data Coding Scheme according to the specified alphabet type
   * @param alphabet
   */
  public void setAlphabet(short alphabet){
    // Bits 7-6 clear mean the general coding group, where bits 3-2 hold the alphabet; 0xF3 clears
    // them before the new value is ORed in. Example: DCS 0x04 with alphabet 2 gives 0x08. Values
    // other than 0, 1 and 2 are ignored.
    if ((this.getDCS() & 0xC0 ) == 0)
    {
    if (alphabet==0 ||
    	alphabet==1 || 
    	alphabet==2){
      short oldDcs=(short)(this.getDCS() & 0xF3);
      this.setDCS(oldDcs);
      this.setDCS((short)(this.getDCS()|alphabet<<2));
    }
    }
    else if(((this.getDCS() & 0xF0) == 0xF0)&&(alphabet==0 || alphabet==1)){ 
      // In the 0xF0 group only bit 2 carries the alphabet, so only 0 and 1 fit, and 0xFB clears
      // that bit. Example: DCS 0xF1 with alphabet 1 gives 0xF5. Other coding groups are left
      // unchanged.
      short oldDcs=(short)((this.getDCS()& 0xFb)); // Sets the alphabet for GSM-7 bit coding of SMS
      this.setDCS(oldDcs);
      this.setDCS((short)(this.getDCS()|alphabet<<2));
    }
  }

  /**
   * Retrieve the alphabet used
   * @return alphabet
   */
  public short getAlphabet(){
    short dcs=this.getDCS();
    // Mirrors setAlphabet: DCS 0x08 gives 2, 0xF4 gives 1, and any other coding group reads as 0.
    if ((dcs &0xC0 )== 0)
      return (short)((dcs&0x0C)>>2);
    else if((dcs&0xF0)==0xF0)
      return (short)((dcs&0x04)>>2);
    else
      return 0;
  }

  /**
   * Returns the message class.
   */
  public short getMessageClass(){
      short dcs = this.getDCS();
      // A class exists only in the general group with bit 4 set, or in the 0xF0 group, and it sits
      // in bits 1-0. Example: 0x11 gives 1, 0xF2 gives 2, 0x01 gives -1.
      if ((((dcs & 0xC0) == 0x00) && ((dcs & 0x10) == 0x10)) 
          || ((dcs & 0xF0) == 0xF0))
          return (short) (dcs & 0x03);
      return (short) -1;
  }
  
  /**
   * Sets the message class.
   */
  public void setMessageClass(short ms_class) {
      short dcs = this.getDCS();
      // -1 acts only in the general group: bit 4 and bits 1-0 are cleared. Other groups keep
      // their DCS.
      if (ms_class == -1) {
          if ((dcs & 0xC0) == 0x00)
              setDCS((short)(((dcs & ~0x10) & 0xFC)));
          return;
      }
      // Classes 0 to 3 pass this test; any other value leaves the DCS unchanged.
      if (((ms_class & ~0x03) == 0x00)) {
          if ((dcs & 0xC0) == 0x00) {
              // In the general group bit 4 must be set for the class bits to count.
              dcs |= 0x10;
              setDCS(dcs);
          }
          else if ((dcs & 0xF0) != 0xF0)
              return;
          setDCS((short)(((dcs & 0xFC) | ms_class)));
      }
  }
  
  /**
   * Returns the user data header if present.
   * @return the user data header, null if not present
   */
  public byte[] getUserDataHeader() {
    if (this.getUserDataHeaderIndicator())
      return getUserDataPart(getUserData(),0);
    else
      return null;
  }

  /**
   * Returns the user data header if present as hexadecimal string.
   * @return the user data header as hexadecimal string, null if not present
   */
  public String getUserDataHeaderAsString() {
  	if (! this.getUserDataHeaderIndicator())
  		return null;
    byte[] userDataHeader = getUserDataPart(getUserData(),0);
    if (userDataHeader == null)
      return null;
    return Coder.bytesToHexString(userDataHeader);
  }

  /**
   * @see com.caltarex.proxylet.sms.ShortMessage#getUserDataBodyAsString()
   */
  public String getUserDataBodyAsString() {
    byte[] userDataBody = getUserDataBody();
    if (userDataBody == null)
      return null;
    return Coder.bytesToHexString(userDataBody);
  }

  /**
   * @see com.caltarex.proxylet.sms.ShortMessage#getUserDataBody()
   */
  public byte[] getUserDataBody() {
    if (! getUserDataHeaderIndicator())
      return getUserData();
    byte[] userData = getUserData();
    byte[] userDataHeader = getUserDataHeader();
    if (userDataHeader==null)
      return userData;
    // The body starts one byte after the header bytes returned by getUserDataPart. Example: 10
    // bytes of user data with a 5-byte header give a 4-byte body copied from offset 6. When no
    // body bytes are left, the result is null.
    int bodyLength = userData.length - userDataHeader.length - 1;
    if (bodyLength <= 0)
      return null;
    byte[] userDataBody = new byte[bodyLength];
    System.arraycopy (userData, userDataHeader.length +1, userDataBody, 0, bodyLength);
    return userDataBody == null ? null :  userDataBody;
  }
  /**
   * The channel is retrieved thanks to the configuration file which contains
   * smpp connection information (host, port ...)
   * The channel is then retrieved from this info.
   * @return the channel found
   */
  public String getChannel (){
    // A channel already set wins; a looked-up channel is not stored, so each call rescans the
    // configuration.
    if (this.channel!=null)
      return this.channel;
    // SMSC configuration.
    try {
      SmscConfig tmpsmsc = getSmscConfig();
      if (null == tmpsmsc)
        return null;
      Vector clients = SmsClientImpl.getClientsConfig ().getTable(SmsClientImpl.SMPP_CLIENTS_CONF);
      // Rows are scanned from last to first, so among matching rows the last one wins.
      int k = clients.size();
      while (--k >= 0) {
        // Columns used: 1 active flag, 2 channel id, 3 host, 4 port, 11 system id, 12 system type,
        // 13 password, 16 address range.
        Vector client = (Vector)clients.get(k);
        // SMSC configuration
        String system_id=(String)client.get(SmsClientImpl.SMPP_COL_SYSTEM_ID) ;
        String system_type=(String)client.get(SmsClientImpl.SMPP_COL_SYSTEM_TYPE) ;
        String password=(String)client.get(SmsClientImpl.SMPP_COL_PASSWORD);
        String host=(String)client.get(SmsClientImpl.SMPP_COL_HOST) ;
        String address_range = (String)client.get(SmsClientImpl.SMPP_COL_ADDRESS_RANGE);
        String address_npi=(String)client.get(SmsClientImpl.SMPP_COL_ADDRESS_NPI);
        String stmp = (String)client.get(SmsClientImpl.SMPP_COL_PORT);
        InetAddress addrSMSC = null ;
        boolean sameAddr=false;
        int port=-1 ;
        // An empty port column becomes -1, which matches only an SMSC port of -1.
        if (null != stmp && !stmp.equals(""))
          port = Integer.parseInt(stmp);
        // A null field in the SMSC config matches only an empty column, and the row must also be
        // active ("true" in any case).
        String activ=(String) client.get(SmsClientImpl.COL_START);
        if (host!=null) {
          // Hosts are compared by resolved address, so a name and its IP literal match; a lookup
          // failure ends the whole search with null.
          addrSMSC=InetAddress.getByName(host);
          if (tmpsmsc.getHost()!=null)
            sameAddr=InetAddress.getByName(tmpsmsc.getHost()).equals(addrSMSC);
        }
          // Check if the config line matches the searched smsc
        if ( ((tmpsmsc.getSystemId()!=null && tmpsmsc.getSystemId().equals(system_id)) || (tmpsmsc.getSystemId()==null && system_id.equals(""))) &&
        ((tmpsmsc.getSystemType()!=null && tmpsmsc.getSystemType().equals(system_type)) || (tmpsmsc.getSystemType()==null && system_type.equals(""))) &&
        ((tmpsmsc.getPassword()!=null && tmpsmsc.getPassword().equals(password)) || (tmpsmsc.getPassword()==null && password.equals(""))) &&
        sameAddr &&
        ((tmpsmsc.getAddressRange()!=null && tmpsmsc.getAddressRange().equals(address_range)) || (tmpsmsc.getAddressRange()==null && address_range.equals(""))) &&
        tmpsmsc.getPort()==port && activ!=null && activ.equalsIgnoreCase("true")) {
            // Channel found
            return (String) client.get(SmsClientImpl.COL_CHANNEL);
        }
      }
      return null ;
    }
    catch (Throwable inte) {
      // Any failure, such as a missing column, a bad port number or an unresolvable host, is
      // logged and yields null.
      Traces.def.logWarn("Cannot retrieve sms channel from smpp short message", inte);
    }
    return null;
  }
  
}
