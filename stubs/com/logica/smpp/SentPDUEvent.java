/*
 * Stand-in: the sent-PDU event of the SMPP library the project was written against.
 * Carries the very PDU object that was sent and whether it went out without an I/O error.
 */
package com.logica.smpp;

import java.util.EventObject;

import org.smpp.pdu.PDU;

public class SentPDUEvent extends EventObject {
	private PDU pdu;
	private boolean ok;

	public SentPDUEvent(Object source, PDU pdu, boolean ok) {
		super(source);
		this.pdu = pdu;
		this.ok = ok;
	}

	public PDU getPDU() {
		return pdu;
	}

	public boolean isOk() {
		return ok;
	}
}
