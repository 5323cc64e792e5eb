// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet;

/**
 * Members shared by every proxylet kind; the engine deploys proxylets through this type.
 */
public interface Proxylet {
	void init(ProxyletConfig config) throws ProxyletException;

	void destroy();

	String getProxyletInfo();
}
