// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.event;

import java.util.EventListener;

import com.caltarex.proxylet.ProxyletException;

public interface ProxyletConfigListener extends EventListener {
	void configEvent(ProxyletConfigEvent event) throws ProxyletException;
}
