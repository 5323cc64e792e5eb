// Stand-in for the management reporter's callbacks (com.caltarex.mgmt.reporter), implemented by the
// application that registers with a Reporter.
package com.caltarex.mgmt.reporter;

import java.util.Set;

import com.caltarex.mgmt.bos.PropValue;
import com.caltarex.mgmt.bos.UserMessage;

public interface ReporterInterface {
	/**
	 * An application instance's addresses: type 262 = SMS stack, hosts/ports index 0 regular
	 * port, 1 mux port of SMS clients, 2 mux port of the agent; isActive false = gone.
	 */
	void addressingInformationReceived(String localhost, String pid, int type, String instance, String[] hosts,
			int[] ports, boolean isActive);

	void applicationCommandReceived(int id, String instance, UserMessage user);

	int[] getStatistics();

	/** The settings (PropValue) of the modules listened to, once, after startReporting. */
	void propertiesUpdated(Set properties);

	/** One setting changed later. */
	void systemPropertyChanged(PropValue prop);
}
