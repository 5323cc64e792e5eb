// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet;

/**
 * Context shared by the proxylets of one deployment: init parameters and logging.
 */
public interface ProxyletContext {
	String getInitParameter(String name);

	boolean isDebugEnabled();

	boolean isLogEnabled();

	void debug(String message);

	void log(String message);

	void warn(String message);

	void warn(String message, Throwable t);
}
