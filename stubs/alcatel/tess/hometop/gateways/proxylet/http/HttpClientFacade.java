// Stand-in for the host platform's HTTP client of proxylets (alcatel.tess.hometop.gateways.proxylet.http).
// No project proxylet uses an HTTP client, so there is nothing to set up.
package alcatel.tess.hometop.gateways.proxylet.http;

public class HttpClientFacade {
	private HttpClientFacade() {
	}

	public static void init() {
	}
}
