// Stand-in for the host platform's DNS client for proxylets (alcatel.tess.hometop.gateways.proxylet.service.dns),
// created by DNSClientFactory from the class name the agent sets; written from the project's callers.
package alcatel.tess.hometop.gateways.proxylet.service.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Lookups through the JDK resolver; a name or address that does not resolve gives an empty array.
 */
public class DNSClient implements com.caltarex.proxylet.http.DNSClient {
	public String[] getHostByName(String hostName) {
		try {
			InetAddress[] addresses = InetAddress.getAllByName(hostName);
			String[] result = new String[addresses.length];
			for (int i = 0; i < addresses.length; i++)
				result[i] = addresses[i].getHostAddress();
			return result;
		} catch (UnknownHostException e) {
			return new String[0];
		}
	}

	public String[] getHostByAddr(String hostAddr) {
		try {
			String name = InetAddress.getByName(hostAddr).getCanonicalHostName();
			// the resolver gives the address back when it knows no name for it
			return name.equals(hostAddr) ? new String[0] : new String[] { name };
		} catch (UnknownHostException e) {
			return new String[0];
		}
	}
}
