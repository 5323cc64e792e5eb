// Stand-in for the host platform's proxylet engine (alcatel.tess.hometop.gateways.proxylet.engine.sms):
// one deployed proxylet with its parameters, written from the project's callers.
package alcatel.tess.hometop.gateways.proxylet.engine.sms;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;

class SmsProxyletConfig implements ProxyletConfig {
	/** The proxylet's number in the description. */
	final String number;
	final Proxylet proxylet;
	private final SmsProxyletContext context;
	private volatile Properties parameters;
	private final Vector listeners = new Vector();

	SmsProxyletConfig(String number, Proxylet proxylet, SmsProxyletContext context, Properties parameters) {
		this.number = number;
		this.proxylet = proxylet;
		this.context = context;
		this.parameters = parameters;
	}

	public ProxyletContext getProxyletContext() {
		return context;
	}

	public String getStringParameter(String name) throws ProxyletException {
		String value = parameters.getProperty(name);
		if (value == null)
			throw new ProxyletException("Parameter " + name + " not defined");
		return value;
	}

	public String getStringParameter(String name, String defaultValue) {
		return parameters.getProperty(name, defaultValue);
	}

	public boolean getBooleanParameter(String name, boolean defaultValue) {
		String value = parameters.getProperty(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public Enumeration getParameterNames() {
		return parameters.propertyNames();
	}

	public void registerProxyletConfigListener(ProxyletConfigListener listener) {
		listeners.add(listener);
	}

	/** Takes the new parameters and, when they differ, tells the registered listeners. */
	void update(Properties newParameters) {
		if (newParameters.equals(parameters))
			return;
		parameters = newParameters;
		ProxyletConfigEvent event = new ProxyletConfigEvent(this, this);
		Object[] current = listeners.toArray();
		for (int i = 0; i < current.length; i++) {
			try {
				((ProxyletConfigListener) current[i]).configEvent(event);
			} catch (ProxyletException | RuntimeException e) {
				Traces.pxlet.logWarn("Proxylet " + number + " refused its new configuration", e);
			}
		}
	}
}
