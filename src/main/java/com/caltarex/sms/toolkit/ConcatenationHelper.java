/*
 * Detects whether an SMPP short message is one segment of a concatenated message and extracts its
 * reference number, total segment count and sequence number. A command-line tool builds a test PDU
 * and prints the result. Both lookups first walk the user data header's information elements,
 * matching the 8-bit form (IEI 0) and the 16-bit form (IEI 8). When no usable element is found,
 * they fall back to the three SMPP sar parameters. isConcatenated only tests for presence, while
 * getConcatenationParameters also checks element lengths. The class keeps no state and every
 * method is static.
 */
package com.caltarex.sms.toolkit;

import alcatel.tess.hometop.gateways.utils.Traces;

import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.DestinationAddress;
import org.smpp.pdu.PDU;
import org.smpp.pdu.SubmitMultiSM;
import org.smpp.pdu.SubmitSM;
import org.smpp.util.ByteBuffer;
import com.caltarex.proxylet.sms.smpp.SMPPShortMessage;

public class ConcatenationHelper {

    /**
     * IEI 0 must carry a 3-byte body: a one-byte reference, the total and the sequence number.
     */
    private static final byte IEI_CONCATENATED_8_BIT = 0;
    /**
     * IEI 8 must carry a 4-byte body: a two-byte big-endian reference, the total and the sequence
     * number.
     */
    private static final byte IEI_CONCATENATED_16_BIT = 8;

    /**
     * Returns 'true' if sms is concatenated
     */
    public static boolean isConcatenated(SMPPShortMessage sms) {

	// i indexes the UDH. Each element is read as an IEI byte, a length byte, then that many value
	// bytes.
	int i = 0;
	short sarMsgRefNum       = 0;
	short sarTotalSegments   = 0;
	short sarSegmentSeqnum   = 0;

	// Check if user data header is present
	if (sms.getUserDataHeaderIndicator()) {
	    byte[] udh = sms.getUserDataHeader();
	    if ((udh != null) && (udh.length != 0)) {
		while (i < udh.length) {
		    byte iei = udh[i++];
		    switch (iei) {
		    // A matching IEI alone is enough here. Its length and body are not checked, so a
		    // truncated element still counts as concatenated.
		    case IEI_CONCATENATED_8_BIT:
		    case IEI_CONCATENATED_16_BIT:
			return true;
		    default:
			// udh[i] = ie length
			// i+1 = incrementation to first ie value
			int ieLength = (i < udh.length) ? (udh[i] & 0xFF) : 0;
			// Skips the length byte plus the body. For UDH 05 04 0B 84 23 F0 00 03 2A 05 02, IEI 5
			// moves i from 1 to 6, where IEI 0 is then found. If the length byte is missing,
			// ieLength is 0 and i passes the end, which stops the loop.
			i += 1 + ieLength;
		    }
		}
	    }
	}

	// Otherwise check if simple smpp concatenation (sar params) is present
	sarMsgRefNum = sms.getSarMsgRefNum();
	sarTotalSegments = sms.getSarTotalSegments();
	sarSegmentSeqnum = sms.getSarSegmentSeqnum();
	// All three sar values must be nonzero. A message with sar_segment_seqnum left at 0 is
	// reported as not concatenated.
	return sarMsgRefNum != 0 && sarTotalSegments != 0 && sarSegmentSeqnum != 0;
    }


    /**
     * Returns concatenation parameters. 3 values are returned:
     *   int 1: message reference number
     *   int 2: total number of messages
     *   int 3: message sequence number
     * return null if no concatenation parameter is found in the sms
     */
    public static int[] getConcatenationParameters(SMPPShortMessage sms) {

	// Each result value is unsigned. The UDH values range from 0 to 255, except the 16-bit
	// reference, which ranges up to 65535. The sar values range up to 65535.
	int i = 0;
	int sar_msg_ref_num;
	int sar_total_segments;
	int sar_segment_seqnum;
	// Check if user data header is present
	if (sms.getUserDataHeaderIndicator()) {
	    byte[] udh = sms.getUserDataHeader();
	    if ((udh != null) && (udh.length != 0)) {
		udhLoop:
		while (i < udh.length) {
		    byte iei = udh[i++];
		    byte ieLength;
		    // An IEI that is the last byte has no length byte, so the scan stops and the sar
		    // parameters are tried instead.
		    if (i >= udh.length) {
			break udhLoop;
		    }
		    switch (iei) {
		    case IEI_CONCATENATED_8_BIT: {
			ieLength = udh[i++];
			// Expected length : 3 bytes
			if (ieLength != 3) {
			    Traces.def.logWarn("Invalid 8-bit concatenation header size. Expected: 3. Found: " + ieLength + ". In message: " + sms);
			    // Leaving the loop on a bad element does not return null directly. It falls
			    // through to the sar parameter check.
			    break udhLoop;
			}
			// Guards against a declared length that runs past the header. Without this check,
			// reading the three bytes would throw ArrayIndexOutOfBoundsException.
			if ((i + 3) > udh.length) {
			    Traces.def.logWarn("Invalid 8-bit concatenation header size. User data header length is probably incorrect in message: " + sms);
			    break udhLoop;
			}
			sar_msg_ref_num      = udh[i++];
			sar_total_segments   = udh[i++];
			sar_segment_seqnum   = udh[i++];
			if (Traces.def.isEnabled(7)) {
			    StringBuffer buffer = new StringBuffer("Found 8-bit concatenation header:");
			    buffer.append("\n\tsar_msg_ref_num:    ").append(sar_msg_ref_num & 0xFF);
			    buffer.append("\n\tsar_total_segments: ").append(sar_total_segments & 0xFF);
			    buffer.append("\n\tsar_segment_seqnum: ").append(sar_segment_seqnum & 0xFF);
			    Traces.def.logDebug(buffer.toString());
			}
			int[] res = new int[3];
			// The mask turns a signed byte into 0..255, so a byte read as -56 yields 200. UDH 00
			// 03 2A 05 02 gives reference 42, total 5 and sequence 2.
			res[0] = sar_msg_ref_num & 0xFF;
			res[1] = sar_total_segments & 0xFF;
			res[2] = sar_segment_seqnum & 0xFF;
			return res;
		    }
		    case IEI_CONCATENATED_16_BIT: {
			ieLength = udh[i++];
			// Expected length : 4 bytes
			if (ieLength != 4) {
			    Traces.def.logWarn("Invalid 16-bit concatenation header size. Expected: 4. Found: " + ieLength + ". In message: " + sms);
			    break udhLoop;
			}
			if ((i + 4) > udh.length) {
			    Traces.def.logWarn("Invalid 16-bit concatenation header size. User data header length is probably incorrect in message: " + sms);
			    break udhLoop;
			}
			// The reference is read big-endian. Bytes 01 2C give (1 << 8) | 44 = 300, so UDH 08 04
			// 01 2C 03 01 yields 300, 3, 1.
			sar_msg_ref_num      = ((((int)(udh[i++])) & 0xFF) << 8) | (((int)(udh[i++])) & 0xFF);
			sar_total_segments   = udh[i++];
			sar_segment_seqnum   = udh[i++];
			if (Traces.def.isEnabled(7)) {
			    StringBuffer buffer = new StringBuffer("Found 16-bit concatenation header:");
			    buffer.append("\n\tsar_msg_ref_num:    ").append(sar_msg_ref_num);
			    buffer.append("\n\tsar_total_segments: ").append(sar_total_segments & 0xFF);
			    buffer.append("\n\tsar_segment_seqnum: ").append(sar_segment_seqnum & 0xFF);
			    Traces.def.logDebug(buffer.toString());
			}
			int[] res = new int[3];
			res[0] = sar_msg_ref_num;
			res[1] = sar_total_segments & 0xFF;
			res[2] = sar_segment_seqnum & 0xFF;
			return res;
		    }
		    default:
			// udh[i] = ie length
			// i+1 = incrementation to first ie value
			ieLength = udh[i++];
			// The length is masked so that a length byte of 0x80 skips 128 bytes rather than
			// moving i backwards.
			i += ieLength & 0xFF;
		    }
		}
	    }
	}

	// No usable user data header: check if simple
	// smpp concatenation (sar params) is present
	if ((sar_msg_ref_num = sms.getSarMsgRefNum()) == 0) {
	    if (Traces.def.isEnabled(7))
		Traces.def.logDebug("No sar_segment_ref_num parameter found in message: " + sms);
	    // Any zero sar value yields null. This is also the result when an invalid UDH element
	    // stopped the scan and no sar parameters are set.
	    return null;
	}
	if ((sar_total_segments = sms.getSarTotalSegments()) == 0) {
	    if (Traces.def.isEnabled(7))
		Traces.def.logDebug("No sar_total_segments parameter found in message: " + sms);
	    return null;
	}
	if ((sar_segment_seqnum = sms.getSarSegmentSeqnum()) == 0) {
	    if (Traces.def.isEnabled(7))
		Traces.def.logDebug("No sar_segment_seqnum parameter found in sms: " + sms);
	    return null;
	}
	int[] res = new int[3];
	// The sar values arrive as shorts, so the 0xFFFF mask maps a negative short to its unsigned
	// value, e.g. -1 becomes 65535.
	res[0] = sar_msg_ref_num & 0xFFFF;
	res[1] = sar_total_segments & 0xFFFF;
	res[2] = sar_segment_seqnum & 0xFFFF;
	return res;
    }
    
    /**
     * The three command lines go to standard output, and the parameter descriptions go to standard
     * error.
     */
    private static void usage() {
	System.out.println("Usage: java com.caltarex.sms.toolkit.ConcatenationHelper submit       [parameters]");
	System.out.println("Usage: java com.caltarex.sms.toolkit.ConcatenationHelper submit_multi [parameters]");
	System.out.println("Usage: java com.caltarex.sms.toolkit.ConcatenationHelper deliver      [parameters]");
	System.err.println("Possible values for parameters:");
	System.err.println("       -destaddr ADDR = destination address");
	System.err.println("       -pid PID = set the Protocol ID");
	System.err.println("       -hexa = MESSAGE is a hexadecimal string");
	System.err.println("       -udhi = set the User Data Header Indicator flag");
	System.err.println("       -sar_ref_num = set the smpp sar_ref_num field");
	System.err.println("       -sar_total_segments = set the smpp sar_total_segments field");
	System.err.println("       -sar_segment_seqnum = set the smpp sar_segment_seqnum field");
    }

    /**
     * Builds a SubmitSM, SubmitMultiSM or DeliverSM from the arguments, then prints its hex dump,
     * UDH and concatenation values. Options that take a value read the next argument. A trailing
     * option without a value throws ArrayIndexOutOfBoundsException, and a non-numeric value throws
     * NumberFormatException. In SMPP, -udhi's esm_class 0x40 is the user data header indicator
     * bit.
     */
    public static void main(String[] args) throws Exception {
	if (args.length == 0) {
	    usage();
	    return;
	}
	PDU pdu = null;
	if (args[0].equals("submit")) {
	    pdu = new SubmitSM();
	    for (int i = 1; i < args.length; i++) {
		if (args[i].equals("-destaddr")) {
		    i++;
		    ((SubmitSM) pdu).setDestAddr(args[i]);
		} else if (args[i].equals("-pid")) {
		    i++;
		    ((SubmitSM) pdu).setProtocolId(Byte.parseByte(args[i]));
		} else if (args[i].equals("-hexa")) {
		    i++;
		    // The hex string is the whole short message, so with -udhi it must begin with the UDH
		    // bytes themselves.
		    byte[] msg = Coder.hexStringToBytes(args[i]);
		    ((SubmitSM) pdu).setShortMessageData(new ByteBuffer(msg));
		} else if (args[i].equals("-udhi")) {
		    ((SubmitSM) pdu).setEsmClass((byte)0x40);
		} else if (args[i].equals("-sar_ref_num")) {
		    i++;
		    ((SubmitSM) pdu).setSarMsgRefNum(Short.parseShort(args[i]));
		} else if (args[i].equals("-sar_total_segments")) {
		    i++;
		    ((SubmitSM) pdu).setSarTotalSegments(Short.parseShort(args[i]));
		} else if (args[i].equals("-sar_segment_seqnum")) {
		    i++;
		    ((SubmitSM) pdu).setSarSegmentSeqnum(Short.parseShort(args[i]));
		} else {
		    // An unknown option prints usage and exits without building or checking any message.
		    usage();
		    return;
		}
	    }
	} else if (args[0].equals("submit_multi")) {
	    pdu = new SubmitMultiSM();
	    for (int i = 1; i < args.length; i++) {
		if (args[i].equals("-destaddr")) {
		    i++;
		    // Here each -destaddr calls addDestAddress, so repeating the option adds another
		    // recipient.
		    DestinationAddress da = new DestinationAddress(args[i]);
		    ((SubmitMultiSM) pdu).addDestAddress(da);
		} else if (args[i].equals("-pid")) {
		    i++;
		    ((SubmitMultiSM) pdu).setProtocolId(Byte.parseByte(args[i]));
		} else if (args[i].equals("-hexa")) {
		    i++;
		    byte[] msg = Coder.hexStringToBytes(args[i]);
		    ((SubmitMultiSM) pdu).setShortMessageData(new ByteBuffer(msg));
		} else if (args[i].equals("-udhi")) {
		    ((SubmitMultiSM) pdu).setEsmClass((byte)0x40);
		} else if (args[i].equals("-sar_ref_num")) {
		    i++;
		    ((SubmitMultiSM) pdu).setSarMsgRefNum(Short.parseShort(args[i]));
		} else if (args[i].equals("-sar_total_segments")) {
		    i++;
		    ((SubmitMultiSM) pdu).setSarTotalSegments(Short.parseShort(args[i]));
		} else if (args[i].equals("-sar_segment_seqnum")) {
		    i++;
		    ((SubmitMultiSM) pdu).setSarSegmentSeqnum(Short.parseShort(args[i]));
		} else {
		    usage();
		    return;
		}
	    }
	} else if (args[0].equals("deliver")) {
	    pdu = new DeliverSM();
	    for (int i = 1; i < args.length; i++) {
		if (args[i].equals("-destaddr")) {
		    i++;
		    ((DeliverSM) pdu).setDestAddr(args[i]);
		} else if (args[i].equals("-pid")) {
		    i++;
		    ((DeliverSM) pdu).setProtocolId(Byte.parseByte(args[i]));
		} else if (args[i].equals("-hexa")) {
		    i++;
		    byte[] msg = Coder.hexStringToBytes(args[i]);
		    ((DeliverSM) pdu).setShortMessageData(new ByteBuffer(msg));
		} else if (args[i].equals("-udhi")) {
		    ((DeliverSM) pdu).setEsmClass((byte)0x40);
		} else if (args[i].equals("-sar_ref_num")) {
		    i++;
		    ((DeliverSM) pdu).setSarMsgRefNum(Short.parseShort(args[i]));
		} else if (args[i].equals("-sar_total_segments")) {
		    i++;
		    ((DeliverSM) pdu).setSarTotalSegments(Short.parseShort(args[i]));
		} else if (args[i].equals("-sar_segment_seqnum")) {
		    i++;
		    ((DeliverSM) pdu).setSarSegmentSeqnum(Short.parseShort(args[i]));
		} else {
		    usage();
		    return;
		}
	    }
	} else {
	    usage();
	    return;
	}
	// Every branch that reaches this point has assigned pdu. Any other first argument returns
	// after usage.
	SMPPShortMessage sms = SMPPShortMessageManager.makeShortMessage(pdu);
	System.out.println("Smpp message is: " + pdu.getData().getHexDump());
	if (sms.getUserDataHeaderIndicator()) {
	    System.out.println("UDH: " + sms.getUserDataHeaderAsString());
	} else {
	    System.out.println("\nMessage has no UDH");
	}
	if (!isConcatenated(sms)) {
	    System.out.println("\nMessage is not concatenated");
	} else {
	    System.out.println("\nMessage is concatenated: ");
	    // isConcatenated accepts elements that this stricter parse rejects, so a null result is
	    // reported here instead of being indexed.
	    int[] concatenationParams = getConcatenationParameters(sms);
	    if (concatenationParams == null) {
		System.out.println("Sorry but no concatenation parameter could be found. Message is probably not properly formatted");
	    } else {
		System.out.println("Message reference number: " + concatenationParams[0]);
		System.out.println("Total number of messages: " + concatenationParams[1]);
		System.out.println("Message sequence number:  " + concatenationParams[2]);
	    }
	}
    }

}
