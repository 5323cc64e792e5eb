/*
 * Stand-in for the GSM modem behind ModemClient's serial port: a TCP server on this machine that answers the
 * AT commands of the client (the javax.comm stand-in maps a port name to its host:port) and pushes new messages.
 */
package modem;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/*
 * One client at a time. Commands end with CR (or LF); answers are "\r\n<line>\r\n" as a real modem sends them.
 *   ATE0, AT+CMEE=1, AT+CFUN=1           OK
 *   AT+CPOF                              OK; powers off: a SIM with a PIN is locked again
 *   AT+CREG?                             +CREG: 0,1 (registered) or +CREG: 0,0 (SIM locked by its PIN)
 *   AT+CPIN=<pin>                        OK and registered, or +CME ERROR: 16 (wrong PIN)
 *   AT+CMGF? / AT+CMGF=<0|1>             +CMGF: <mode> (starts in text mode, 1) / OK
 *   AT+CNMI? / AT+CNMI=<settings>        +CNMI: <settings> (starts 0,0,0,0,0) / OK
 *   AT+CMGS=<n> (PDU mode only)          "> ", then the PDU hex up to Ctrl-Z: +CMGS: <reference> and OK when n is
 *                                        the length of the TPDU in octets (the PDU without its SMSC part),
 *                                        else +CMS ERROR: 304
 *   anything else                        ERROR
 * deliver(pdu) pushes "+CMT: ,<TPDU octets>" and the PDU line, as a modem does with AT+CNMI=x,2,... set.
 */
public class Modem implements Closeable {
	/** Every command line and every PDU the client sent, in order. */
	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	private final ServerSocket server;
	private final String pin;
	private volatile Socket client;
	private OutputStream out;
	private boolean registered;
	private int mode = 1;
	private String indications = "0,0,0,0,0";
	private int pduLength = -1;
	private int reference;

	/** pin: the SIM's PIN, or null for a SIM without one (registered at once). Port 0 takes a free port. */
	public Modem(int port, String pin) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.pin = pin;
		registered = pin == null;
		Thread serving = new Thread(this::serve, "modem " + getPort());
		serving.setDaemon(true);
		serving.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				synchronized (this) {
					client = s;
					out = s.getOutputStream();
					pduLength = -1;
				}
				talk(s.getInputStream());
			} catch (IOException e) {
				// client gone or server closed
			}
		}
	}

	private void talk(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == 0x1A && pduLength >= 0) {
				submit(line.toString().trim());
				line.setLength(0);
			} else if ((c == '\r' || c == '\n') && pduLength < 0) {
				if (line.length() > 0) {
					command(line.toString().trim());
				}
				line.setLength(0);
			} else {
				line.append((char) c);
			}
		}
	}

	private synchronized void command(String command) throws IOException {
		received.add(command);
		String c = command.toUpperCase();
		if (c.equals("ATE0") || c.equals("AT+CMEE=1") || c.equals("AT+CFUN=1")) {
			reply("OK");
		} else if (c.equals("AT+CPOF")) {
			registered = pin == null;
			reply("OK");
		} else if (c.equals("AT+CREG?")) {
			reply("+CREG: 0," + (registered ? 1 : 0), "OK");
		} else if (c.startsWith("AT+CPIN=")) {
			if (pin == null || pin.equals(command.substring(8))) {
				registered = true;
				reply("OK");
			} else {
				reply("+CME ERROR: 16");
			}
		} else if (c.equals("AT+CMGF?")) {
			reply("+CMGF: " + mode, "OK");
		} else if (c.equals("AT+CMGF=0") || c.equals("AT+CMGF=1")) {
			mode = c.charAt(8) - '0';
			reply("OK");
		} else if (c.equals("AT+CNMI?")) {
			reply("+CNMI: " + indications, "OK");
		} else if (c.startsWith("AT+CNMI=")) {
			indications = command.substring(8);
			reply("OK");
		} else if (c.matches("AT\\+CMGS=\\d+") && mode == 0) {
			pduLength = Integer.parseInt(c.substring(8));
			write("\r\n> ");
		} else {
			reply("ERROR");
		}
	}

	private synchronized void submit(String pdu) throws IOException {
		received.add(pdu);
		boolean valid = pdu.matches("([0-9A-Fa-f]{2})+") && tpduLength(pdu) == pduLength;
		pduLength = -1;
		if (valid) {
			reference = (reference + 1) % 256;
			reply("+CMGS: " + reference, "OK");
		} else {
			reply("+CMS ERROR: 304");
		}
	}

	/** Pushes a received message (SMS-DELIVER PDU in hex, with its SMSC part) to the client. */
	public synchronized void deliver(String pdu) throws IOException {
		if (out == null || client.isClosed()) {
			throw new IOException("no client on the modem");
		}
		if (!indications.matches("\\d,2(,.*)?")) {
			throw new IOException("new messages are not routed to the client (AT+CNMI=" + indications + ")");
		}
		write("\r\n+CMT: ," + tpduLength(pdu) + "\r\n" + pdu + "\r\n");
	}

	private static int tpduLength(String pdu) {
		return pdu.length() / 2 - 1 - Integer.parseInt(pdu.substring(0, 2), 16);
	}

	private void reply(String... lines) throws IOException {
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			text.append("\r\n").append(line).append("\r\n");
		}
		write(text.toString());
	}

	private void write(String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	public void close() throws IOException {
		server.close();
		Socket s = client;
		if (s != null) {
			s.close();
		}
	}

	/**
	 * java modem.Modem [PORT [PIN]] (port 7070 by default): prints what the client sends; each line typed on
	 * stdin is a PDU (hex, with its SMSC part) pushed to the client as a new message.
	 */
	public static void main(String[] args) throws IOException {
		Modem modem = new Modem(args.length > 0 ? Integer.parseInt(args[0]) : 7070, args.length > 1 ? args[1] : null);
		System.out.println("modem listening on port " + modem.getPort());
		Thread printer = new Thread(() -> {
			try {
				while (true) {
					System.out.println("> " + modem.received.take());
				}
			} catch (InterruptedException e) {
				// stopped
			}
		});
		printer.setDaemon(true);
		printer.start();
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.US_ASCII));
		String line;
		while ((line = stdin.readLine()) != null) {
			if (!line.isBlank()) {
				try {
					modem.deliver(line.trim());
				} catch (IOException | RuntimeException e) {
					System.out.println("not delivered: " + e.getMessage());
				}
			}
		}
		modem.close();
	}
}
