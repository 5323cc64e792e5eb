// Stand-in for the host platform's proxylet engine (alcatel.tess.hometop.gateways.proxylet.engine.sms):
// the delivery report message as the engine sees it, written from the project's callers.
package alcatel.tess.hometop.gateways.proxylet.engine.sms;

import com.caltarex.proxylet.sms.DeliverReport;

public interface DeliverReportForEngine extends DeliverReport {
	/** Index of the proxylet where the engine's chain stopped (resumed by a background call). */
	int getProxyletState();

	void setProxyletState(int state);
}
