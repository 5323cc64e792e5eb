// Stand-in for the host platform's HTTP-stack client manager (alcatel.tess.hometop.gateways.proxylet.nxproxy).
// It serves HTTP requests of proxylets through the HTTP stack; no project proxylet makes any, so it keeps nothing.
package alcatel.tess.hometop.gateways.proxylet.nxproxy;

public class PxClientManager {
	private PxClientManager() {
	}

	public static void setMuxFiltering(boolean on) {
	}

	/** Address of the HTTP stack (management address type 257). */
	public static void setProxyAddress(String origAddr, String[] address, int[] port) {
	}
}
