/*
 * Stand-in for javax.comm.CommPortIdentifier (Java Communications API): names the serial ports and opens them.
 * Each port is a loopback TCP endpoint: system property javax.comm.port.<NAME>=host:port.
 */
package javax.comm;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * The ports are the names of all system properties javax.comm.port.&lt;NAME&gt;, e.g.
 * -Djavax.comm.port./dev/ttyS0=localhost:7070; with none set there is one port, /dev/ttyS0 at localhost:7070.
 * Opening a port connects to its host:port; the bytes the modem end writes there are the port's input.
 */
public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	private static final String PREFIX = "javax.comm.port.";
	private static final Set<String> owned = new HashSet<>();

	private final String name;
	private final String address;

	private CommPortIdentifier(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public static Enumeration getPortIdentifiers() {
		Vector<CommPortIdentifier> ports = new Vector<>();
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith(PREFIX)) {
				ports.add(new CommPortIdentifier(key.substring(PREFIX.length()), System.getProperty(key)));
			}
		}
		if (ports.isEmpty()) {
			ports.add(new CommPortIdentifier("/dev/ttyS0", "localhost:7070"));
		}
		return ports.elements();
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	/** Waits up to timeoutMs for another owner in this JVM to close the port, then connects to its endpoint. */
	public SerialPort open(String appName, int timeoutMs) throws PortInUseException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (owned) {
			while (owned.contains(name)) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new PortInUseException(name + " is in use");
				}
				try {
					owned.wait(left);
				} catch (InterruptedException e) {
					throw new PortInUseException(name + ": interrupted while waiting");
				}
			}
			int colon = address.lastIndexOf(':');
			try {
				SerialPort port = new SerialPort(this, address.substring(0, colon),
						Integer.parseInt(address.substring(colon + 1)));
				owned.add(name);
				return port;
			} catch (Exception e) {
				throw new PortInUseException(name + ": cannot reach " + address + ": " + e);
			}
		}
	}

	void release() {
		synchronized (owned) {
			owned.remove(name);
			owned.notifyAll();
		}
	}
}
