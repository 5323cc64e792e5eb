// Stand-in for the host platform's licence manager of proxylet clients
// (alcatel.tess.hometop.gateways.proxylet.service.client). There is no licence server: every request is refused.
package alcatel.tess.hometop.gateways.proxylet.service.client;

import com.caltarex.licensemgr.interfaces.NoValidLicenseException;

public class PxletClientLicenseMgr {
	private PxletClientLicenseMgr() {
	}

	/** Never grants: always throws NoValidLicenseException. */
	public static boolean maySendRequest(String componentId) throws NoValidLicenseException {
		throw new NoValidLicenseException("No valid licence for component " + componentId);
	}

	/** Counts a sent request against the licence; as none is ever granted, there is nothing to count. */
	public static void sendRequest(String componentId) {
	}
}
