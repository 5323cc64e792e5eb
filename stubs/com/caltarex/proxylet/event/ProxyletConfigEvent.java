// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.event;

import java.util.EventObject;

import com.caltarex.proxylet.ProxyletConfig;

/**
 * Sent by the engine to ProxyletConfigListeners when a proxylet configuration changes.
 */
public class ProxyletConfigEvent extends EventObject {
	private final transient ProxyletConfig config;

	public ProxyletConfigEvent(Object source, ProxyletConfig config) {
		super(source);
		this.config = config;
	}

	public ProxyletConfig getProxyletConfig() {
		return config;
	}
}
