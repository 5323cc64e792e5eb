// Stand-in for the SMSC: a launcher of OpenSMPP's SMSC simulator (org.smpp.smscsim, package
// org.opensmpp:opensmpp-sim) without the keyboard menu of the simulator's own main.
package smsc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.smpp.Data;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.PDUException;
import org.smpp.pdu.QuerySMResp;
import org.smpp.pdu.Response;
import org.smpp.pdu.SubmitSM;
import org.smpp.smscsim.DeliveryInfoSender;
import org.smpp.smscsim.PDUProcessor;
import org.smpp.smscsim.PDUProcessorGroup;
import org.smpp.smscsim.SMSCListenerImpl;
import org.smpp.smscsim.SMSCSession;
import org.smpp.smscsim.ShortMessageStore;
import org.smpp.smscsim.SimulatorPDUProcessor;
import org.smpp.smscsim.util.Record;
import org.smpp.smscsim.util.Table;

/**
 * The simulator's SMSC listener on a port, accepting binds of the given system_id:password users;
 * it answers submits (stored in memory) and sends delivery receipts when asked for. It prints each
 * PDU it gets and answers, answers query_sm with the message's state (1, enroute, while the message
 * is stored, else status 0x67, query failed), and deliver() sends a message to the bound sessions.
 */
public class SmscSim {
	private final SMSCListenerImpl listener;
	private final PDUProcessorGroup processors = new PDUProcessorGroup();
	private final DeliveryInfoSender deliveryInfoSender = new DeliveryInfoSender();
	private final ShortMessageStore store = new ShortMessageStore();
	private final Table users = new Table();

	/** users: "system_id:password" each. */
	public SmscSim(int port, String... users) throws IOException {
		for (String u : users) {
			Record r = new Record();
			r.set("name", u.substring(0, u.indexOf(':')));
			r.set("password", u.substring(u.indexOf(':') + 1));
			this.users.add(r);
		}
		deliveryInfoSender.start();
		listener = new SMSCListenerImpl(port, true);
		listener.setAcceptTimeout(500);
		listener.setPDUProcessorFactory(Processor::new);
		listener.start();
		System.out.println("[SMSC] listening on port " + port + ", users " + String.join(" ", users));
	}

	/**
	 * Arguments: [port [system_id:password ...]]; default 2775 smppclient:password (the shipped mgmt.conf's row).
	 * Each line "FROM TO TEXT" typed on stdin is delivered to the bound sessions.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2775;
		String[] users = args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length)
				: new String[] { "smppclient:password" };
		SmscSim smsc = new SmscSim(port, users);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] f = line.trim().split(" ", 3);
			if (f.length == 3) {
				smsc.deliver(f[0], f[1], f[2]);
			}
		}
		Thread.sleep(Long.MAX_VALUE);
	}

	/** Sends a deliver_sm of the text from one address to another to every bound session still connected. */
	public void deliver(String from, String to, String text) throws PDUException {
		for (int i = 0; i < processors.count(); i++) {
			SimulatorPDUProcessor p = (SimulatorPDUProcessor) processors.get(i);
			if (p.isActive() && p.getSystemId() != null) {
				DeliverSM d = new DeliverSM();
				d.setSourceAddr(from);
				d.setDestAddr(to);
				d.setShortMessage(text);
				try {
					p.serverRequest(d);
				} catch (IOException e) {
					// the ESME left without unbinding
				}
			}
		}
	}

	/**
	 * The simulator's processor of one session, printing its PDUs and giving the state in query_sm_resp;
	 * a receipt the simulator asks for is queued once the submit_sm_resp has been sent, as an SMSC answers first.
	 */
	private class Processor extends SimulatorPDUProcessor {
		private Runnable receipt;

		Processor(SMSCSession session) {
			super(session, store, users);
			setDisplayInfo(true);
			setGroup(processors);
			setDeliveryInfoSender(new DeliveryInfoSender() {
				@Override
				public void submit(PDUProcessor p, SubmitSM submit, String messageId) {
					receipt = () -> deliveryInfoSender.submit(p, submit, messageId);
				}
			});
		}

		@Override
		public void serverResponse(Response response) throws IOException, PDUException {
			if (response instanceof QuerySMResp) {
				QuerySMResp q = (QuerySMResp) response;
				if (store.getMessage(q.getMessageId()) != null) {
					q.setMessageState((byte) Data.SM_STATE_EN_ROUTE);
				} else {
					q.setCommandStatus(Data.ESME_RQUERYFAIL);
				}
			}
			super.serverResponse(response);
			if (receipt != null) {
				receipt.run();
				receipt = null;
			}
		}
	}

	/** The system_ids of the sessions bound now. */
	public List<String> boundSystemIds() {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < processors.count(); i++) {
			SimulatorPDUProcessor p = (SimulatorPDUProcessor) processors.get(i);
			if (p.isActive() && p.getSystemId() != null) {
				ids.add(p.getSystemId());
			}
		}
		return ids;
	}

	/** Stops listening and ends every session. */
	public void stop() throws IOException {
		listener.stop();
		for (int i = processors.count() - 1; i >= 0; i--) {
			SimulatorPDUProcessor p = (SimulatorPDUProcessor) processors.get(i);
			p.stop();
			p.getSession().getConnection().close();
		}
		// its stop waits for the end of its queue poll (up to 5 s)
		new Thread(deliveryInfoSender::stop).start();
		System.out.println("[SMSC] stopped");
	}
}
