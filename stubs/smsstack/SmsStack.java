// Stand-in for the SMS stack host program: it carries the SMPP links of the SMS client library (over
// multiplexed sockets) and of plain ESMEs to their SMSCs, routing the traffic through a connected agent.
package smsstack;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Three listeners:
 * <ul>
 * <li>the client mux port: multiplexed links of the SMS client library (frame format: the comment
 * at the top of alcatel.tess.hometop.gateways.proxylet.nxproxy.PxMultiplexer). Per channel id, the
 * flag 4 frames "key:value" (system_id, password, system_type, connection_mode 1 tx / 2 trx / 3 rx,
 * proto_version 51|52, smsc_host, smsc_port, address_ton, address_npi, address_range) configure a
 * link; its last one, "set_filtering:[true|false]", makes the stack bind to that SMSC and answer
 * "bind_resp_version:n" then "bind_resp_status:n". Flag 1 frames are SMPP PDUs relayed both ways,
 * flag 4 "unbind" unbinds ("unbind_resp_status:n"), flag 2 closes (answered with 130); when the
 * SMSC ends the link the stack sends flag 2.</li>
 * <li>the plain SMPP port: each ESME is relayed as is to the default SMSC (its bind included).</li>
 * <li>the agent mux port: the agent's flag 3 frames "set_req_filtering:[true]" and
 * "set_resp_filtering:[true]" ask for the ESME data (sent to it with flag 33) and the SMSC data
 * (flag 65) of every link, except mux links configured with "set_filtering:[false]"; the agent
 * sends them back with the same flags, towards the SMSC (33) or the ESME (65). A link's SMSC
 * settings go to the agent with flag 3 once it is bound, and its closes with 34 (ESME side) or 66
 * (SMSC side). The agent's channel id and session id are the link's id. "soft_kill" stops the
 * routing. What is not routed is relayed directly.</li>
 * </ul>
 */
public class SmsStack {
	private final ServerSocket smppServer;
	private final ServerSocket clientServer;
	private final ServerSocket agentServer;
	final String smscHost;
	final int smscPort;
	private final AtomicInteger linkIds = new AtomicInteger();
	/** Open links by id. */
	private final Map<Integer, Link> links = new ConcurrentHashMap<>();
	private final Set<MuxPeer> peers = ConcurrentHashMap.newKeySet();
	private volatile MuxPeer agent;
	private volatile boolean reqFiltering;
	private volatile boolean respFiltering;

	/** Listens on the three ports; smscHost:smscPort is the SMSC of plain ESMEs and of blank settings. */
	public SmsStack(int smppPort, int clientMuxPort, int agentMuxPort, String smscHost, int smscPort) throws IOException {
		this.smscHost = smscHost;
		this.smscPort = smscPort;
		smppServer = new ServerSocket(smppPort);
		clientServer = new ServerSocket(clientMuxPort);
		agentServer = new ServerSocket(agentMuxPort);
		accept(smppServer, "smpp");
		accept(clientServer, "client mux");
		accept(agentServer, "agent mux");
		log("listening: smpp " + smppPort + ", client mux " + clientMuxPort + ", agent mux " + agentMuxPort
				+ ", default SMSC " + smscHost + ":" + smscPort);
	}

	/**
	 * Arguments (else system properties smsstack.smppPort, .clientMuxPort, .agentMuxPort,
	 * .smscHost, .smscPort): smppPort clientMuxPort agentMuxPort [smscHost smscPort]; defaults as
	 * the [Sms Stacks] row of mgmt.conf: 9600 9601 9602 localhost 2775.
	 */
	public static void main(String[] args) throws Exception {
		new SmsStack(Integer.parseInt(arg(args, 0, "smppPort", "9600")),
				Integer.parseInt(arg(args, 1, "clientMuxPort", "9601")),
				Integer.parseInt(arg(args, 2, "agentMuxPort", "9602")), arg(args, 3, "smscHost", "localhost"),
				Integer.parseInt(arg(args, 4, "smscPort", "2775")));
		Thread.sleep(Long.MAX_VALUE);
	}

	private static String arg(String[] args, int i, String name, String def) {
		return i < args.length ? args[i] : System.getProperty("smsstack." + name, def);
	}

	/** Closes the listeners and every link. */
	public void stop() {
		close(smppServer);
		close(clientServer);
		close(agentServer);
		for (MuxPeer p : peers) {
			close(p.socket);
		}
		for (Link l : links.values()) {
			l.close(true);
		}
		log("stopped");
	}

	private void accept(ServerSocket server, String name) {
		start(() -> {
			while (true) {
				Socket s;
				try {
					s = server.accept();
					s.setTcpNoDelay(true);
				} catch (IOException e) {
					return;
				}
				try {
					if (server == smppServer) {
						start(new Link(this, s), "smsstack esme");
					} else {
						MuxPeer p = new MuxPeer(this, s, server == agentServer);
						peers.add(p);
						if (p.agent) {
							agentConnected(p);
						}
						start(p, "smsstack " + name);
					}
				} catch (IOException e) {
					log(name + " connection failed: " + e);
					close(s);
				}
			}
		}, "smsstack " + name + " listener");
	}

	int newLinkId(Link l) {
		int id = linkIds.incrementAndGet();
		links.put(id, l);
		return id;
	}

	void peerGone(MuxPeer p) {
		peers.remove(p);
		if (agent == p) {
			agent = null;
			log("agent disconnected");
		}
	}

	private void agentConnected(MuxPeer p) {
		agent = p;
		reqFiltering = false;
		respFiltering = false;
		log("agent connected from " + p.socket.getRemoteSocketAddress());
		for (Link l : links.values()) {
			if (l.bound) {
				sendSettings(l);
			}
		}
	}

	/** A frame from the agent: filtering criteria and soft_kill (3), data back to the SMSC (33) or the ESME (65). */
	void agentFrame(MuxPeer p, int channelId, int flags, byte[] data) {
		String s = new String(data, StandardCharsets.ISO_8859_1);
		Link l = links.get(channelId);
		if (flags == 3) {
			if (s.startsWith("set_req_filtering:")) {
				reqFiltering = s.contains("true");
			} else if (s.startsWith("set_resp_filtering:")) {
				respFiltering = s.contains("true");
			} else if (s.equals("soft_kill") && agent == p) {
				agent = null;
			}
			log("agent: " + s);
		} else if (flags == 33 && l != null) {
			l.toSmsc(data);
		} else if (flags == 65 && l != null) {
			l.toEsme(data);
		}
	}

	void fromEsme(Link l, byte[] pdu) {
		if (!toAgent(l, reqFiltering, 33, pdu)) {
			l.toSmsc(pdu);
		}
	}

	void fromSmsc(Link l, byte[] pdu) {
		if (!toAgent(l, respFiltering, 65, pdu)) {
			l.toEsme(pdu);
		}
	}

	private boolean toAgent(Link l, boolean routed, int flags, byte[] data) {
		MuxPeer a = agent;
		if (a == null || !routed || !l.filtered) {
			return false;
		}
		try {
			a.send(l.id, l.id, flags, data);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Tells the agent the SMSC settings of a bound link. */
	void sendSettings(Link l) {
		MuxPeer a = agent;
		if (a == null) {
			return;
		}
		String[] keys = { "system_type", "system_id", "password", "smsc_host", "smsc_port", "address_range" };
		try {
			for (String k : keys) {
				a.send(l.id, l.id, 3, (k + ":" + l.setting(k)).getBytes(StandardCharsets.ISO_8859_1));
			}
		} catch (IOException e) {
		}
	}

	/** esmeSide: the ESME closed (agent flag 34), else the SMSC did (66). */
	void linkClosed(Link l, boolean esmeSide) {
		links.remove(l.id);
		MuxPeer a = agent;
		if (a != null) {
			try {
				a.send(l.id, l.id, esmeSide ? 34 : 66, new byte[0]);
			} catch (IOException e) {
			}
		}
	}

	static void start(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	static void log(String msg) {
		System.out.println("[SmsStack] " + msg);
	}
}
