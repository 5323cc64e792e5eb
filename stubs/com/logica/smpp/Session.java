/*
 * Stand-in: the SMPP session of the library the project was written against, as a wrapper
 * handing every call on to OpenSMPP's org.smpp.Session. It adds what org.smpp lacks: a
 * transmitter that is never null and takes a ClientPDUEventListener, told of each request or
 * response this session sends; and on a session bound with a listener, query, cancel, replace
 * and enquireLink still return their response (org.smpp hands it to the listener).
 */
package com.logica.smpp;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.smpp.Connection;
import org.smpp.ServerPDUEvent;
import org.smpp.ServerPDUEventListener;
import org.smpp.TimeoutException;
import org.smpp.WrongSessionStateException;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.BindResponse;
import org.smpp.pdu.CancelSM;
import org.smpp.pdu.CancelSMResp;
import org.smpp.pdu.DataSM;
import org.smpp.pdu.DataSMResp;
import org.smpp.pdu.EnquireLink;
import org.smpp.pdu.EnquireLinkResp;
import org.smpp.pdu.PDU;
import org.smpp.pdu.PDUException;
import org.smpp.pdu.QuerySM;
import org.smpp.pdu.QuerySMResp;
import org.smpp.pdu.ReplaceSM;
import org.smpp.pdu.ReplaceSMResp;
import org.smpp.pdu.Request;
import org.smpp.pdu.Response;
import org.smpp.pdu.SubmitMultiSM;
import org.smpp.pdu.SubmitMultiSMResp;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.SubmitSMResp;
import org.smpp.pdu.UnbindResp;
import org.smpp.pdu.ValueNotSetException;

public class Session {
	private org.smpp.Session session;
	private Transmitter transmitter = new Transmitter();
	private ServerPDUEventListener listener;
	/** Slots of the responses awaited by answer(), by sequence number. */
	private final Map<Integer, Response[]> awaited = new ConcurrentHashMap<>();

	public Session(Connection connection) {
		session = new org.smpp.Session(connection);
	}

	public boolean isOpened() {
		return session.isOpened();
	}

	public boolean isBound() {
		return session.isBound();
	}

	public Transmitter getTransmitter() {
		return transmitter;
	}

	public BindResponse bind(BindRequest request, ServerPDUEventListener listener)
		throws ValueNotSetException, TimeoutException, PDUException, IOException, WrongSessionStateException {
		this.listener = listener;
		return session.bind(request, listener == null ? null : this::received);
	}

	/** A PDU from the SMSC: a response that answer() waits for goes there, anything else to the listener. */
	private void received(ServerPDUEvent event) {
		PDU pdu = event.getPDU();
		Response[] slot = pdu.isResponse() ? awaited.get(pdu.getSequenceNumber()) : null;
		if (slot == null) {
			listener.handleEvent(event);
			return;
		}
		synchronized (slot) {
			slot[0] = (Response) pdu;
			slot.notifyAll();
		}
	}

	/**
	 * Makes the call that sends the request; on a session bound with a listener, waits up to the
	 * receive timeout for the response with the request's sequence number and returns it (null if none).
	 */
	private Object answer(Request request, Call call)
		throws ValueNotSetException, TimeoutException, PDUException, IOException, WrongSessionStateException {
		if (listener == null) {
			return call.call();
		}
		request.assignSequenceNumber();
		Response[] slot = new Response[1];
		awaited.put(request.getSequenceNumber(), slot);
		try {
			call.call();
			long end = System.currentTimeMillis() + session.getReceiver().getReceiveTimeout();
			synchronized (slot) {
				for (long left; slot[0] == null && (left = end - System.currentTimeMillis()) > 0;) {
					slot.wait(left);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			awaited.remove(request.getSequenceNumber());
		}
		return slot[0];
	}

	public UnbindResp unbind()
		throws ValueNotSetException, TimeoutException, PDUException, IOException, WrongSessionStateException {
		return session.unbind();
	}

	public EnquireLinkResp enquireLink()
		throws ValueNotSetException, TimeoutException, PDUException, IOException, WrongSessionStateException {
		EnquireLink request = new EnquireLink();
		return (EnquireLinkResp) answer(request, () -> session.enquireLink(request));
	}

	public SubmitSMResp submit(SubmitSM request)
		throws ValueNotSetException, TimeoutException, PDUException, IOException, WrongSessionStateException {
		return (SubmitSMResp) send(request, () -> session.submit(request));
	}

	public SubmitMultiSMResp submitMulti(SubmitMultiSM request)
		throws ValueNotSetException, TimeoutException, PDUException, IOException, WrongSessionStateException {
		return (SubmitMultiSMResp) send(request, () -> session.submitMulti(request));
	}

	public DataSMResp data(DataSM request)
		throws ValueNotSetException, TimeoutException, PDUException, IOException, WrongSessionStateException {
		return (DataSMResp) send(request, () -> session.data(request));
	}

	public QuerySMResp query(QuerySM request)
		throws ValueNotSetException, TimeoutException, PDUException, IOException, WrongSessionStateException {
		return (QuerySMResp) answer(request, () -> send(request, () -> session.query(request)));
	}

	public CancelSMResp cancel(CancelSM request)
		throws ValueNotSetException, TimeoutException, PDUException, IOException, WrongSessionStateException {
		return (CancelSMResp) answer(request, () -> send(request, () -> session.cancel(request)));
	}

	public ReplaceSMResp replace(ReplaceSM request)
		throws ValueNotSetException, TimeoutException, PDUException, IOException, WrongSessionStateException {
		return (ReplaceSMResp) answer(request, () -> send(request, () -> session.replace(request)));
	}

	private interface Call {
		Object call() throws ValueNotSetException, TimeoutException, PDUException, IOException, WrongSessionStateException;
	}

	/** Makes the call that sends the request, then tells the transmitter's listener whether it went out. */
	private Object send(PDU request, Call call)
		throws ValueNotSetException, TimeoutException, PDUException, IOException, WrongSessionStateException {
		try {
			Object resp = call.call();
			transmitter.sent(request, true);
			return resp;
		} catch (IOException e) {
			transmitter.sent(request, false);
			throw e;
		}
	}

	public void respond(Response response) throws ValueNotSetException, IOException, WrongSessionStateException {
		try {
			session.respond(response);
			transmitter.sent(response, true);
		} catch (IOException e) {
			transmitter.sent(response, false);
			throw e;
		}
	}

	/** Where the listener of the PDUs this session sends is set. */
	public class Transmitter {
		private ClientPDUEventListener listener;

		public void setPduListener(ClientPDUEventListener listener) {
			this.listener = listener;
		}

		void sent(PDU pdu, boolean ok) {
			ClientPDUEventListener l = listener;
			if (l == null) {
				return;
			}
			try {
				l.handleEvent(new SentPDUEvent(Session.this, pdu, ok));
			} catch (RuntimeException e) {
				// a listener does not fail the send
			}
		}
	}
}
