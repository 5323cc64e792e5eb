/*
 * Turns SMPP PDUs into multi-line printable text, maps command ids to readable names, tests
 * whether a DeliverSM is a delivery receipt, and pads a buffer with spaces. Every method is static
 * and shares no state. The receipt test depends on the esm class masks in SmsAgentCst.
 */
package com.caltarex.sms.utils;

import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.DeliverSMResp;
import org.smpp.pdu.PDU;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.SubmitSMResp;
import org.smpp.pdu.ValueNotSetException;

public class SmsUtils {

  public static final String SUBMIT_MSG = "Submit_sm";
  public static final String DELIVER_MSG = "Deliver_sm";
  public static final String SUBMIT_MULTI_MSG = "Submit_multi_sm";
  public static final String DATA_MSG = "Data_sm";

  public static final String SUBMIT_RESP_MSG = "Submit_sm - resp";
  public static final String DELIVER_RESP_MSG = "Deliver_sm - resp";
  public static final String SUBMIT_MULTI_RESP_MSG = "Submit_multi_sm - resp";
  public static final String DATA_RESP_MSG = "Data_sm - resp";

  public static String getPrintableSubmitResp(SubmitSMResp resp) {
    StringBuffer sb = new StringBuffer();
    sb.append("SubmitSMResp");
    // A sequence number of exactly 1 is left out of the text, while any other value, including 0,
    // is printed.
    if (resp.getSequenceNumber() != 1) {
      sb.append("\nSeq id: ").append(resp.getSequenceNumber());
    }
    sb.append("\nCmd Status: ").append(resp.getCommandStatus());
    return sb.toString();
  }

  /**
   * Only the addresses and the short message are shown, so other SubmitSM fields are left out of
   * the text.
   */
  public static String getPrintableSubmit(SubmitSM sm) {
    StringBuffer sb = new StringBuffer();
    sb.append("SubmitSM");
    if (sm.getSequenceNumber() != 1) {
      sb.append("\nSeq id: ").append(sm.getSequenceNumber());
    }
    sb.append("\nFrom: ").append(sm.getSourceAddr().getAddress());
    sb.append("\nTo: ").append(sm.getDestAddr().getAddress());
    sb.append("\nMsg: ").append(sm.getShortMessage());
    return sb.toString();
  }

  public static String getPrintableDeliver(DeliverSM sm) {
    StringBuffer sb = new StringBuffer();
    sb.append("DeliverSM");
    if (sm.getSequenceNumber() != 1) {
      sb.append("\nSeq id: ").append(sm.getSequenceNumber());
    }
    sb.append("\nFrom: ").append(sm.getSourceAddr().getAddress());
    sb.append("\nTo: ").append(sm.getDestAddr().getAddress());
    sb.append("\nMsg: ").append(sm.getShortMessage());
    return sb.toString();
  }

  public static String getPrintableDeliverResp(DeliverSMResp resp) {
    StringBuffer sb = new StringBuffer();
    sb.append("DeliverSMResp");
    if (resp.getSequenceNumber() != 1) {
      sb.append("\nSeq id: ").append(resp.getSequenceNumber());
    }
    sb.append("\nCmd Status: ").append(resp.getCommandStatus());
    return sb.toString();
  }

  public static String getPrintablePDU(PDU pdu) {
    StringBuffer sb = new StringBuffer();
    sb.append("Pdu");
    sb.append("\nCommand id: ").append(pdu.getCommandId());
    sb.append("\nCmd Status: ").append(pdu.getCommandStatus());
    sb.append("\nBody: ");
    try {
      // The raw body bytes are turned into text with the platform default charset. A body that is
      // not set prints as "null".
      sb.append(new String(pdu.getBody().getBuffer()));
    } catch (ValueNotSetException e) {
      sb.append("null");
    }
    return sb.toString();
  }

  // True when the message type bits of the esm class denote a delivery receipt.
  public static boolean isDeliverReport(DeliverSM deliver) {
    // For example, esm class 0x44 gives 0x44 & 0x3C = 0x04, which is a receipt even with UDHI set.
    // Esm class 0x08 gives 0x08, which is not a receipt.
    return ((deliver.getEsmClass() & SmsAgentCst.ESM_CLASS_MSG_TYPE) == SmsAgentCst.DELIVERY_RECEIPT);
  }

  /**
   * Response ids are the request id with the high bit set, so as Java ints they are negative. An
   * unknown response such as 0x80000009 falls to the default and prints "commandId: -2147483639".
   */
  public static String getCommandName(int commandId) {
    switch (commandId) {
    case 0x00000103:
      return DATA_MSG;
    case 0x80000103:
      return DATA_RESP_MSG;
    case 0x00000005:
      return DELIVER_MSG;
    case 0x80000005:
      return DELIVER_RESP_MSG;
    case 0x00000021:
      return SUBMIT_MULTI_MSG;
    case 0x80000021:
      return SUBMIT_MULTI_RESP_MSG;
    case 0x00000004:
      return SUBMIT_MSG;
    case 0x80000004:
      return SUBMIT_RESP_MSG;
    default:
      return "commandId: " + commandId;
    }
  }

  /**
   * Pads the given buffer in place and returns that same buffer. For example, "abc" with 5 becomes
   * "abc" followed by two spaces.
   */
  public static StringBuffer appendSpaces(StringBuffer toInsert, int nbMaxSpaces) {
    if (toInsert == null) {
      return null;
    }
    int sbLength = toInsert.length();
    // A buffer already longer than the target is returned unchanged. An equal length skips the
    // loop, so no space is added in either case.
    if (nbMaxSpaces < sbLength) {
      return toInsert;
    }
    for (int i = sbLength; i < nbMaxSpaces; i++) {
      toInsert.append(' ');
    }
    return toInsert;
  }

}
