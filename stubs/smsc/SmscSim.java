// Stand-in for the SMSC: a non-interactive launcher of OpenSMPP's SMSC simulator (org.smpp.smscsim,
// package org.opensmpp:opensmpp-sim), whose own Simulator main is a keyboard menu.
package smsc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.smpp.smscsim.DeliveryInfoSender;
import org.smpp.smscsim.PDUProcessorGroup;
import org.smpp.smscsim.SMSCListenerImpl;
import org.smpp.smscsim.ShortMessageStore;
import org.smpp.smscsim.SimulatorPDUProcessor;
import org.smpp.smscsim.SimulatorPDUProcessorFactory;
import org.smpp.smscsim.util.Record;
import org.smpp.smscsim.util.Table;

/**
 * The simulator's SMSC listener on a port, accepting binds of the given system_id:password users;
 * it answers submits (stored in memory) and sends delivery receipts when asked for.
 */
public class SmscSim {
	private final SMSCListenerImpl listener;
	private final PDUProcessorGroup processors = new PDUProcessorGroup();
	private final DeliveryInfoSender deliveryInfoSender = new DeliveryInfoSender();

	/** users: "system_id:password" each. */
	public SmscSim(int port, String... users) throws IOException {
		Table table = new Table();
		for (String u : users) {
			Record r = new Record();
			r.set("name", u.substring(0, u.indexOf(':')));
			r.set("password", u.substring(u.indexOf(':') + 1));
			table.add(r);
		}
		deliveryInfoSender.start();
		listener = new SMSCListenerImpl(port, true);
		listener.setAcceptTimeout(500);
		listener.setPDUProcessorFactory(
				new SimulatorPDUProcessorFactory(processors, new ShortMessageStore(), deliveryInfoSender, table));
		listener.start();
		System.out.println("[SMSC] listening on port " + port + ", users " + String.join(" ", users));
	}

	/** Arguments: [port [system_id:password ...]]; default 2775 smppclient:password (the shipped mgmt.conf's row). */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2775;
		String[] users = args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length)
				: new String[] { "smppclient:password" };
		new SmscSim(port, users);
		Thread.sleep(Long.MAX_VALUE);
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
