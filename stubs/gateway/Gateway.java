/*
 * Stand-in for the third-party SMS gateway that NetsizeClient talks to: a TCP server on this machine speaking the
 * wire form of the CAGEndpoint stand-in (one frame per line, see stubs/com/netsize/agendpoint/CAGFrame.java).
 */
package gateway;

import com.netsize.agendpoint.CAGArray;
import com.netsize.agendpoint.CAGFrame;
import com.netsize.agendpoint.iAGEndpointConstants;
import com.netsize.nsg.constants.iAGSmsExtConstants;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * Each connection starts with the endpoint's open frame. COMMUNICATION_MODE 0 (sync, a sending endpoint): every
 * request line gets one answer line. The request is REQ = [ {REQ:r_l_sms, LOGIN, PASSWORD}, {REQ:r_s_sms, TARGET,
 * MESSAGE, ...} ]; the answer is
 *   login and target accepted  REQ = [ {RESULT_CODE:0}, {RESULT_CODE:0, ID_TICKET:[<ticket>]} ]
 *   target not a phone number  REQ = [ {RESULT_CODE:0}, {RESULT_CODE:0, STATUS:[{RESULT_MESSAGE}]} ]
 *   login refused              REQ = [ {RESULT_MESSAGE, RESULT_REASON} ]   (no RESULT_CODE: not a result)
 * An accepted SMS queues two notifications for the receivers, {Evt:1, NotifEvent:3 (sent to the SMSC), NotifId:
 * <ticket>} and {Evt:1, NotifEvent:5 (delivered), NotifId:<ticket>}. COMMUNICATION_MODE 1 (async, a receiving
 * endpoint): the queued frames are written to it as they come, notifications and incoming messages {SMSMessageId,
 * SMSOrigin, SMSLargeAccountNumber, SMSMessage, SMSMessageReceived}; a frame goes to one receiver only.
 */
public class Gateway implements Closeable, iAGEndpointConstants, iAGSmsExtConstants {
	/** Every request frame received on a sending endpoint, in order. */
	public final BlockingQueue<CAGFrame> requests = new LinkedBlockingQueue<>();

	private final ServerSocket server;
	private final String login;
	private final String password;
	private final LinkedBlockingDeque<CAGFrame> forReceivers = new LinkedBlockingDeque<>();
	private final Set<Socket> links = ConcurrentHashMap.newKeySet();
	private final AtomicInteger tickets = new AtomicInteger();

	/** Port 0 takes a free port. */
	public Gateway(int port, String login, String password) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.login = login;
		this.password = password;
		Thread accepting = new Thread(this::serve, "gateway " + getPort());
		accepting.setDaemon(true);
		accepting.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Queues an incoming SMS from origin to the large account number for the receivers; returns its id. */
	public int incoming(String origin, String largeAccount, String text) {
		int id = tickets.incrementAndGet();
		CAGFrame sms = new CAGFrame();
		sms.SetSlotValue("SMSMessageId", id);
		sms.SetSlotValue("SMSOrigin", origin);
		sms.SetSlotValue("SMSLargeAccountNumber", largeAccount);
		sms.SetSlotValue("SMSMessage", text);
		sms.SetSlotValue("SMSMessageReceived", text);
		forReceivers.add(sms);
		return id;
	}

	private void serve() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				links.add(s);
				Thread link = new Thread(() -> talk(s), "gateway link " + s.getPort());
				link.setDaemon(true);
				link.start();
			} catch (IOException e) {
				// server closed
			}
		}
	}

	private void talk(Socket s) {
		try (s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			CAGFrame open = read(in.readLine());
			if (open == null) {
				return;
			}
			if (Byte.valueOf((byte) 1).equals(open.GetSlotValue(AG_COMMUNICATION_MODE_PARAM))) {
				Thread feeding = new Thread(() -> feed(out), "gateway receiver " + s.getPort());
				feeding.setDaemon(true);
				feeding.start();
				while (in.readLine() != null) {
					// a receiver only listens; wait for it to close
				}
				feeding.interrupt();
				return;
			}
			CAGFrame request;
			while ((request = read(in.readLine())) != null) {
				requests.add(request);
				write(out, answer(request));
			}
		} catch (IOException e) {
			// link closed
		} finally {
			links.remove(s);
		}
	}

	private void feed(Writer out) {
		try {
			while (true) {
				CAGFrame frame = forReceivers.take();
				try {
					write(out, frame);
				} catch (IOException e) {
					forReceivers.addFirst(frame);
					return;
				}
			}
		} catch (InterruptedException e) {
			// receiver gone
		}
	}

	private CAGFrame answer(CAGFrame request) {
		CAGArray results = new CAGArray();
		CAGFrame answer = new CAGFrame();
		answer.SetSlotValue(AG_EXTENSION_REQUEST, results);
		CAGFrame loginResult = new CAGFrame();
		results.AddArraySlot(loginResult);
		String prefix = AG_EXTENSION_REQUEST + ".";
		if (!"r_l_sms".equals(request.GetSlotValue(prefix + "0." + AG_EXTENSION_REQUEST))
				|| !login.equals(request.GetSlotValue(prefix + "0.LOGIN"))
				|| !password.equals(request.GetSlotValue(prefix + "0.PASSWORD"))) {
			loginResult.SetSlotValue(AG_EXTENSION_RESULT_MESSAGE, "authentication failed");
			loginResult.SetSlotValue(AG_EXTENSION_RESULT_REASON, "unknown login or wrong password");
			return answer;
		}
		loginResult.SetSlotValue(AG_EXTENSION_RESULT_CODE, 0);
		CAGFrame smsResult = new CAGFrame();
		results.AddArraySlot(smsResult);
		smsResult.SetSlotValue(AG_EXTENSION_RESULT_CODE, 0);
		Object target = request.GetSlotValue(prefix + "1.TARGET");
		if (!(target instanceof String number && number.matches("\\+?\\d+"))) {
			CAGFrame refusal = new CAGFrame();
			refusal.SetSlotValue(AG_EXTENSION_RESULT_MESSAGE, "invalid target: " + target);
			CAGArray status = new CAGArray();
			status.AddArraySlot(refusal);
			smsResult.SetSlotValue("STATUS", status);
			return answer;
		}
		int ticket = tickets.incrementAndGet();
		CAGArray ids = new CAGArray();
		ids.items.add(ticket);
		smsResult.SetSlotValue("ID_TICKET", ids);
		forReceivers.add(notification(ticket, 3));
		forReceivers.add(notification(ticket, 5));
		return answer;
	}

	private static CAGFrame notification(int ticket, int event) {
		CAGFrame notification = new CAGFrame();
		notification.SetSlotValue("Evt", 1);
		notification.SetSlotValue("NotifEvent", event);
		notification.SetSlotValue("NotifId", ticket);
		return notification;
	}

	private static CAGFrame read(String line) {
		if (line == null) {
			return null;
		}
		CAGFrame frame = new CAGFrame();
		frame.load(line);
		return frame;
	}

	private static void write(Writer out, CAGFrame frame) throws IOException {
		synchronized (out) {
			out.write(frame.toWire());
			out.write('\n');
			out.flush();
		}
	}

	public void close() throws IOException {
		server.close();
		for (Socket s : links) {
			s.close();
		}
	}

	/**
	 * java gateway.Gateway PORT LOGIN PASSWORD: prints each SMS request; each line typed on stdin,
	 * "ORIGIN LARGE_ACCOUNT TEXT", is queued as an incoming SMS for the receivers.
	 */
	public static void main(String[] args) throws IOException {
		Gateway gateway = new Gateway(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("gateway listening on port " + gateway.getPort());
		Thread printer = new Thread(() -> {
			try {
				while (true) {
					System.out.print("request:\n" + gateway.requests.take().Dump());
				}
			} catch (InterruptedException e) {
				// stopped
			}
		});
		printer.setDaemon(true);
		printer.start();
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = stdin.readLine()) != null) {
			String[] words = line.trim().split("\\s+", 3);
			if (words.length == 3) {
				System.out.println("queued incoming SMS " + gateway.incoming(words[0], words[1], words[2]));
			}
		}
		gateway.close();
	}
}
