// Stand-in for the host platform's proxylet engine (alcatel.tess.hometop.gateways.proxylet.engine.mgmt):
// process-wide application identity, written from the project's callers.
package alcatel.tess.hometop.gateways.proxylet.engine.mgmt;

/**
 * Holds what init stored; before init the strings are null and the numbers 0.
 */
public class ContextMonitor {
	private static String host;
	private static String instance;
	private static int pid;
	private static String dbHost;
	private static int dbPort;

	private ContextMonitor() {
	}

	public static synchronized void init(String host, String instance, int pid, String dbHost, int dbPort) {
		ContextMonitor.host = host;
		ContextMonitor.instance = instance;
		ContextMonitor.pid = pid;
		ContextMonitor.dbHost = dbHost;
		ContextMonitor.dbPort = dbPort;
	}

	public static synchronized String getHost() {
		return host;
	}

	public static synchronized String getInstance() {
		return instance;
	}

	public static synchronized int getPid() {
		return pid;
	}

	public static synchronized String getDbHost() {
		return dbHost;
	}

	public static synchronized int getDbPort() {
		return dbPort;
	}
}
