// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet;

import java.util.Enumeration;

import com.caltarex.proxylet.event.ProxyletConfigListener;

/**
 * Configuration handed to a proxylet by the engine.
 */
public interface ProxyletConfig {
	ProxyletContext getProxyletContext();

	/** Throws ProxyletException when the parameter is not set. */
	String getStringParameter(String name) throws ProxyletException;

	String getStringParameter(String name, String defaultValue);

	boolean getBooleanParameter(String name, boolean defaultValue);

	/** Names (String) of the proxylet parameters. */
	Enumeration getParameterNames();

	void registerProxyletConfigListener(ProxyletConfigListener listener);
}
