/*
 * Wraps one SMPP DeliverSM PDU and maps the engine's deliver-message accessors onto its fields.
 * The PDU is either created empty by the no-arg constructor or supplied by the caller, and every
 * getter and setter reads or writes that single shared object. Boolean flags are packed into bits
 * of esm_class and registered_delivery, and the other bits are left alone. Optional TLV getters
 * return 0 or null when the field is unset, so callers use the matching has* method to tell an
 * unset field from a real zero. Library length and range errors are either rethrown as
 * SmsException or only logged, depending on the setter.
 */
package com.caltarex.sms.businessobjects.databeans.smpp;

import alcatel.tess.hometop.gateways.proxylet.engine.sms.DeliverMessageForEngine;
import alcatel.tess.hometop.gateways.utils.Traces;

import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.IntegerOutOfRangeException;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.pdu.WrongLengthOfStringException;
import org.smpp.util.ByteBuffer;
import com.caltarex.proxylet.sms.DeliverResp;
import com.caltarex.proxylet.sms.SmsException;
import com.caltarex.proxylet.sms.event.DeliverRespListener;
import com.caltarex.proxylet.sms.smpp.SMPPDeliverMessage;

public class SMPPDeliverMessageFacade extends SMPPShortMessageFacade implements
    DeliverMessageForEngine, DeliverRespListener, SMPPDeliverMessage {

  /**
   * Bit 2 of registered_delivery. setStatusReportIndication ORs this instance field in, so
   * changing it changes what that method writes.
   */
  public short SME_DELIVERY_ACK = 0x04; // 0000 0100
  /**
   * The second constructor stores its argument as given, so a null passed there is kept; only
   * getBytes and getTransactionId check for it.
   */
  protected DeliverSM deliver = null;

  public SMPPDeliverMessageFacade() {
    deliver = new DeliverSM();
  }

  public SMPPDeliverMessageFacade(DeliverSM deliver) {
    this.deliver = deliver;
  }

  public DeliverSM getDeliver() {
    return deliver;
  }

  /**
   * Unlike the address setters, a message of bad length reaches the caller as an SmsException
   * carrying the library message.
   */
  protected void setShortMessage(String message) throws SmsException {
    try {
      deliver.setShortMessage(message);
    } catch (WrongLengthOfStringException e) {
      throw new SmsException(e.toString());
    }
  }

  public void setDestinationAddress(String to) {
    try {
      deliver.setDestAddr(to);
    } catch (WrongLengthOfStringException e) {
      // Only warns and returns normally, so the caller gets no signal that the address was
      // rejected.
      warn("Invalid destination address: " + to + ". Cannot set destination address: " + e);
    }
  }

  public String getDestinationAddress() {
    return deliver.getDestAddr().getAddress();
  }

  public void setSourceAddress(String from) {
    try {
      deliver.setSourceAddr(from);
    } catch (WrongLengthOfStringException e) {
      warn("Invalid source address: " + from + ". Cannot set source address: " + e);
    }
  }

  public String getSourceAddress() {
    return deliver.getSourceAddr().getAddress();
  }

  public void setPID(short pid) {
    // The cast keeps only the low 8 bits, so 0x181 is stored as 0x81.
    deliver.setProtocolId((byte) pid);
  }

  public short getPID() {
    // The byte sign-extends, so a protocol id of 0x80 or above comes back negative; for
    // example, 0x81 returns -127.
    return deliver.getProtocolId();
  }

  public void setDCS(short dcs) {
    deliver.setDataCoding((byte)dcs);
  }

  public short getDCS() {
    return deliver.getDataCoding();
  }

  public void setUserDataHeaderIndicator(boolean udhi) {
    if (udhi) {
      // Bit 6 (0x40) of esm_class. The clear branch masks with 0xbf, so for esm_class 0xC0 it
      // writes 0x80 and keeps the reply-path bit.
      deliver.setEsmClass((byte) (deliver.getEsmClass() | 0x40));
    } else {
      deliver.setEsmClass((byte) (deliver.getEsmClass() & 0xbf));
    }
  }

  public boolean getUserDataHeaderIndicator() {
    // Only bit 6 is tested, so other esm_class bits such as 0x80 never affect the result.
    return (((byte) (deliver.getEsmClass() & 0x40)) == 0x40);
  }

  public void setReplyPath(boolean replyPth) {
    if (replyPth) {
      // Bit 7 (0x80). Clearing masks with 0x7f, which keeps bits 0 to 6, the header indicator
      // included.
      deliver.setEsmClass((byte) (deliver.getEsmClass() | 0x80));
    } else {
      deliver.setEsmClass((byte) (deliver.getEsmClass() & 0x7f));
    }
  }

  public boolean getReplyPath() {
    // The byte esm_class sign-extends to int, so with bit 7 set the mask ~0x7f leaves exactly
    // 0xFFFFFF80, which is -128. For 0xC0 the int is 0xFFFFFFC0 and the test is true; for 0x40 the
    // result is 0 and the test is false.
    return ((deliver.getEsmClass() & ~0x7f) == -128);
  }

  public boolean getMoreMessagesToSend() {
    throw new RuntimeException("Method not implemented");
  }

  public String getServiceCenterTimestamp() {
    throw new RuntimeException("Method not implemented");
  }

  public boolean getStatusReportIndication() {
    // Bits 2 (0x04) and 3 (0x08) are tested independently, and either one makes the result true.
    // For example, 0x0C logs both and returns true, while 0x01 logs that none was requested and
    // returns false.
    short regDel = deliver.getRegisteredDelivery();
    boolean ok = false;
    if ((regDel >> 2 & 0x01) == 1) {
      ok = true;
      debug("SME delivery acknowledgement requested");
    }
    if ((regDel >> 3 & 0x01) == 1) {
      if (ok)
        debug("both SME delivery and manual/user acknowledgement requested");
      else
        debug("SME manual/user acknowledgement requested");
      ok = true;
    }
    if (!ok)
      debug("No SME delivery receipt requested");
    return ok;
  }

  public void setMoreMessagesToSend(boolean moreMessagesToSend) {
    throw new RuntimeException("Method not implemented");
  }

  public void setServiceCenterTimestamp(String serviceCenterTimestamp) {
  }

  public void setStatusReportIndication(boolean statusReportIndication) {
    // 0xf3 clears bits 2 and 3 and keeps the rest, so 0x0D becomes 0x01, then 0x05 when the
    // indication is requested. Passing false therefore also drops a previously set bit 3.
    short regDel = (short)(deliver.getRegisteredDelivery() & 0xf3);
    if (statusReportIndication) {
      regDel |= SME_DELIVERY_ACK;
    }
    deliver.setRegisteredDelivery((byte)regDel);
  }

  public byte[] getBytes() {
    // Null here happens only when the second constructor was given null. An unset mandatory value
    // yields null after the stack trace is printed.
    if (deliver == null)
      return null;
    try {
      return deliver.getData().getBuffer();
    } catch (ValueNotSetException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Only logs the response; no state of the facade changes.
   */
  public void handleDeliverResp(DeliverResp resp) {
    debug("Received a deliver response: " + resp);
  }

  public int getTransactionId() {
    // -1 marks the missing-PDU case; otherwise the PDU's sequence number identifies the exchange.
    if (deliver == null)
      return -1;
    return deliver.getSequenceNumber();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("SMPPDeliverMessage: ");
    sb.append("\nSequence id: ").append(deliver.getSequenceNumber()).append("\nMessage: ").append(
        deliver.getShortMessage()).append("\nTo: ").append(deliver.getDestAddr().getAddress())
        .append("\nFrom: ").append(deliver.getSourceAddr().getAddress());
    return sb.toString();
  }

  public byte[] getMessagePayload() {
    try {
      ByteBuffer buf = deliver.getMessagePayload();
      // A null buffer and an unset value both map to null.
      if (buf == null)
        return null;
      return buf.getBuffer();
    } catch (ValueNotSetException e) {
      return null;
    }
  }

  public byte getPayloadType() {
    try {
      return deliver.getPayloadType();
    } catch (ValueNotSetException e) {
      // 0 is also a legal payload type, so use hasPayloadType to tell an unset field apart; the
      // same holds for the other TLV getters below.
      return 0;
    }
  }

  public short getSarMsgRefNum() {
    try {
      return deliver.getSarMsgRefNum();
    } catch (ValueNotSetException e) {
      return 0;
    }
  }

  public short getSarSegmentSeqnum() {
    try {
      return deliver.getSarSegmentSeqnum();
    } catch (ValueNotSetException e) {
      return 0;
    }
  }

  public short getSarTotalSegments() {
    try {
      return deliver.getSarTotalSegments();
    } catch (ValueNotSetException e) {
      return 0;
    }
  }

  public short getUserMessageReference() {
    try {
      return deliver.getUserMessageReference();
    } catch (ValueNotSetException e) {
      return 0;
    }
  }

  public short getUserResponseCode() {
    try {
      return deliver.getUserResponseCode();
    } catch (ValueNotSetException e) {
      return 0;
    }
  }

  public boolean hasMessagePayload() {
    return deliver.hasMessagePayload();
  }

  public boolean hasPayloadType() {
    return deliver.hasPayloadType();
  }

  public boolean hasSarMsgRefNum() {
    return deliver.hasSarMsgRefNum();
  }

  public boolean hasSarSegmentSeqnum() {
    return deliver.hasSarSegmentSeqnum();
  }

  public boolean hasSarTotalSegments() {
    return deliver.hasSarTotalSegments();
  }

  public boolean hasUserMessageReference() {
    return deliver.hasUserMessageReference();
  }

  public boolean hasUserResponseCode() {
    return deliver.hasUserResponseCode();
  }

  public void setMessagePayload(byte[] message_payload) {
    deliver.setMessagePayload(new ByteBuffer(message_payload));
  }

  public void setPayloadType(byte payload_type) {
    deliver.setPayloadType(payload_type);
  }

  public void setSarMsgRefNum(short sar_msg_ref_num) {
    deliver.setSarMsgRefNum(sar_msg_ref_num);
  }

  public void setSarSegmentSeqnum(short sar_segment_seqnum) throws SmsException {
    try {
      // Out-of-range values are rethrown as SmsException, while setSarMsgRefNum and the other
      // plain setters declare no such check.
      deliver.setSarSegmentSeqnum(sar_segment_seqnum);
    } catch (IntegerOutOfRangeException e) {
      throw new SmsException("Invalid value for sar segment sequence number: " + sar_segment_seqnum
          + ". " + e);
    }
  }

  public void setSarTotalSegments(short sar_total_segments) throws SmsException {
    try {
      deliver.setSarTotalSegments(sar_total_segments);
    } catch (IntegerOutOfRangeException e) {
      throw new SmsException("Invalid value for sar total segments: " + sar_total_segments + ". "
          + e);
    }
  }

  public void setUserMessageReference(short user_message_reference) {
    deliver.setUserMessageReference(user_message_reference);
  }

  public void setUserResponseCode(byte user_response_code) {
    deliver.setUserResponseCode(user_response_code);
  }

  public byte[] getUserData() {
    // Returns the raw short_message bytes rather than the string form written by setShortMessage.
    return deliver.getShortMessageData().getBuffer();
  }

  public void setMessageData(byte[] message) {
    try {
      // Any exception is logged as a warning and swallowed, so the caller cannot tell that the
      // call failed.
      deliver.setShortMessageData(new ByteBuffer(message));
    } catch (Exception e) {
      Traces.def.logWarn("Cannot set deliver message data: " + e);
    }
  }
}
