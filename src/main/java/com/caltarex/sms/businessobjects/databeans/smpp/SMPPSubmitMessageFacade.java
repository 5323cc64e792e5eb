package com.caltarex.sms.businessobjects.databeans.smpp;

import alcatel.tess.hometop.gateways.proxylet.engine.sms.SubmitMessageForEngine;
import alcatel.tess.hometop.gateways.utils.Traces;

import org.smpp.pdu.IntegerOutOfRangeException;
import org.smpp.pdu.PDU;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.pdu.WrongDateFormatException;
import org.smpp.pdu.WrongLengthOfStringException;
import org.smpp.util.ByteBuffer;
import com.caltarex.proxylet.sms.SmsException;
import com.caltarex.proxylet.sms.SubmitMessageResp;
import com.caltarex.proxylet.sms.event.SubmitMessageRespListener;
import com.caltarex.proxylet.sms.smpp.SMPPSubmitMessage;
import com.caltarex.sms.config.SmscConfig;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Wraps a library SubmitSM PDU and maps the proxylet submit-message API onto its fields. Most
 * accessors read and write the PDU directly. The facade keeps only the destination list and a few
 * settings of its own.
 */
public class SMPPSubmitMessageFacade extends SMPPShortMessageFacade
                implements SubmitMessageForEngine, SubmitMessageRespListener, Externalizable, SMPPSubmitMessage {

        // Optional field for smsc delivery receipt
        public static final short SMSC_DELIVERY_ACK = 0x01;

        public static final String MESSAGE_ID = "smpp.msgid";

        /**
         * Null only after readExternal reads a zero length. Only getBytes and getTransactionId
         * check for null before using it.
         */
        protected SubmitSM submit = null;

        /**
         * Created on first use. While it is null, getDestinationAddresses falls back to the single
         * PDU destination address.
         */
        private Vector vAddress = null;

        /**
         * Constructor is needed for externalizable
         */
        public SMPPSubmitMessageFacade() {
                super();
                // Externalizable needs a public no-arg constructor. The empty SubmitSM lets
                // setters work at once, and readExternal keeps it if decoding fails.
                submit = new SubmitSM();
        }

        /**
         * Constructor
         *
         * @param payload
         */
        public SMPPSubmitMessageFacade(SubmitSM payload) {
                super();
                // The given PDU is used as is, not copied, so changes made through this facade
                // show in the caller's SubmitSM.
                submit = payload;
        }

        /**
         * Return the message related to this Facade
         *
         * @return SubmitSM instance
         */
        public SubmitSM getSubmit() {
                return submit;
        }

        /**
         * Sets the short message body
         *
         * @param msg
         *            the message body
         */
        protected void setShortMessage(String msg) throws SmsException {
                try {
                        // Unlike the address and date setters, a length error here reaches the
                        // caller as SmsException.
                        submit.setShortMessage(msg);
                } catch (WrongLengthOfStringException e) {
                        throw new SmsException(e.toString());
                }
        }

        /**
         * Sets the destination address for the SMS
         *
         * @param address
         */
        public void setDestinationAddress(String address) {
                try {
                        // A rejected address leaves the previous one in place. The error is only
                        // logged and the caller is not told.
                        submit.setDestAddr(address);
                } catch (WrongLengthOfStringException e) {
                        warn("Invalid destination address: " + address + ". Cannot set destination address: " + e);
                }
        }

        /**
         * Return the destination address
         *
         * @return the destination address
         */
        public String getDestinationAddress() {
                return submit.getDestAddr().getAddress();
        }

        /**
         * Sets the originator address or source address.
         *
         * @param address
         */
        public void setSourceAddress(String address) {
                try {
                        // Same rule as setDestinationAddress: on a length error the old source
                        // address stays and only a warning is logged.
                        submit.setSourceAddr(address);
                } catch (WrongLengthOfStringException e) {
                        warn("Invalid source address: " + address + ". Cannot set source address: " + e);
                }
        }

        /**
         * Return the originator address
         * @return the originator address
         */
        public String getSourceAddress() {
                return submit.getSourceAddr().getAddress();
        }

        /**
         * Sets the PID, Protocol Identifier
         *
         * @param pid
         *            : PID (0-255)
         */
        public void setPID(short pid) {
                // The short is cut to its low byte, so 200 is stored as byte -56, which is the
                // same wire value 0xC8.
                submit.setProtocolId((byte) pid);
        }

        /**
         * Returns the PID.
         * Protocol Identifier
         *
         * @return PID (0-255)
         */
        public short getPID() {
                // The byte is sign-extended, so a PID of 0xC8 comes back as -56. Mask with 0xff to
                // get 0-255, as toString does.
                return submit.getProtocolId();
        }

        /**
         * Sets the DCS, Data Coding Scheme
         *
         * @param dcs
         *            : DCS (0-255)
         */
        public void setDCS(short dcs) {
                submit.setDataCoding((byte) dcs);
        }

        /**
         * Returns the DCS, Data Coding Scheme
         *
         * @return dcs : DCS (0-255)
         */
        public short getDCS() {
                // Sign-extended like getPID, so 0xF5 comes back as -11.
                return submit.getDataCoding();
        }

        /**
         * Sets the UDHI the user data contain a header.
         *
         * @param state
         *            the UDHI state.
         */
        public void setUserDataHeaderIndicator(boolean state) {
                // Only bit 0x40 of esm_class changes and the other bits are kept. After the byte
                // cast 0xFFFFFFBF is 0xBF, so clearing turns esm_class 0xC3 into 0x83.
                if (state) {
                        // Set bit 6
                        submit.setEsmClass((byte) (submit.getEsmClass() | 0x40));
                } else {
                        // Clear bit 6
                        submit.setEsmClass((byte) (submit.getEsmClass() & 0xFFFFFFBF));
                }
        }

        /**
         * Gets the value of the UDHI. This indicator indicates if message user data field contains a user data header.
         */
        public boolean getUserDataHeaderIndicator() {
                return (byte) (submit.getEsmClass() & 0x40) == 0x40;
        }

        /**
         * Sets the Reply Path flag
         *
         * @param state
         *            true if a reply path has been requested
         */
        public void setReplyPath(boolean state) {
                if (state) {
                        // Set bit 7
                        submit.setEsmClass((byte) (submit.getEsmClass() | 0x80));
                } else {
                        // Clear bit 7
                        submit.setEsmClass((byte) (submit.getEsmClass() & 0x7f));
                }
        }

        /**
         * Returns the Reply Path flag.
         *
         * @return boolean : true if a reply path has been requested
         */
        public boolean getReplyPath() {
                // A set bit 7 makes the byte negative, and int promotion sign-extends it. The mask
                // still leaves exactly 0x80, e.g. -128 & 0x80 = 0x80.
                return ((submit.getEsmClass() & 0x80) == 0x80);
        }

        /**
         * Sets a vector of destination addresses
         *
         * @param newAddresses
         */
        public void setDestinationAddresses(String[] newAddresses) {
                // Appends to any addresses already held rather than replacing them. An empty array
                // still creates the list, so getDestinationAddresses then returns no address at
                // all. A null array throws NullPointerException.
                if (vAddress == null)
                        vAddress = new Vector();
                int l = newAddresses.length;
                for (int i = 0; i < l; i++)
                        vAddress.add(newAddresses[i]);
        }

        /**
         * Sets an additional destination address
         *
         * @param newAddress
         */
        public void addDestinationAddress(String newAddress) {
                if (vAddress == null)
                        vAddress = new Vector();
                vAddress.add(newAddress);
        }

        /**
         * Returns an enumeration of destination addresses
         *
         * @return the destination addresses
         */
        public Enumeration getDestinationAddresses() {
                // Seeded once with the PDU destination when nothing was added. That address stays
                // in the list, so a later addDestinationAddress appends after it.
                if (vAddress == null) {
                        vAddress = new Vector();
                        vAddress.add(getDestinationAddress());
                }
                return vAddress.elements();
        }

        /**
         * Sets a validity period
         *
         * @param validity
         *            date
         */
        public void setValidityPeriod(String validity) {
                try {
                        // On a format error the previous validity period stays and only a warning
                        // is logged.
                        submit.setValidityPeriod(validity);
                } catch (WrongDateFormatException ex) {
                        warn("Wrong date format: " + validity + ". Cannot set validity period: " + ex);
                }
        }

        /**
         *
         * @return the validity period in a particular String format
         */
        public String getValidityPeriod() {
                return submit.getValidityPeriod();
        }

        /**
         * Sets a delivery period
         *
         * @param delivery
         *            start date
         */
        public void setScheduleDelivery(String delivery) {
                try {
                        // Same rule as setValidityPeriod: a bad format keeps the old time and is
                        // only logged.
                        submit.setScheduleDeliveryTime(delivery);
                } catch (WrongDateFormatException ex) {
                        warn("Wrong date format: " + delivery + ". Cannot set delivery time: " + ex);
                }
        }

        /**
         *
         * @return the schedule delivery start time in a particular String
         *         format
         */
        public String getScheduleDelivery() {
                return submit.getScheduleDeliveryTime();
        }

        /**
         * Sets value of Status Report Request
         *
         * @param newStatusReportRequest
         */
        public void setStatusReportRequest(boolean newStatusReportRequest) {
                // Only the low two bits are replaced, because 0xFC keeps the rest. E.g. 0x12
                // becomes 0x11 with true and 0x10 with false. False also clears a failure-only
                // request in bit 1.
                short status = (short) (submit.getRegisteredDelivery() & 0xFC);
                if (newStatusReportRequest)
                        status = (short) (status | SMSC_DELIVERY_ACK); // success and failure
                submit.setRegisteredDelivery((byte) status);

        }

        /**
         * @return the Status Report Request value
         */
        public boolean getStatusReportRequest() {
                short status = submit.getRegisteredDelivery();
                // Bit 0 asks for a receipt on success and failure, bit 1 on failure only, and
                // either one counts as requested. Value 3 has bit 0 set and takes the first
                // branch.
                if ((status & 0x01) == 1) {
                        debug("SMSC delivery receipt requested for final delivery success and failure");
                        return true;
                } else if (((status >> 1) & 0x01) == 1) {
                        debug("SMSC delivery receipt requested for final delivery failure");
                        return true;
                } else {
                        debug("No SMSC delivery receipt requested");
                        return false;
                }
        }

        /**
         * Sets Reject Duplicates, to specify whether the SMSC should reject a
         * submitted SM with the same source address, destination address and
         * message if another message with the same source address, destination
         * address and message was previously submitted but is still pending
         * delivery.
         *
         * @param newRejectDuplicates
         */
        public void setRejectDuplicates(boolean newRejectDuplicates) {
                if (newRejectDuplicates) {
                        // Stored as replace_if_present_flag 1 or 0. The getter is true only for
                        // exactly 1, so any other received value reads as false.
                        submit.setReplaceIfPresentFlag((byte) 1);
                } else {
                        submit.setReplaceIfPresentFlag((byte) 0);
                }
        }

        /**
         * @return the Reject Duplicates value
         */
        public boolean getRejectDuplicates() {
                return (submit.getReplaceIfPresentFlag() == (byte) 1);
        }

        /**
         * maxPartsToSend and concatenationMethod live only on the facade. This class never writes
         * them into the PDU, and their setters accept any int.
         */
        protected int maxPartsToSend = 0;

        protected int concatenationMethod = CONCAT_NONE;

        protected int datagramNb = 0;

        protected int priority = 0;

        // Priority values
        public static final int PRIORITY_HIGH = 0x09;

        public static final int PRIORITY_NORMAL = 0x05;

        public static final int PRIORITY_LOW = 0x00;

        // Concatenation method values
        public static final int CONCAT_NONE = 0x00;

        public static final int CONCAT_UDH_8BIT_REF = 0x01;

        public static final int CONCAT_UDH_16BIT_REF = 0x02;

        public static final int CONCAT_PLUS_SIGN = 0x03;

        public static final int CONCAT_TEXT_SEQ_NB = 0x04;

        /**
         * @return the concatenationMethod
         */
        public int getConcatenationMethod() {
                return concatenationMethod;
        }

        /**
         * @param newConcatenationMethod
         *            the concatenationMethod to set
         */
        public void setConcatenationMethod(int newConcatenationMethod) {
                this.concatenationMethod = newConcatenationMethod;
        }

        /**
         * @return the messageRefNumber
         */
        public int getMessageRefNumber() {
                try {
                        // Reads the same field as getUserMessageReference, as 0..65535. An unset
                        // value gives -1 and a warning here, but 0 there; use
                        // hasUserMessageReference to tell unset from 0.
                        return submit.getUserMessageReference() & 0xFFFF;
                } catch (ValueNotSetException ex) {
                        warn("User message reference not set. Returning -1: " + ex);
                        return -1;
                }

        }

        /**
         * @param newMessageRefNumber
         *            the messageRefNumber to set
         */
        public void setMessageRefNumber(int newMessageRefNumber) {
                // The field is two bytes, so 0..65535 are kept: 200 stays 200.
                submit.setUserMessageReference((short) newMessageRefNumber);
        }

        /**
         * @return the maxPartsToSend
         */
        public int getMaxPartsToSend() {
                return maxPartsToSend;
        }

        /**
         * @param maxPartsToSend
         *            the maxPartsToSend to set
         */
        public void setMaxPartsToSend(int maxPartsToSend) {
                this.maxPartsToSend = maxPartsToSend;
        }

        /**
         * Sets the priority of the submit Values can be those of PRIORITY_HIGH, PRIORITY_NORMAL or PRIORITY_LOW or an
         * integer between and inluding 0 and 9.
         *
         * @param priority
         *            : value between 0 inclusive and 9 ( 9 is highest priority ) or PRIORITY_HIGH, PRIORITY_NORMAL or
         *            PRIORITY_LOW
         */
        public void setPriority(int priority) {
                // No range check is done here. The int is cut to its low byte, so 256 is stored as
                // 0 and 10 passes through unchanged.
                submit.setPriorityFlag((byte) priority);
        }

        /**
         * @return the priority between 0 inclusive and 9, 0 meaning lower priority
         */
        public int getPriority() {
                return submit.getPriorityFlag();
        }

        @Override
        public byte[] getBytes() {
                // Returns null when submit is null, which happens after a zero length in
                // readExternal, or when a mandatory PDU value is unset.
                if (submit == null) {
                        return null;
                }
                try {
                        return submit.getData().getBuffer();
                } catch (ValueNotSetException ex) {
                        return null;
                }
        }

        public void handleSubmitMessageResp(SubmitMessageResp resp) {
                // Only logs the response; nothing else is done with it.
                debug("Listener received submit message response: " + resp);
        }

        /**
         * Returns the facade in a readable format
         */
        public String toString() {
                StringBuffer buffer = new StringBuffer("SMPPSubmitMessage: ");
                buffer.append("\nSequence id: ").append(submit.getSequenceNumber()).append("To: ").append(
                                getDestinationAddress()).append("\nFrom: ");

                if (getSourceAddress() == null) {
                        buffer.append("default");
                } else {
                        buffer.append(getSourceAddress());
                }

                if (getChannel() != null) {
                        buffer.append("\nChannel: ").append(getChannel());
                }

                if (getDCS() != 0) {
                        // getDCS sign-extends the byte, so without the 0xff mask a DCS of 0xF5
                        // would print as fffffff5 instead of f5.
                        buffer.append("\nDataCodingScheme: ").append(Integer.toHexString((getDCS() & 0xff)));
                }

                if (getPID() != 0) {
                        buffer.append("\nProtocolID: ").append(Integer.toHexString((getPID() & 0xff)));
                }

                if (getUserDataHeaderIndicator()) {
                        buffer.append("\nUserDataHeaderIndicator: true");
                }

                if (getReplyPath()) {
                        buffer.append("\nReplyPath: true");
                }

                if (getAppliName() != null) {
                        buffer.append("\nAppliName: ").append(getAppliName());
                }
                if (getAppliRef() != null) {
                        buffer.append("\nAppliRef: ").append(getAppliRef());
                }

                if (getChannel() != null) {
                        buffer.append("\nChannel: ").append(getChannel());
                }

                if (getPriceCode() != null) {
                        buffer.append("\nPriceCode: ").append(getPriceCode());
                }

                if (getBillingNumber() != null) {
                        buffer.append("\nBillingNumber: ").append(getBillingNumber());
                }

                // print custom args
                if (customArgs != null) {
                        buffer.append("\nCustom args: ");
                        Set set = customArgs.keySet();
                        Iterator iterator = set.iterator();
                        while (iterator.hasNext()) {
                                Object key = iterator.next();
                                Object value = customArgs.get(key);
                                buffer.append("\n  " + key + ": " + value);
                        }
                }

                buffer.append("\nbody: ").append(getShortMessage());
                
                return buffer.toString();
        }

        /**
         * Returns the sequence id of the pdu
         *
         * @return int the object sequence id
         */
        public int getTransactionId() {
                // -1 marks a facade whose PDU was read back as absent.
                if (submit == null) {
                        return -1;
                }
                return submit.getSequenceNumber();
        }

        /*
         * Externalizable methods
         */
        public void writeExternal(ObjectOutput out) throws IOException {

                // write an integer representing the length of
                // the bytes array, and the array itself
                if (submit != null) {
                        // Layout is an int length, the PDU bytes, then customArgs, attrs and
                        // smscConfig. readExternal reads them in this exact order, so both methods
                        // must change together. A length of 0 stands for a null PDU.
                        try {
                                byte[] result = submit.getData().getBuffer();
                                out.writeInt(result.length);
                                out.write(result);
                        } catch (ValueNotSetException e) {
                                // silently drop the PDU, written as absent so the fields after it
                                // are read back in place
                                out.writeInt(0);
                        }
                } else {
                        out.writeInt(0);
                }

                // write the serializable fields
                out.writeObject(customArgs);
                out.writeObject(attrs);
                out.writeObject(smscConfig);
        }

        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

                ByteArrayOutputStream buff = new ByteArrayOutputStream();

                // read an integer representing the length of
                // the bytes array, and the array itself
                int length = in.readInt();

                if (length != 0) {
                        byte[] bytes = new byte[length];
                        in.readFully(bytes, 0, length);
                        try {
                                // Any decoding failure is only logged, including a PDU that is not
                                // a SubmitSM. In that case submit keeps its prior value, which is
                                // the empty PDU from the no-arg constructor.
                                submit = (SubmitSM) PDU.createPDU(new ByteBuffer(bytes));
                        } catch (Exception ex) {
                                Traces.def.logWarn("Cannot recreate submit message: " + ex);
                        }
                } else {
                        submit = null;
                }

                // read the serializable fields
                customArgs = (HashMap) in.readObject();
                attrs = (Hashtable) in.readObject();
                smscConfig = (SmscConfig) in.readObject();
        }

        public byte getMoreMsgsToSend() {
                try {
                        // The optional-parameter getters below return 0 or null when the parameter
                        // is absent. Pair them with the matching has method to tell absent from a
                        // real 0.
                        return submit.getMoreMsgsToSend();
                } catch (ValueNotSetException e) {
                        return 0;
                }
        }

        public byte getNumberOfMessages() {
                try {
                        return submit.getNumberOfMessages();
                } catch (ValueNotSetException e) {
                        return 0;
                }
        }

        public boolean hasMoreMsgsToSend() {
                return submit.hasMoreMsgsToSend();
        }

        public boolean hasNumberOfMessages() {
                return submit.hasNumberOfMessages();
        }

        public void setMoreMsgsToSend(byte value) {
                submit.setMoreMsgsToSend(value);
        }

        public void setNumberOfMessages(byte value) {
                submit.setNumberOfMessages(value);
        }

        public byte[] getMessagePayload() {
                try {
                        ByteBuffer buffer = submit.getMessagePayload();
                        if (buffer == null) {
                                return null;
                        } else {
                                return buffer.getBuffer();
                        }
                } catch (ValueNotSetException e) {
                        return null;
                }
        }

        public byte getPayloadType() {
                try {
                        return submit.getPayloadType();
                } catch (ValueNotSetException e) {
                        return 0;
                }
        }

        public short getSarMsgRefNum() {
                try {
                        return submit.getSarMsgRefNum();
                } catch (ValueNotSetException e) {
                        return 0;
                }
        }

        public short getSarSegmentSeqnum() {
                try {
                        return submit.getSarSegmentSeqnum();
                } catch (ValueNotSetException e) {
                        return 0;
                }
        }

        public short getSarTotalSegments() {
                try {
                        return submit.getSarTotalSegments();
                } catch (ValueNotSetException e) {
                        return 0;
                }
        }

        public short getUserMessageReference() {
                try {
                        return submit.getUserMessageReference();
                } catch (ValueNotSetException e) {
                        return 0;
                }
        }

        public short getUserResponseCode() {
                try {
                        return submit.getUserResponseCode();
                } catch (ValueNotSetException e) {
                        return 0;
                }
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
                return submit.hasUserResponseCode();
        }

        public void setMessagePayload(byte[] messagePayload) {
                submit.setMessagePayload(new ByteBuffer(messagePayload));
        }

        public void setPayloadType(byte messagePayloadType) {
                submit.setPayloadType(messagePayloadType);
        }

        public void setSarMsgRefNum(short msgRefNum) {
                submit.setSarMsgRefNum(msgRefNum);
        }

        public void setSarSegmentSeqnum(short segmentSeqnum) throws SmsException {
                try {
                        // The SAR setters that can fail a range check report it as SmsException.
                        // setSarMsgRefNum passes its value straight through.
                        submit.setSarSegmentSeqnum(segmentSeqnum);
                } catch (IntegerOutOfRangeException e) {
                        throw new SmsException("Invalid value for sar segment sequence number: " + segmentSeqnum + ". "
                                        + e);
                }
        }

        public void setSarTotalSegments(short totalSegments) throws SmsException {
                try {
                        submit.setSarTotalSegments(totalSegments);
                } catch (IntegerOutOfRangeException e) {
                        throw new SmsException("Invalid value for sar total segments: " + totalSegments + ". " + e);
                }
        }

        public void setUserMessageReference(short userMessageReference) {
                submit.setUserMessageReference(userMessageReference);
        }

        public void setUserResponseCode(byte userResponseCode) {
                submit.setUserResponseCode(userResponseCode);
        }
        
        public byte[] getUserData() {
                return submit.getShortMessageData().getBuffer();
        }
        
        public void setMessageData(byte[] arr) {
                try {
                        // Any failure is only logged and the caller is not told.
                        submit.setShortMessageData(new ByteBuffer(arr));
                } catch (Exception e) {
                        Traces.def.logWarn("Cannot set submit message data: "+e);
                }
        }
        
}
