// Stand-in for the host platform's proxylet engine (alcatel.tess.hometop.gateways.proxylet.engine.sms):
// the context shared by the proxylets of one description, written from the project's callers.
package alcatel.tess.hometop.gateways.proxylet.engine.sms;

import java.util.Properties;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletContext;

/**
 * Init parameters come from the description's context.* entries; logging goes to Traces.pxlet.
 */
public class SmsProxyletContext implements ProxyletContext {
	private final String id;
	private volatile Properties parameters;

	SmsProxyletContext(String id, Properties parameters) {
		this.id = id;
		this.parameters = parameters;
	}

	/** The config key the description came from. */
	public String getId() {
		return id;
	}

	void setParameters(Properties parameters) {
		this.parameters = parameters;
	}

	public String getInitParameter(String name) {
		return parameters.getProperty(name);
	}

	public boolean isDebugEnabled() {
		return Traces.pxlet.isEnabled(7);
	}

	public boolean isLogEnabled() {
		return Traces.pxlet.isEnabled(6);
	}

	public void debug(String message) {
		Traces.pxlet.logDebug(message);
	}

	public void log(String message) {
		Traces.pxlet.logInfo(message);
	}

	public void warn(String message) {
		Traces.pxlet.logWarn(message);
	}

	public void warn(String message, Throwable t) {
		Traces.pxlet.logWarn(message, t);
	}
}
