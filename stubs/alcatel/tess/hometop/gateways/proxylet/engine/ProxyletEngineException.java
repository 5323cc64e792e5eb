// Stand-in for the host platform's proxylet engine (alcatel.tess.hometop.gateways.proxylet.engine):
// error raised while the engine runs a proxylet, written from the project's callers.
package alcatel.tess.hometop.gateways.proxylet.engine;

import alcatel.tess.hometop.gateways.proxylet.engine.sms.SmsProxyletContext;

import com.caltarex.proxylet.Proxylet;

/**
 * Type 1: the proxylet reported an error (ProxyletException, see getMessage); type 2: the proxylet
 * failed with an unexpected throwable (see getThrowable).
 */
public class ProxyletEngineException extends Exception {
	private final transient SmsProxyletContext context;
	private final transient Proxylet proxylet;
	private final int type;

	public ProxyletEngineException(SmsProxyletContext context, Proxylet proxylet, int type, Throwable cause) {
		super(cause.getMessage(), cause);
		this.context = context;
		this.proxylet = proxylet;
		this.type = type;
	}

	public SmsProxyletContext getContext() {
		return context;
	}

	public Proxylet getProxylet() {
		return proxylet;
	}

	public int getType() {
		return type;
	}

	public Throwable getThrowable() {
		return getCause();
	}
}
