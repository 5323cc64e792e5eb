/*
 * Wraps one SMPP submit_multi PDU so the gateway engine can build, inspect and serialize a message
 * sent to several recipients. Nearly every accessor reads or writes a field of the shared `submit`
 * PDU. Along the way it decodes bit flags in esm_class and registered_delivery, and turns library
 * exceptions into warnings, SmsException or default values. Destinations are appended one at a
 * time, while setDestinationAddresses first strips the existing list out of the encoded body.
 * writeExternal and readExternal move the PDU as length-prefixed bytes followed by three objects,
 * and the two must keep the same order.
 */
package com.caltarex.sms.businessobjects.databeans.smpp;

import alcatel.tess.hometop.gateways.proxylet.engine.sms.SubmitMessageForEngine;
import alcatel.tess.hometop.gateways.utils.Traces;

import org.smpp.pdu.DestinationAddress;
import org.smpp.pdu.IntegerOutOfRangeException;
import org.smpp.pdu.PDU;
import org.smpp.pdu.SubmitMultiSM;
import org.smpp.pdu.TooManyValuesException;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.pdu.WrongDateFormatException;
import org.smpp.pdu.WrongLengthOfStringException;
import org.smpp.util.ByteBuffer;
import com.caltarex.proxylet.sms.SmsException;
import com.caltarex.proxylet.sms.SubmitMessageResp;
import com.caltarex.proxylet.sms.event.SubmitMessageRespListener;
import com.caltarex.sms.config.SmscConfig;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class SMPPSubmitMultiMessageFacade extends SMPPShortMessageFacade
    implements SubmitMessageForEngine,
               SubmitMessageRespListener,
               Externalizable {

  /**
   * Bit 0 of registered_delivery, which setStatusReportRequest sets after clearing the two low
   * bits.
   */
  public static final short SMSC_DELIVERY_ACK = 1;

  /**
   * The single PDU behind every accessor. It is null only after readExternal reads a zero length,
   * and apart from getBytes and getTransactionId the methods dereference it without checking.
   */
  protected SubmitMultiSM submit = null;

  public SMPPSubmitMultiMessageFacade() {
    submit = new SubmitMultiSM();
  }

  /**
   * Keeps the caller's PDU object itself, so every setter on this facade changes that same object.
   */
  public SMPPSubmitMultiMessageFacade(SubmitMultiSM submit) {
    this.submit = submit;
  }

  public SubmitMultiSM getSubmitMulti() {
    return submit;
  }

  /**
   * Rethrows a length error as SmsException, carrying only the original exception's text.
   */
  protected void setShortMessage(String message)
    throws SmsException {
    try {
      submit.setShortMessage(message);
    }
    catch (WrongLengthOfStringException e) {
      throw new SmsException(e.toString());
    }
  }
  /**
     * Set destinatin address
     */
  public void setDestinationAddress(String address){
    addDestinationAddress(address);
  }

  /**
     * Get destinatin address
     */
  public String getDestinationAddress() {
    return null;
  }

  /**
     * Set source address
     */
  public void setSourceAddress(String address){
    // An address the library rejects is only logged, and the method returns normally.
    try {
      submit.setSourceAddr(address);
    }
    catch (WrongLengthOfStringException e) {
      warn("Invalid source address: " + address +
	   ". Cannot set source address: " + e);
    }
  }

  /**
     * Get source address
     */
  public String getSourceAddress(){
    return submit.getSourceAddr().getAddress();
  }

  /**
     * Set protocol ID
     */
  public void setPID(short pid){
    // The cast keeps the low 8 bits. toString masks the value with 0xFF, so a stored 0x80 prints
    // as "80" and not as a negative number.
    submit.setProtocolId((byte)pid);
  }

  /**
     * Get protocol ID
     */
  public short getPID(){
    return submit.getProtocolId();
  }

  /**
     * Set data coding scheme
     */
  public void setDCS(short dcs){
    submit.setDataCoding((byte)dcs);
  }

  /**
     * Get data coding scheme
     */
  public short getDCS(){
    return submit.getDataCoding();
  }

  /**
     * Set indicator to signify the presence of UDHI
     */
  public void setUserDataHeaderIndicator(boolean indicator) {
    // 0x40 is bit 6 of esm_class (UDHI). OR sets it and leaves the other bits alone: 0x03 becomes
    // 0x43.
    if (indicator == true) {
      submit.setEsmClass((byte)(submit.getEsmClass() | 0x40));
    }
    else {
      // 0xffffffbf is ~0x40, so only bit 6 is cleared: 0x43 becomes 0x03.
      submit.setEsmClass((byte)(submit.getEsmClass() & 0xffffffbf));
    }
  }

  /**
     * Get indicator to signify the presence of UDHI
     */
  public boolean getUserDataHeaderIndicator() {
    return ((byte)(submit. getEsmClass() & 0x40) == 0x40);
  }

  /**
     * Set reply path
     */
  public void setReplyPath(boolean replyPath) {
    if (replyPath == true) {
      // 0xffffff80 is the int -128, whose low byte is 0x80, so after the cast only bit 7 is added
      // to esm_class.
      submit.setEsmClass((byte)(submit.getEsmClass() | 0xffffff80));
    }
    else {
      // Masking with 0x7f clears bit 7 and keeps bits 0..6.
      submit.setEsmClass((byte)(submit.getEsmClass() & 0x7f));
    }
  }

  /**
     * Get reply path
     */
  public boolean getReplyPath() {
    // The byte esm_class is sign-extended to int, so when bit 7 is set, 0x80 becomes 0xffffff80
    // and the masked value equals the constant.
    return ((submit.getEsmClass() & 0xffffff80) == 0xffffff80);
  }

  /**
     * Set destinatin address list
     */
  public void setDestinationAddresses(String[] addresses) {
    // A null array leaves the current destinations untouched, while an empty array leaves the
    // message with none.
    if (addresses == null) {
      return;
    }
    // The new list replaces the old one: the PDU body is read back without its destinations.
    try {
      ByteBuffer body = submit.getBody();
      // Splits off the leading fields that come before number_of_dests: service_type as a C string
      // (its length plus the terminating zero) and the encoded source address.
      ByteBuffer head = body.removeBuffer(submit.getServiceType().length() + 1 + submit.getSourceAddr().getData().length());
      // Reads the old destination count, then parses each old destination off the buffer only to
      // consume its bytes.
      for (int n = body.removeUnsignedByte(); n > 0; n--)
        new DestinationAddress().setData(body);
      // Writes a count of 0 where the old list was, then appends the remaining fields from
      // esm_class onward, so that setBody re-reads a body with no destinations.
      head.appendByte((byte) 0);
      head.appendBuffer(body);
      submit.setBody(head);
    }
    catch (Exception e) {
      warn("Cannot replace destination addresses of message: " + e);
      // If the body cannot be rebuilt, no new addresses are added either.
      return;
    }
    for (int i=0; i<addresses.length; i++) {
      addDestinationAddress(addresses[i]);
    }
  }

  /**
     * Add a destination address
     */
  public void addDestinationAddress(String address) {
    try {
      // A malformed address, or one past the library's maximum, is logged and skipped, and the
      // addresses already added are kept.
      submit.addDestAddress(new DestinationAddress(address));
    }
    catch (WrongLengthOfStringException e) {
      warn("Invalid destination address: " + address +
	   ". Cannot add destination address: " + e);
    }
    catch (TooManyValuesException e) {
      warn("Cannot add following address: " + address +
	   " because max number of destination addresses has already been reach for message: " + toString());
    }
  }

  
  /**
     * Get destinatin address list
     * @return Enumeration of String containing all the destination addresses  
     */
  public Enumeration getDestinationAddresses(){
    // Takes a snapshot of the address strings in PDU order. Later changes to the message do not
    // affect the returned Enumeration.
    Vector addresses = new Vector();
    for (int i=0; i<submit.getNumberOfDests(); i++) {
      addresses.add(submit.getDestAddress(i).getAddress().getAddress());
    }
    return addresses.elements();
  }

  /**
     * Set validity period
     */
  
  public void setValidityPeriod(String period) {
    // A period in the wrong format is only logged, and the method returns normally.
    try {
      submit.setValidityPeriod(period);
    }
    catch (WrongDateFormatException e) {
      warn("Wrong date format: " + period +
	   ". Cannot set validity period: " + e);
    }
  }

  /**
     * Get validity period
     */
  public String getValidityPeriod() {
    return submit.getValidityPeriod();
  }
  
  /**
     * Set scheduled delivery
     */
  public void setScheduleDelivery(String time) {
    try {
      submit.setScheduleDeliveryTime(time);
    }
    catch (WrongDateFormatException e) {
      warn("Wrong date format: " + time +
	   ". Cannot set delivery time: " + e);
    }
  }

  /**
     * Get scheduled delivery
     */
  public String getScheduleDelivery() {
    return submit.getScheduleDeliveryTime();
  }

  /**
     * Set confirm delivery report request
     */
  public void setStatusReportRequest(boolean request) {
    // The byte is widened to short, but masking with 0xfc keeps just the low byte minus bits 0 and
    // 1. Example: 0x12 becomes 0x10, then 0x11 when request is true.
    short registered = submit.getRegisteredDelivery();
    registered = (short)(registered & 0xfc);
    if (request==true) {
      registered = (short)(registered | SMSC_DELIVERY_ACK);
    }
    submit.setRegisteredDelivery((byte)registered);
  }

  /**
     * Get confirm delivery report request value
     */
  public boolean getStatusReportRequest() {
    short regDelivery = submit.getRegisteredDelivery();
    // Bit 0 asks for a receipt on success and failure, and bit 1 asks for one on failure only.
    // Either bit gives true, so a value of 2 written elsewhere also reads as requested.
    if ((regDelivery & 1) == 1) {
      debug("SMSC delivery receipt requested for final delivery success" +
	    " and failure");
      return true;
    }
    if (((regDelivery >>1) & 1) == 1) {
      debug("SMSC delivery receipt requested for final delivery failure");
      return true;
    }
    debug("No SMSC delivery receipt requested");
    return false;
  }
  
  /**
     * Set whether to reject duplicates or not
     */
  public void setRejectDuplicates(boolean reject) {
    // Stored as replace_if_present_flag: true writes 1 and false writes 0. The getter returns true
    // only for exactly 1.
    if (reject==true) {
      submit.setReplaceIfPresentFlag((byte)1);
    }
    else {
      submit.setReplaceIfPresentFlag((byte)0);
    }
  }

  /**
     * Get whether duplicates must be rejected or not
     */

  public boolean getRejectDuplicates() {
    return submit.getReplaceIfPresentFlag() == 1;
  }


  /**
   * These fields are held on this object only, not in the PDU. writeExternal does not write them,
   * so a deserialized copy has 0 for each.
   */
  protected int maxPartsToSend = 0;
  protected int concatenationMethod = 0;


  protected int datagramNb = 0;

  protected int priority = 0;

  // our own constants

  public static final int PRIORITY_HIGH = 9;

  public static final int PRIORITY_NORMAL = 5;

  public static final int PRIORITY_LOW = 0;

  /**
   * Codes for concatenationMethod. setConcatenationMethod stores any int without checking it
   * against them.
   */
  public static final int CONCAT_NONE = 0;

  public static final int CONCAT_UDH_8BIT_REF = 1;

  public static final int CONCAT_UDH_16BIT_REF = 2;

  public static final int CONCAT_PLUS_SIGN = 3;

  public static final int CONCAT_TEXT_SEQ_NB = 4;



  /**
     * Retrun the message concatenation method
     */
  public int getConcatenationMethod() {
    return concatenationMethod;
  }

  public void setConcatenationMethod(int concatenationMethod) {
    this.concatenationMethod = concatenationMethod;
  }

  /**
   * The mask reads the two-byte field back as unsigned, so results lie in 0..65535 and -1 can only
   * mean the value is unset.
   */
  public int getMessageRefNumber() {
    try {
      return submit.getUserMessageReference() & 0xFFFF;
    }
    catch (ValueNotSetException e) {
      warn("User message reference not set. Returning -1: " + e);
      return -1;
    }
  }

  public void setMessageRefNumber(int number) {
    // The field is two bytes, so 0..65535 are kept: 200 stays 200.
    submit.setUserMessageReference((short)number);
  }

  public int getMaxPartsToSend() {
    return maxPartsToSend;
  }
  public void setMaxPartsToSend(int maxPartsToSend){
    this.maxPartsToSend=maxPartsToSend;
  }

  /**
   * Writes the PDU's priority_flag as a byte. The `priority` field is not touched here.
   */
  public void setPriority(int priority) {
    submit.setPriorityFlag((byte)priority);
  }

  public int getPriority() {
    return submit.getPriorityFlag();
  }

  /**
   * Returns the full encoded PDU, header and body. It returns null when there is no PDU or when
   * encoding fails because a mandatory value is unset.
   */
  public byte[] getBytes() {
    if (submit == null) {
      return null;
    }
    try {
      return submit.getData().getBuffer();
    }
    catch (ValueNotSetException e) {
      return null;
    }
  }


  /**
   * Only logs the response; nothing on the message changes.
   */
  public void handleSubmitMessageResp(SubmitMessageResp resp) {
    debug("Listener received submit message response: " + resp);
  }
  
  /**
   * Joins addresses with ", ". The result is an empty string when there are no destinations.
   */
  private String getPrintableDestAddrList() {
    StringBuffer ret = new StringBuffer();
    
    for (int i=0; i<submit.getNumberOfDests(); i++) {
      DestinationAddress dest = submit.getDestAddress(i);
      if (i != 0) {
	ret.append(", ");
      }
      ret.append(dest.getAddress().getAddress());
    }
    return ret.toString();
  }

  /**
   * Fields with a null or zero value are left out. DCS and PID are printed as unsigned hex through
   * the 0xFF mask.
   */
  public String toString() {
    StringBuffer ret = new StringBuffer();
    ret.append("SMPPSubmitMessage: ");
    ret.append("\nSequence id: ").append(submit.getSequenceNumber());
    ret.append("To: ").append(getPrintableDestAddrList());
    ret.append("\nFrom: ");
    if (getSourceAddress() == null) {
      ret.append("default");
    }
    else {
      ret.append(getSourceAddress());
    }
    if (getChannel() != null) {
      ret.append("\nChannel: ").append(getChannel());
    }

    if (getDCS() != 0) {
      ret.append("\nDataCodingScheme: ").append(Integer.toHexString(getDCS() & 0x000000FF));
    }
    if (getPID() != 0) {
      ret.append("\nProtocolID: ").append(Integer.toHexString(getPID() & 0x000000FF));
    }

    if (getUserDataHeaderIndicator()) {
      ret.append("\nUserDataHeaderIndicator: true");
    }
    if (getReplyPath()) {
      ret.append("\nReplyPath: true");
    }
    if (getAppliName() != null) {
      ret.append("\nAppliName: ").append(getAppliName());
    }
    if (getAppliRef() != null) {
      ret.append("\nAppliRef: ").append(getAppliRef());
    }
    if (getChannel() != null) {
      ret.append("\nChannel: ").append(getChannel());
    }
    if (getPriceCode() != null) {
      ret.append("\nPriceCode: ").append(getPriceCode());
    }
    if (getBillingNumber() != null) {
      ret.append("\nBillingNumber: ").append(getBillingNumber());
    }
    if (customArgs != null) {
      ret.append("\nCustom args: ");
      for (Object custom : customArgs.keySet()) {
	Object value = customArgs.get(custom);
	ret.append("\n  " + custom + ": " + value);
      }
    }

    ret.append("\nbody: ").append(getShortMessage());
    return ret.toString();
  }

  /**
     * Get outgoing transaction
     * @return The transaction id 
     */
  public int getTransactionId() {
    // Returns -1 when there is no PDU, otherwise the PDU sequence number.
    if (submit == null) {
      return -1;
    }
    return submit.getSequenceNumber();
  }

  /**
     * Writes the pdu, then the custom args, the attributes and the SMSC config
     */
  public void writeExternal(ObjectOutput out)
      throws IOException {

    // Format: an int length, then the encoded PDU, where a length of 0 means no PDU. readExternal
    // must read the fields in this same order.
    if (submit != null) {
      try {
	byte[] result = submit.getData().getBuffer();
	out.writeInt(result.length);
	out.write(result);
      }
      catch (ValueNotSetException e) {
	// If encoding fails, writes length 0, so the reader ends up with a null PDU.
	out.writeInt(0);
      }
    }
    else {
      out.writeInt(0);
    }

    // These three objects follow the PDU bytes, and readExternal reads them back in this order
    // with matching casts.
    out.writeObject(customArgs);
    out.writeObject(attrs);
    out.writeObject(smscConfig);
  }

  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException  {

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Reads the length written by writeExternal; 0 means the PDU was absent.
    int read = in.readInt();
    if (read != 0) {
      byte[] bytes = new byte[read];
      // Blocks until all `read` bytes arrive, and throws EOFException if the stream ends first.
      in.readFully(bytes, 0, read);
      try {
	// createPDU decodes the header to choose the PDU type. Any other type fails the cast, and the
	// warning below catches it, leaving `submit` with the empty PDU from the no-argument
	// constructor.
	submit = (SubmitMultiSM)PDU.createPDU(new ByteBuffer(bytes));
      }
      catch (Exception e) {
	Traces.def.logWarn("Cannot recreate submit message: " + e);
      }
    }
    else {
	submit = null;
    }

    customArgs = (HashMap)in.readObject();
    attrs = (Hashtable)in.readObject();
    smscConfig = (SmscConfig)in.readObject();
  }

  public byte getMoreMsgsToSend() {
    return 0;
  }

  public byte getNumberOfMessages() {
    return 0;
  }

  public boolean hasMoreMsgsToSend() {
    return false;
  }

  public boolean hasNumberOfMessages() {
    return false;
  }

  public void setMoreMsgsToSend(byte value) {
  }

  public void setNumberOfMessages(byte value) {
  }

  public byte[] getMessagePayload() {
    try {
      ByteBuffer buffer = submit.getMessagePayload();
      if (buffer == null) {
	return null;
      }
      else {
	return buffer.getBuffer();
      }
    }
    catch (ValueNotSetException e) {
      return null;
    }
  }

  /**
   * This and the getters below return 0 when the optional parameter is absent, so 0 cannot be told
   * apart from a stored 0. Use the matching has method to check.
   */
  public byte getPayloadType() {
    try {
      return submit.getPayloadType();
    }
    catch (ValueNotSetException e) {
      return 0;
    }
  }

  public short getSarMsgRefNum() {
    try {
      return submit.getSarMsgRefNum();
    }
    catch (ValueNotSetException e) {
      return 0;
    }
  }

  public short getSarSegmentSeqnum() {
    try {
      return submit.getSarSegmentSeqnum();
    }
    catch (ValueNotSetException e) {
      return 0;
    }
  }

  public short getSarTotalSegments() {
    try {
      return submit.getSarTotalSegments();
    }
    catch (ValueNotSetException e) {
      return 0;
    }
  }

  public short getUserMessageReference() {
    try {
      return submit.getUserMessageReference();
    }
    catch (ValueNotSetException e) {
      return 0;
    }
  }

  public short getUserResponseCode() {
    return 0;
  }


  public boolean hasMessagePayload() {
    return submit.hasMessagePayload();
  }

  public boolean hasPayloadType() {
    return submit.hasPayloadType();
  }

  public boolean hasSarMsgRefNum() {
    return submit.hasSarMsgRefNum();
  }

  public boolean hasSarSegmentSeqnum() {
    return submit.hasSarSegmentSeqnum();
  }

  public boolean hasSarTotalSegments() {
    return submit.hasSarTotalSegments();
  }

  public boolean hasUserMessageReference() {
    return submit.hasUserMessageReference();
  }

  public boolean hasUserResponseCode() {
    return false;
  }

  public void setMessagePayload(byte[] payload) {
    submit.setMessagePayload(new ByteBuffer(payload));
  }

  public void setPayloadType(byte payloadType) {
    submit.setPayloadType(payloadType);
  }

  public void setSarMsgRefNum(short refNum) {
    submit.setSarMsgRefNum(refNum);
  }

  /**
   * An out-of-range number is rethrown as SmsException naming the rejected value.
   */
  public void setSarSegmentSeqnum(short seqnum)
    throws SmsException {
    try {
      submit.setSarSegmentSeqnum(seqnum);
    }
    catch (IntegerOutOfRangeException e) {
      throw new SmsException("Invalid value for sar segment sequence number: " + seqnum + ". " + e);
    }
  }

  /**
   * Out-of-range totals are rethrown the same way as in setSarSegmentSeqnum.
   */
  public void setSarTotalSegments(short totalSegments)
    throws SmsException {
    try {
      submit.setSarTotalSegments(totalSegments);
    }
    catch (IntegerOutOfRangeException e) {
      throw new SmsException("Invalid value for sar total segments: " + totalSegments + ". " + e);
    }
  }

  public void setUserMessageReference(short reference) {
    submit.setUserMessageReference(reference);
  }

  public void setUserResponseCode(byte value) {
  }

  public byte[] getUserData() {
    return submit.getShortMessageData().getBuffer();
  }

  /**
   * Any library error is logged rather than thrown to the caller.
   */
  public void setMessageData(byte[] data) {
    try {
      submit.setShortMessageData(new ByteBuffer(data));
    }
    catch (Exception e) {
      Traces.def.logWarn("Cannot set submit message data: " + e);
    }
  }

}
