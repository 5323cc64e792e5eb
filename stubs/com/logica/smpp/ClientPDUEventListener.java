/*
 * Stand-in: the sent-PDU listener of the SMPP library the project was written against.
 * OpenSMPP (org.smpp) has no such type; com.logica.smpp.Session reports its sends to it.
 */
package com.logica.smpp;

import java.util.EventListener;

public interface ClientPDUEventListener extends EventListener {
	public void handleEvent(SentPDUEvent event);
}
