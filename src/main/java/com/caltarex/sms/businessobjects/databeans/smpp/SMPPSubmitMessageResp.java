/*
 * Wraps an SMPP submit_sm response PDU behind the SubmitMessageResp interface. Getters and setters
 * read and write the wrapped PDU directly, so it holds the live state. Encoding goes through the
 * PDU's getData: getBytes returns null when a mandatory value is unset, while writeTo raises an
 * IOException instead.
 */
package com.caltarex.sms.businessobjects.databeans.smpp;

import org.smpp.pdu.SubmitSMResp;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.pdu.WrongLengthOfStringException;
import com.caltarex.proxylet.sms.SubmitMessageResp;
import com.caltarex.sms.businessobjects.databeans.ShortMessageResp;

import java.io.IOException;
import java.io.OutputStream;

public class SMPPSubmitMessageResp extends ShortMessageResp implements SubmitMessageResp {

        private SubmitSMResp response = null;

        public SMPPSubmitMessageResp(SubmitSMResp response) {
                super();
                this.response = response;
                // Copies status and message id into inherited fields once; later setStatus or
                // setMessageId calls change only the PDU, so toString keeps showing the values
                // from construction.
                this.status = response.getCommandStatus();
                this.messageId = response.getMessageId();
        }

        public SubmitSMResp getResponse() {
                return response;
        }

        public String toString() {
                StringBuffer buffer = new StringBuffer("SMPPSubmitMessageResp: ");
                buffer.append("status: ").append(status).append(" message id: ").append(messageId);
                return buffer.toString();
        }

        public void setStatus(int status) {
                response.setCommandStatus(status);
        }

        public int getStatus() {
                return response.getCommandStatus();
        }

        public void setMessageId(String id) {
                try {
                        response.setMessageId(id);
                } catch (WrongLengthOfStringException e) {
                        // A length the PDU rejects is only printed to standard error; no exception
                        // reaches the caller.
                        System.err.println("Invalid message id: " + id + " ->" + e);
                }
        }

        public String getMessageId() {
                if (response == null) {
                        return null;
                }
                return response.getMessageId();
        }

        public int getTransactionId() {
                // Under SMPP the response carries its request's sequence number, so this matches
                // the submit facade's getTransactionId.
                return response.getSequenceNumber();
        }

        public byte[] getBytes() {
                try {
                        return response.getData().getBuffer();
                } catch (ValueNotSetException e) {
                        e.printStackTrace();
                        return null;
                }
        }

        public void writeTo(OutputStream stream) throws IOException {
                // A mandatory value left unset fails here with its cause.
                try {
                        // If encoding fails, nothing is written and the flush below is skipped.
                        stream.write(response.getData().getBuffer());
                } catch (ValueNotSetException e) {
                        throw new IOException("Cannot encode submit response: " + e);
                }
                stream.flush();
        }
}
