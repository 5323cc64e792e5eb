/*
 * Wraps one DeliverSM PDU used as a delivery report and exposes the engine's report accessors over
 * that single shared object, plus a link to the matching SMPPSubmitMessageFacade. Status and the
 * original message id come from the message_state and receipted_message_id TLVs when those are
 * present. Otherwise getStatus and getSubmitMessageId fall back to parsing the text body, which
 * carries space-separated key:value fields such as id:, stat:, err:, submit date: and done date:.
 * Each body parser takes the first occurrence of its key and returns the text up to the next space
 * after the key, or to the end of the body. Address, esm_class bit and optional TLV accessors
 * follow the same rules as in the deliver-message facade.
 */
package com.caltarex.sms.businessobjects.databeans.smpp;

import alcatel.tess.hometop.gateways.proxylet.engine.sms.DeliverReportForEngine;
import alcatel.tess.hometop.gateways.utils.Traces;

import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.IntegerOutOfRangeException;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.pdu.WrongLengthOfStringException;
import org.smpp.pdu.tlv.WrongLengthException;
import org.smpp.util.ByteBuffer;
import com.caltarex.proxylet.sms.DeliverResp;
import com.caltarex.proxylet.sms.SmsException;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.event.DeliverRespListener;
import com.caltarex.proxylet.sms.smpp.SMPPDeliverReport;

public class SMPPDeliverReportFacade extends SMPPShortMessageFacade implements
    DeliverReportForEngine, DeliverRespListener, SMPPDeliverReport {

  public short SME_DELIVERY_ACK = 0x04; // 0000 0100
  protected DeliverSM report = null;
  /**
   * The original submit message, set only through setSubmitMessage; it stays null until then, and
   * getSubmitMessage returns it as is.
   */
  protected SMPPSubmitMessageFacade submit = null;

  public SMPPDeliverReportFacade() {
    report = new DeliverSM();
  }

  /**
   * The PDU is stored as given, so a null is kept; only the body parsers, getBytes and
   * getTransactionId check for it.
   */
  public SMPPDeliverReportFacade(DeliverSM report) {
    this.report = report;
  }

  public DeliverSM getDeliver() {
    return report;
  }

  protected void setShortMessage(String message) throws SmsException {
    try {
      report.setShortMessage(message);
    } catch (WrongLengthOfStringException e) {
      throw new SmsException(e.toString());
    }
  }

  public void setDestinationAddress(String to) {
    try {
      report.setDestAddr(to);
    } catch (WrongLengthOfStringException e) {
      warn("Invalid destination address: " + to + ". Cannot set destination address: " + e);
    }
  }

  public String getDestinationAddress() {
    return report.getDestAddr().getAddress();
  }

  public void setSourceAddress(String from) {
    try {
      report.setSourceAddr(from);
    } catch (WrongLengthOfStringException e) {
      warn("Invalid source address: " + from + ". Cannot set source address: " + e);
    }

  }

  public String getSourceAddress() {
    return report.getSourceAddr().getAddress();
  }

  public void setPID(short pid) {
    report.setProtocolId((byte) pid);
  }

  public short getPID() {
    return report.getProtocolId();
  }

  public void setDCS(short dcs) {
    report.setDataCoding((byte) dcs);
  }

  public short getDCS() {
    return report.getDataCoding();
  }

  public void setUserDataHeaderIndicator(boolean udhi) {
    // Bit 6 (0x40) of esm_class. Clearing masks with 0xbf, so the reply-path bit survives.
    if (udhi)
      report.setEsmClass((byte) (report.getEsmClass() | 0x40));
    else
      report.setEsmClass((byte) (report.getEsmClass() & 0xbf));
  }

  public boolean getUserDataHeaderIndicator() {
    return (((byte) (report.getEsmClass() & 0x40)) == 0x40);
  }

  public void setReplyPath(boolean replyPth) {
    if (replyPth)
      report.setEsmClass((byte) (report.getEsmClass() | 0x80));
    else
      report.setEsmClass((byte) (report.getEsmClass() & 0x7f));
  }

  public boolean getReplyPath() {
    // Relies on sign extension of the byte esm_class: with bit 7 set, masking with ~0x7f leaves
    // 0xFFFFFF80, which equals -128; without bit 7 the result is 0.
    return ((report.getEsmClass() & ~0x7f) == -128);
  }

  public String getDischargeTime() {
    return null;
  }

  public void setDischargeTime(String dischargeTime) {
    throw new RuntimeException("Method not implemented");
  }

  public int getStatus() {
    // The TLV wins whenever it is present, and the body is parsed only when the field is missing.
    // 7 (UNKNOWN) covers both an unreadable TLV and a body without a recognised stat: value.
    if (report.hasMessageState()) {
      try {
        return report.getMessageState();
      } catch (ValueNotSetException e) {
        return 7; // UNKNOWN
      }
    } else {
      // Cas des SMSC 'bizzares' qui ne renseignent pas la valeur du champ
      // 'message_state'
      if (Traces.def.isEnabled(7))
        Traces.def
            .logDebug("Message state field not found. Trying to retrieve info from deliver body");
      // For a body "id:42 stat:UNDELIV err:001" the parser returns 5. A body with no stat: key
      // returns -1, which becomes 7 here.
      int st = getMsgStateFromBody();
      if (st != -1) {
        return st;
      } else {
        return 7; // UNKNOWN
      }
    }
  }

  // Si le champ 'message_state' est absent, on recherche maintenant si le corps
  // de la notif de DR
  // contient la chaine 'stat:'. Le cas echeant, on deduit le status du SMS
  // depuis la valeur de ce champ
  public int getMsgStateFromBody() {
    String sc = "";
    int status = -1;
    if (report == null)
      return -1;
    // recuperer le corps du msg
    String tmp = report.getShortMessage();
    if (tmp == null)
      return -1;
    // recherche et extraction du stat
    String key = "stat:";
    // The key holds no space, so searching for the next space from i lands on the space that ends
    // the value.
    int i = tmp.indexOf(key);
    if (i < 0)
      return -1;
    // For "stat:DELIVRD err:000", k is the index of the space after DELIVRD, so sc is "DELIVRD".
    // When stat: is the last field, k is -1 and sc runs to the end of the body.
    int k = tmp.indexOf(" ", i);// recherche l'index suivant du caractere (ou
    // chaine de caracteres)
    if (k < 0)
      sc = tmp.substring(i + key.length());
    else
      sc = tmp.substring(i + key.length(), k);
    if (sc != null) {
      // Matching is exact and case-sensitive, and the codes 2 to 8 are the SMPP message_state
      // values. Any other text, including an empty value, gives -1.
      if ("DELIVRD".equals(sc)) {
        status = 2;
      } else if ("EXPIRED".equals(sc)) {
        status = 3;
      } else if ("DELETED".equals(sc)) {
        status = 4;
      } else if ("UNDELIV".equals(sc)) {
        status = 5;
      } else if ("ACCEPTD".equals(sc)) {
        status = 6;
      } else if ("UNKNOWN".equals(sc)) {
        status = 7;
      } else if ("REJECTD".equals(sc)) {
        status = 8;
      } else {
        status = -1;
      }
    }

    // Logged only when trace level 7 is enabled; the entry shows the raw text and the mapped code,
    // including -1.
    if (Traces.def.isEnabled(7))
      Traces.def.logDebug("Found status message from deliver body: " + sc + " => " + status);
    return status;
  }

  // On recherche si le corps de la notif de DR
  // contient la chaine 'err:'.
  public String getMsgErrFromBody() {
    String sc = "";
    if (report == null)
      return null;
    // recuperer le corps du msg
    String tmp = report.getShortMessage();
    if (tmp == null)
      return null;
    // recherche et extraction du err
    String key = "err:";
    // Takes the first err: and returns its text up to the next space, for example "000" from
    // "stat:DELIVRD err:000 text:x". An err: followed directly by a space yields an empty string,
    // not null.
    int i = tmp.indexOf(key);
    if (i < 0)
      return null;
    int k = tmp.indexOf(" ", i);// recherche l'index suivant du caractere (ou
    // chaine de caracteres)
    if (k < 0)
      sc = tmp.substring(i + key.length());
    else
      sc = tmp.substring(i + key.length(), k);

    if (Traces.def.isEnabled(7))
      Traces.def.logDebug("Found err message from deliver body: " + sc);
    return sc;
  }

  public void setStatus(int status) {
    // The cast keeps the low 8 bits. Once set, this TLV is what getStatus returns instead of
    // parsing the body.
    report.setMessageState((byte) status);
  }

  public SubmitMessage getSubmitMessage() {
    return submit;
  }

  public String getSubmitMessageId() {
    // As in getStatus, the TLV takes precedence, and an unreadable TLV gives null without trying
    // the body.
    if (report.hasReceiptedMessageId()) {
      try {
        return report.getReceiptedMessageId();
      } catch (ValueNotSetException e) {
        return null;
      }
    } else {
      // Cas des SMSC 'bizzares' qui ne renseignent pas la valeur du champ
      // 'receipted_message_id'
      if (Traces.def.isEnabled(7))
        Traces.def
            .logDebug("Receipted message id field not found. Trying to retrieve info from deliver body");
      // Returns null when the body has no id: key, so callers must handle a missing id.
      return getMsgIdFromBody();
    }
  }

  // Si le champ 'receipted_message_id' est absent, on recherche maintenant si le corps
  // de la notif de DR
  // contient la chaine 'id:'. Le cas echeant, on recupere la valeur du
  // receipted_message_id.
  // La chaine 'id:' doit etre suivie de l'id du msg d'origine.
  public String getMsgIdFromBody() {
    if (report == null)
      return null;
    // recuperer le corps du msg
    String tmp = report.getShortMessage();
    if (tmp == null)
      return null;
    // recherche et extraction dde l'id. du SMS d'origine
    String key = "id:";
    // The value must follow the colon with no space: "id:42 sub:001" yields "42", while "id: 42"
    // yields an empty string.
    int i = tmp.indexOf(key);
    if (i < 0)
      return null;
    int k = tmp.indexOf(" ", i);// recherche l'index suivant du caractere (ou
    // chaine de caracteres)
    String smsId = "";
    if (k < 0)
      smsId = tmp.substring(i + key.length());
    else
      smsId = tmp.substring(i + key.length(), k);

    if (Traces.def.isEnabled(7))
      Traces.def.logDebug("Found receipted message id =" + smsId + " from deliver body: " + tmp);
    return smsId;
  }
  
  // recuperation de submit date  a partir de body de DR
  public String getSMSCSubTimeFormBody()
  {
	  if (report == null)
	      return null;
	    // recuperer le corps du msg
	 String tmp = report.getShortMessage();
	    if (tmp == null)
	      return null;
	    // recherche et extraction
	  String key = "submit date:";  
	 int i =tmp.indexOf(key);
	 if (i < 0)
		return null;
	 // The key itself contains a space, so the search starts past the key. Starting at i would
	 // find the space inside "submit date:", giving an end index before the start index and an
	 // exception from substring. For "submit date:X done date:Y" this returns "X".
	 int k =tmp.indexOf(" ",i+key.length());
	 String subTime ="";
	 if (k < 0)
		 subTime=tmp.substring(i+key.length());
	else
		subTime=tmp.substring(i+key.length(), k);
	 if (Traces.def.isEnabled(7))
		      Traces.def.logDebug("Found submitDate from deliver body: " + subTime);
	 return subTime;
  }
  
//recuperation du done date a partir de body de DR
  public String getSMSCDrTimeFormBody(){
	  if (report == null)
	      return null;
	    // recuperer le corps du msg
	 String tmp = report.getShortMessage();
	 if (tmp == null)
	  return null;
	 // recherche et extraction
	  String key = "done date:";  
	 int i =tmp.indexOf(key);
	 if (i < 0)
		return null;
	 // The search starts past the key for the same reason, since "done date:" contains a space.
	 // For "done date:Y stat:DELIVRD" the result is "Y", and the value runs to the end when no
	 // space follows.
	 int k =tmp.indexOf(" ",i+key.length());
	 String drTime ="";
	 if (k < 0)
		 drTime=tmp.substring(i+key.length());
	 else
		 drTime=tmp.substring(i+key.length(), k);
	 if (Traces.def.isEnabled(7))
		      Traces.def.logDebug("Found done date from deliver body: " + drTime);
	 return drTime;  
  }

  public int getMessageReference() {
    try {
      // Reads the same TLV as getUserMessageReference, but reports an unset field as -1 where that
      // method reports 0.
      return report.getUserMessageReference();
    } catch (ValueNotSetException e) {
      return -1;
    }
  }

  public void setMessageReference(int messageReference) {
    // The cast to short keeps the low 16 bits, so 70000 is stored as 4464.
    report.setUserMessageReference((short) messageReference);
  }

  public String getRecipientAddress() {
    // The report's source address stands for the recipient of the original message, so this method
    // and setRecipientAddress both act on source_addr.
    return getSourceAddress();
  }

  public void setRecipientAddress(String recipientAddress) {
    try {
      report.setSourceAddr(recipientAddress);
    } catch (WrongLengthOfStringException e) {
      warn("Invalid recipient address: " + recipientAddress + ". Cannot set recipient address: "
          + e);
    }
  }

  public boolean getMoreMessagesToSend() {
    throw new RuntimeException("Method not implemented");
  }

  public void setMoreMessagesToSend(boolean moreMessagesToSend) {
    throw new RuntimeException("Method not implemented");
  }

  public String getServiceCenterTimestamp() {
    throw new RuntimeException("Method not implemented");
  }

  public void setServiceCenterTimestamp(String serviceCenterTimestamp) {
    throw new RuntimeException("Method not implemented");
  }

  public byte[] getBytes() {
    if (report == null)
      return null;
    try {
      return report.getData().getBuffer();
    } catch (ValueNotSetException e) {
      e.printStackTrace();
      return null;
    }
  }

  public void handleDeliverResp(DeliverResp resp) {
    debug("Received a deliver response: " + resp);
  }

  public int getTransactionId() {
    if (report == null)
      return -1;
    return report.getSequenceNumber();
  }

  public void setSubmitMessage(SubmitMessage sm) {
    // Only an SMPPSubmitMessageFacade is accepted. Any other type, and also null because
    // instanceof is false for null, throws ClassCastException and leaves the current link
    // unchanged.
    if (sm instanceof SMPPSubmitMessageFacade) {
      submit = (SMPPSubmitMessageFacade) sm;
    } else
      throw new ClassCastException("SubmitMessage sm is not a SMPPSubmitMessageFacade: " + sm);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("SMPPDeliverReport: ");
    // getSubmitMessageId and getStatus may parse the body and write debug traces on every call.
    sb.append("\nSequence id: ").append(report.getSequenceNumber()).append("\nMessage: ").append(
        report.getShortMessage()).append("\nTo: ").append(report.getDestAddr().getAddress())
        .append("\nFrom: ").append(report.getSourceAddr().getAddress()).append(
            "\nReceipted Message Id: ").append(getSubmitMessageId()).append("\nStatus: ").append(
            getStatus());
    return sb.toString();
  }

  public byte[] getMessagePayload() {
    try {
      ByteBuffer buf = report.getMessagePayload();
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
      // 0 is also a legal value here, so use hasPayloadType to tell an unset field apart; the same
      // holds for the other TLV getters below.
      return report.getPayloadType();
    } catch (ValueNotSetException e) {
      return 0;
    }
  }

  public short getSarMsgRefNum() {
    try {
      return report.getSarMsgRefNum();
    } catch (ValueNotSetException e) {
      return 0;
    }
  }

  public short getSarSegmentSeqnum() {
    try {
      return report.getSarSegmentSeqnum();
    } catch (ValueNotSetException e) {
      return 0;
    }
  }

  public short getSarTotalSegments() {
    try {
      return report.getSarTotalSegments();
    } catch (ValueNotSetException e) {
      return 0;
    }
  }

  public short getUserMessageReference() {
    try {
      return report.getUserMessageReference();
    } catch (ValueNotSetException e) {
      return 0;
    }
  }

  public short getUserResponseCode() {
    try {
      return report.getUserResponseCode();
    } catch (ValueNotSetException e) {
      return 0;
    }
  }

  public boolean hasMessagePayload() {
    return report.hasMessagePayload();
  }

  public boolean hasPayloadType() {
    return report.hasPayloadType();
  }

  public boolean hasSarMsgRefNum() {
    return report.hasSarMsgRefNum();
  }

  public boolean hasSarSegmentSeqnum() {
    return report.hasSarSegmentSeqnum();
  }

  public boolean hasSarTotalSegments() {
    return report.hasSarTotalSegments();
  }

  public boolean hasUserMessageReference() {
    return report.hasUserMessageReference();
  }

  public boolean hasUserResponseCode() {
    return report.hasUserResponseCode();
  }

  public void setMessagePayload(byte[] message_payload) {
    report.setMessagePayload(new ByteBuffer(message_payload));
  }

  public void setPayloadType(byte payload_type) {
    report.setPayloadType(payload_type);
  }

  public void setSarMsgRefNum(short sar_msg_ref_num) {
    report.setSarMsgRefNum(sar_msg_ref_num);
  }

  public void setSarSegmentSeqnum(short sar_segment_seqnum) throws SmsException {
    try {
      // Out-of-range values are rethrown as SmsException, while plain setters such as
      // setSarMsgRefNum declare no such check.
      report.setSarSegmentSeqnum(sar_segment_seqnum);
    } catch (IntegerOutOfRangeException e) {
      throw new SmsException("Invalid value for sar segment sequence number: " + sar_segment_seqnum
          + ". " + e);
    }
  }

  public void setSarTotalSegments(short sar_total_segments) throws SmsException {
    try {
      report.setSarTotalSegments(sar_total_segments);
    } catch (IntegerOutOfRangeException e) {
      throw new SmsException("Invalid value for sar total segments: " + sar_total_segments + ". "
          + e);
    }
  }

  public void setUserMessageReference(short user_message_reference) {
    report.setUserMessageReference(user_message_reference);
  }

  public void setUserResponseCode(byte user_response_code) {
    report.setUserResponseCode(user_response_code);
  }

  public void setSubmitMessageId(String submitMessageId) throws SmsException {
    try {
      // Writes the TLV that getSubmitMessageId checks first. A length error is rethrown as
      // SmsException naming the rejected id.
      report.setReceiptedMessageId(submitMessageId);
    } catch (WrongLengthException e) {
      throw new SmsException("Invalid message id: " + submitMessageId + ". " + e);
    }
  }

  public byte[] getUserData() {
    return report.getShortMessageData().getBuffer();
  }

  public void setMessageData(byte[] message) {
    try {
      // Any exception is logged as a warning and swallowed, so the caller cannot tell that the
      // call failed.
      report.setShortMessageData(new ByteBuffer(message));
    } catch (Exception e) {
      Traces.def.logWarn("Cannot set deliver report data: " + e);
    }
  }
}
