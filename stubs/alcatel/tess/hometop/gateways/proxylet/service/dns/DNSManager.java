// Stand-in for the host platform's DNS service for proxylets (alcatel.tess.hometop.gateways.proxylet.service.dns),
// written from the project's callers.
package alcatel.tess.hometop.gateways.proxylet.service.dns;

import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxMultiplexer;
import alcatel.tess.hometop.gateways.utils.Config;

/**
 * Lookups (DNSClient) go through the JDK resolver of this host, not through the stack's mux
 * connection, so there is nothing to set up here.
 */
public class DNSManager {
	private DNSManager() {
	}

	public static void init(Config config) {
	}

	public static void setPxMultiplexer(PxMultiplexer mux) {
	}
}
