/*
 * Translates between raw SMPP PDUs and the proxylet short-message model in both directions.
 * Incoming bytes go through staticMakeShortMessage, which parses a PDU and hands it to
 * makeShortMessage, where the command id picks a facade; responses met there are thrown inside
 * ResponseMessageException, while makeShortMessageResp accepts only responses. Outgoing messages
 * become submit_sm PDUs through makeSubmitPDU, and response beans reuse the request's transaction
 * id as sequence number. The static useNumericMsgId flag is shared by all callers and changes how
 * deliver-report ids are normalised.
 */
package com.caltarex.sms.toolkit;

import alcatel.tess.hometop.gateways.proxylet.engine.sms.DeliverReportForEngine;
import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Traces;

import org.smpp.SmppException;
import org.smpp.pdu.Address;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.DeliverSMResp;
import org.smpp.pdu.PDU;
import org.smpp.pdu.SubmitMultiSM;
import org.smpp.pdu.SubmitMultiSMResp;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.SubmitSMResp;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.pdu.WrongLengthOfStringException;
import org.smpp.util.ByteBuffer;
import com.caltarex.proxylet.sms.DeliverResp;
import com.caltarex.proxylet.sms.ResponseMessageException;
import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.ShortMessageManager;
import com.caltarex.proxylet.sms.ShortMessageResp;
import com.caltarex.proxylet.sms.SmsException;
import com.caltarex.proxylet.sms.SubmitMessage;
import com.caltarex.proxylet.sms.SubmitMessageResp;
import com.caltarex.proxylet.sms.UnsupportedMessageException;
import com.caltarex.proxylet.sms.smpp.SMPPShortMessage;
import com.caltarex.sms.businessobjects.databeans.SMSStatusReport;
import com.caltarex.sms.businessobjects.databeans.smpp.SMPPDeliverMessageFacade;
import com.caltarex.sms.businessobjects.databeans.smpp.SMPPDeliverReportFacade;
import com.caltarex.sms.businessobjects.databeans.smpp.SMPPDeliverResp;
import com.caltarex.sms.businessobjects.databeans.smpp.SMPPSubmitMessageFacade;
import com.caltarex.sms.businessobjects.databeans.smpp.SMPPSubmitMessageResp;
import com.caltarex.sms.businessobjects.databeans.smpp.SMPPSubmitMultiMessageFacade;
import com.caltarex.sms.businessobjects.databeans.smpp.SMPPSubmitMultiMessageResp;
import com.caltarex.sms.utils.SmsUtils;

public class SMPPShortMessageManager implements ShortMessageManager {
	/**
	 * Default log
	 */
	public static Tracer deflog = TracerManager.getTracer();
	
	/**
	 * Command status reported when a submit response does not arrive in time; handed out by
	 * getSubmitRespTimeoutStatus.
	 */
	private static final int ESME_RSUBMITFAIL = 0x45;
	
	private static final int ESME_RDELIVERYFAILURE = 0xfe;
	
	/**
	 * Attribute names are exposed through static getters; the deliver-report one is set to
	 * Boolean.TRUE by makeDeliverReport.
	 */
	private static final String RESP_TIMEOUT_ATTRIBUTE = "RESP_TIMEOUT";
	private static final String DELIVER_REPORT_TIMEOUT_ATTRIBUTE = "DELIVER_REPORT_TIMEOUT";

	// When true, decimal message ids of incoming deliver reports without a receipted_message_id
	// are converted into hexadecimal. The default value is false.
	private static boolean useNumericMsgId = false;
	/**
	 * Static, so the setting applies to every caller of makeShortMessage, not to one manager
	 * instance.
	 */
	public static boolean getUseNumericMsgId () { return useNumericMsgId; }
	public static void setUseNumericMsgId (boolean value) { useNumericMsgId = value; }
	
	/**
	 * Wraps a response PDU in the matching response bean chosen by SMPP command id. A non-response
	 * PDU fails with SmsException, and any response other than the three listed, generic_nack
	 * included, fails with UnsupportedMessageException.
	 */
	public static ShortMessageResp makeShortMessageResp(PDU pdu) throws UnsupportedMessageException,SmsException {
		
		if (! pdu.isResponse()) {
			throw new SmsException("pdu is not a response");
		}
		
		switch (pdu.getCommandId()) {
			case 0x80000004: // submit_sm_resp
				return new SMPPSubmitMessageResp((SubmitSMResp) pdu);
			
			case 0x80000005: // deliver_sm_resp
				return new SMPPDeliverResp((DeliverSMResp) pdu);
			
			case 0x80000021: // submit_multi_resp
				return new SMPPSubmitMultiMessageResp((SubmitMultiSMResp)pdu);
			
			default:
				throw new UnsupportedMessageException("Unsupported PDU response command id: " + pdu.getCommandId());
		}
	}

	
	/**
	 * Maps a request PDU to its facade by command id. submit_sm_resp and deliver_sm_resp are
	 * signalled by throwing ResponseMessageException with the wrapped response attached, so a
	 * caller reading mixed traffic catches it to get the response; submit_multi_resp is not among
	 * them and falls to UnsupportedMessageException.
	 */
	public static SMPPShortMessage makeShortMessage(PDU pdu) throws ResponseMessageException,UnsupportedMessageException,SmsException {
		ResponseMessageException e;
		
		switch (pdu.getCommandId()) {
			case 0x00000004: // submit_sm
				return new SMPPSubmitMessageFacade((SubmitSM) pdu);
			
			case 0x00000005: // deliver_sm
				
				DeliverSM incomingSm = (DeliverSM)pdu;
				
				// Deliver reports and ordinary incoming messages share the deliver_sm command;
				// SmsUtils decides which one this PDU is.
				if (SmsUtils.isDeliverReport(incomingSm)) {
					SMPPDeliverReportFacade dr = new SMPPDeliverReportFacade(incomingSm);
				
					// convert the decimal message id into hexadecimal
					if (!incomingSm.hasReceiptedMessageId() && useNumericMsgId) {					
						// Only when the PDU lacks the receipted_message_id TLV is the report's id
						// read as decimal: "255" becomes "ff", a non-numeric id is kept as is, and
						// a null id becomes the fixed "00000000".
						String tmpId = convertNumericDeliverReportMsgId(dr.getSubmitMessageId());
						if (tmpId == null)
							tmpId = "00000000";
						dr.setSubmitMessageId(tmpId);
					}
					
					return dr;
				}
				else {
					return new SMPPDeliverMessageFacade(incomingSm);
				}
			

			case 0x80000004: // submit_sm_resp
				e = new ResponseMessageException("pdu is a submit response");
				e.setMessageResponse(new SMPPSubmitMessageResp((SubmitSMResp) pdu));
				throw e;
			
			case 0x80000005: // deliver_sm_resp
				e = new ResponseMessageException("pdu is a deliver/deliver receipt response");
				e.setMessageResponse(new SMPPDeliverResp((DeliverSMResp) pdu));
				throw e;
			
			case 0x00000021: // submit_multi
				return new SMPPSubmitMultiMessageFacade((SubmitMultiSM) pdu);
			
			default:
				throw new UnsupportedMessageException("Unsupported PDU command id: " + pdu.getCommandId());
		}
	}
	
	
	/**
	 * Instance entry point of the ShortMessageManager interface; delegates to the static parser.
	 */
	public ShortMessage makeShortMessage(byte[] buffer, int length)
				throws ResponseMessageException,UnsupportedMessageException,SmsException {
		return staticMakeShortMessage (buffer, length);
	}

	
	public static SMPPShortMessage staticMakeShortMessage(byte[] buffer, int length)
			throws ResponseMessageException,UnsupportedMessageException,SmsException {
		
		PDU pdu = null;
		
		ByteBuffer bb = new ByteBuffer(buffer);
		
		try {
			pdu = PDU.createPDU(bb);
		}
		catch (Exception ex) {
			// Any parse failure surfaces as SmsException carrying only the text of the cause, not
			// the cause itself.
			throw new SmsException(ex.toString());
		}
		
		return makeShortMessage(pdu);
	}
	
	public SubmitMessageResp newSubmitMessageResp(int status,SubmitMessage req) {
		return staticNewSubmitMessageResp(status, req);
	}
	
	/**
	 * Builds a submit_sm_resp for a received request: the sequence number is the request's
	 * transaction id so the peer can match the reply, and the request is attached as the original
	 * message.
	 */
	public static SubmitMessageResp staticNewSubmitMessageResp(int status,SubmitMessage req) {
		SubmitSMResp resp = new SubmitSMResp();
		
		resp.setCommandStatus(status);
		resp.setSequenceNumber(req.getTransactionId());
		
		SubmitMessageResp ret = new SMPPSubmitMessageResp(resp);
				
		ret.setOriginalMessage(req);
		
		return ret;
	}
	
	public DeliverResp newDeliverResp(int status,ShortMessage req) {
		return staticNewDeliverResp(status, req);
	}
	
	/**
	 * Same pattern as staticNewSubmitMessageResp, producing a deliver_sm_resp; req may be any
	 * short message, not only a deliver.
	 */
	public static DeliverResp staticNewDeliverResp(int status,ShortMessage req) {
		DeliverSMResp resp = new DeliverSMResp();
		
		resp.setCommandStatus(status);
		resp.setSequenceNumber(req.getTransactionId());
		
		DeliverResp ret = new SMPPDeliverResp(resp);
				
		ret.setOriginalMessage(req);
		
		return ret;
	}
	
	/**
	 * Builds an SMPP Submit PDU based on the information held in the SubmitMessage instance.
	 * 
	 * @param message the message whose information is to be mapped to a PDU
	 */
	public static SubmitSM makeSubmitPDU (SubmitMessage message) throws SmsException {
		SubmitSM pdu = new SubmitSM();
		
		// When the type is neither 0 nor 1, no short message body is set and the PDU carries no
		// user data.
		try {
			// short message: 1 is text, 0 is binary
			if (message.getType()==1) {
				pdu.setShortMessage(message.getUserDataAsString ());
			} else if (message.getType()==0) {
				pdu.setShortMessageData(new ByteBuffer(message.getUserData())); // the bytes as they are
			}
		}
		catch (SmppException ex) {
			deflog.logErr("Cannot create submitSM: " + ex);
			// The SMPP error is logged and rethrown as SmsException; only the text of the cause is
			// kept.
			throw new SmsException("Cannot create submitSM: " + ex);
		}
		
		// data coding scheme
		pdu.setDataCoding((byte)message.getDCS());

		// Analyze the UDHI
		if (message.getUserDataHeaderIndicator ()) {
			// esm_class bits are ORed so UDHI (0x40) and reply path (0x80) can both be set: a
			// message with both gets 0xC0.
			pdu.setEsmClass((byte)(pdu.getEsmClass() | 0x40));
		}
		
		// analyze ReplyPath
		if (message.getReplyPath ()) {
			pdu.setEsmClass((byte)(pdu.getEsmClass() | 0x80));
		}

		// protocol ID
		pdu.setProtocolId((byte)message.getPID());
		
		// priority
		pdu.setPriorityFlag((byte)message.getPriority());
		
		// status report request
		if (message.getStatusReportRequest ())
			pdu.setRegisteredDelivery((byte)(pdu.getRegisteredDelivery() | 0x01));

		// Source address
		if (message.getSourceAddress() != null && message.getSourceAddress ().length()!=0) {
			
			// Blank addresses are skipped, leaving the PDU's default address; makeAddress returns
			// null when the text does not fit the address field.
			pdu.setSourceAddr(makeAddress(message.getSourceAddress ()));
		}

		// Message ref number
		if (message.getMessageRefNumber () != 0) {
			// The field is two bytes, so 0..65535 are kept: 200 stays 200.
			pdu.setUserMessageReference((short) message.getMessageRefNumber ());
		}
		
		// Destination address
		if (message.getDestinationAddress () != null && message.getDestinationAddress ().length()!=0) {
			pdu.setDestAddr(makeAddress(message.getDestinationAddress()));
		}
		
		return pdu;
	}
	
	/**
	 * Chooses TON/NPI from the text: "+33612" gives TON 1 (international), NPI 1 (ISDN) with
	 * digits "33612"; "33612" gives TON 0, NPI 1; anything with a non-digit, such as "Info", gives
	 * TON 5 (alphanumeric), NPI 0. Expects a non-empty string, as both callers check; a length
	 * error is logged and null returned.
	 */
	private static Address makeAddress (String strAddr) {
		boolean hasPlus = false;
		boolean isOnlyDigits = true;
		
		if (strAddr.charAt(0) == '+') {
			hasPlus = true;
		}
			
		for (int i = hasPlus ? 1 : 0; i < strAddr.length (); i++) {
			if (! Character.isDigit (strAddr.charAt (i))) {
				isOnlyDigits = false;
				break;
			}
		}
		
		Address addr = null;
		
		try {
			if (isOnlyDigits) {
				if (hasPlus) {
					addr = new Address ((byte)1,(byte)1, strAddr.substring(1));
				}
				else {
					addr = new Address ((byte)0,(byte)1, strAddr);
				}
			}
			else {
				addr = new Address ((byte)5,(byte)0, strAddr);
			}
		} catch (WrongLengthOfStringException wlos) {
			deflog.logErr (wlos.toString ());
		}
		
		return addr;
	}

	private void debug (String str) {
		System.out.println (str);
	}
	
	private void debug (String msg, PDU pdu) {
		try {
			System.out.println (msg + " body len: " + pdu.getBody().length() + " cmd id: " + pdu.getCommandId()
			+ " pdu length: " + pdu.getCommandLength() + " pdu status: " + pdu.getCommandStatus()
			+ " pdu seq num: " + pdu.getSequenceNumber());
		}
		catch (Exception ex) {
			System.out.println (msg + "EXCEPTION");
		}
	}
	
	private void error (String str) {
		System.out.println (str);
	}
	
	private void warn (String str) {
		System.out.println (str);
	}
	
	/**
	 * Builds a plain SMSStatusReport or SMSDeliver bean from a deliver_sm without the facades used
	 * by makeShortMessage; any other command returns null. Bit 0x04 of esm_class marks a delivery
	 * receipt.
	 */
	public static ShortMessage convertToSimpleDeliver(PDU pdu){
		if (pdu.getCommandId() != 0x00000005)
			return null;
		ShortMessage ret = null;
		DeliverSM pdu2 = (DeliverSM)pdu;
		
		byte esmClass = pdu2.getEsmClass();
		
		// phase 1: check if a deliver or deliver report is inbound
		if ((esmClass & 4) == 4){
			// status report
			SMSStatusReport dr = new SMSStatusReport();
			
			// Each optional TLV is read in its own try, so a missing one only leaves that field
			// unset instead of aborting the conversion.
			try {
				dr.setSubmitMessageId(pdu2.getReceiptedMessageId());
			}
			catch (ValueNotSetException ex) {
				deflog.logDebug ("SMPP Parameter receipted_message_id not found in incoming deliver report");
			}
			
			try {
				dr.setStatus(pdu2.getMessageState());
			}
			catch (ValueNotSetException ex) {
				deflog.logDebug ("SMPP Parameter message_state not found in incoming deliver report");
			}
			
			try {
				dr.setMessageReference(pdu2.getUserMessageReference());
			}
			catch (ValueNotSetException ex) {
				if (deflog.isEnabled(7)) {
					deflog.logDebug ("SMPP Parameter user_message_reference not found in incoming deliver report");
				}
			}
	
			ret = dr;
		} else {
			// deliver
			com.caltarex.sms.businessobjects.databeans.SMSDeliver deliver = new com.caltarex.sms.businessobjects.databeans.SMSDeliver();
			
			ret = deliver;
		}
			
		short dcs = (short)pdu2.getDataCoding();
		
		ret.setUserDataHeaderIndicator((esmClass & 0x40) != 0);
		ret.setReplyPath((esmClass & 0x80) != 0);
		ret.setPID((short)pdu2.getProtocolId ());
		ret.setDCS(dcs);
		
		ret.setDestinationAddress(getPrintableNumber(pdu2.getDestAddr()));
		ret.setSourceAddress(getPrintableNumber(pdu2.getSourceAddr()));

		// 8-bit and UCS2 data is stored as a hex string of the raw bytes, other codings as text;
		// in both branches a null short_message falls back to the message_payload TLV, and if that
		// is absent the user data stays unset.
		if (AlphabetTranslator.is8bit(dcs)
				|| AlphabetTranslator.isUCS2(dcs)) {
			// binary message
			ret.setType(0);
			byte[] data = pdu2.getShortMessageData().getBuffer();
			if (data == null) {
				data = getDeliverPayload(pdu2);
				if (data != null) {
					ret.setUserData(Coder.bytesToHexString(data));
				}
			} else {
				ret.setUserData(Coder.bytesToHexString(data));
			}
		} else {
			String str = pdu2.getShortMessage();
			if (str == null) {
				byte[] data = getDeliverPayload(pdu2);
				if (data != null) {
					// Payload bytes are decoded with the platform default charset.
					ret.setUserData(new String(data));
				}
			} else {
				ret.setUserData(str);
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns null when the TLV is absent or reading it throws, so callers only need a null check.
	 */
	private static byte[] getDeliverPayload(DeliverSM deliver) {
		if (deliver == null)
			return null;
		try {
			ByteBuffer msge = deliver.getMessagePayload();
			if (msge == null)
				return null;
			return msge.getBuffer();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns the string representation of an SMPP address.
	 * International numbers are prefixed with '+'.
	 * 
	 * @param addr the instance whose string equivalent is to be returned
	 * @return the address, or an empty string if <code>addr</code> is null
	 */
	public static String getPrintableNumber(Address addr) {
		if (addr==null)
			return "";

		String ret = addr.getAddress ();

		// TON 1: international
		if (addr.getTon()==1) {
			// Reverses makeAddress for international numbers: TON 1 with "33612" gives "+33612";
			// other TONs are returned unprefixed.
			ret = "+" + ret;
		}

		return ret;
	}
	
	/**
	 * Status codes used when no response arrives in time: 0x45 for submit, 0xfe for deliver.
	 */
	public static int getSubmitRespTimeoutStatus() {
		return ESME_RSUBMITFAIL;
	}
	
	public static int getDeliverRespTimeoutStatus() {
		return ESME_RDELIVERYFAILURE;
	}
	
	public static String getRespTimeoutAttributeName() {
		return RESP_TIMEOUT_ATTRIBUTE;
	}
	
	public static String getDeliverReportTimeoutAttributeName() {
		return DELIVER_REPORT_TIMEOUT_ATTRIBUTE;
	}
	
				    
	/**
	 * Builds a deliver report from an empty deliver_sm and flags it with the deliver-report
	 * timeout attribute set to TRUE, under the name callers read via
	 * getDeliverReportTimeoutAttributeName.
	 */
	public static DeliverReportForEngine makeDeliverReport () {
		DeliverSM pdu = new DeliverSM();
		DeliverReportForEngine dr = new SMPPDeliverReportFacade (pdu);
		
		dr.setAttribute (DELIVER_REPORT_TIMEOUT_ATTRIBUTE, Boolean.TRUE);
		
		return dr;
	}
	
	/**
	 * Converts a numeric message id value (in string format) into a hexadecimal value
	 * (also in string format), in lower case.
	 * 
	 * <p> If a decimal value cannot be retrieved from the <code>str</code> parameter,
	 * the raw value is returned.
	 * @param str the decimal value
	 * @return the hexadecimal equivalent, or null if <code>str</code> is null
	 */
	public static String convertNumericDeliverReportMsgId (String str) {
		String ret = null;
		if (str != null) {
			try {
				// Non-digits and values above Long.MAX_VALUE make parseLong throw, and both take
				// the raw-value path.
				Long l = Long.parseLong (str);
				ret = Long.toHexString (l);
				if (ret != null)
					ret = ret.toLowerCase ();
				if (Traces.def.isEnabled(7))
					Traces.def.logDebug ("Converted receipted message id from: " + str + " into: " + ret);
			}
			catch (NumberFormatException nfe) {
				ret = str;
				if (Traces.def.isEnabled(7))
					Traces.def.logDebug ("Receipted message id is not a valid decimal value: " + str + ". Using raw data");
			}
		}
		return ret;
	}
	
	/**
	 * Converts a String representation of an SMPP messageId into its
	 * internal representation. if the messageId given cannot be converted from hex to long, the message id
	 * is not changed.
	 */
	public static String convertNumericSubmitMsgId (String str) {
		String ret = null;
		try {
			// Parsing as base 16 and printing back normalises the id: "00FF" becomes "ff". A null
			// str makes parseLong throw NumberFormatException, so null is returned.
			Long l = Long.parseLong (str, 0x10);
			ret = Long.toHexString (l);
			if (ret != null)
				ret = ret.toLowerCase ();
			if (Traces.def.isEnabled(7))
				Traces.def.logDebug ("Converted submit message id from: " + str + " into: " + ret);
			}
			catch (NumberFormatException nfe) {
				ret = str;
				if (Traces.def.isEnabled(7))
					Traces.def.logDebug ("Submit message id is not a valid hexadecimal value: " + str + ". Using raw data");
			}
		return ret;
	}
}
