// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.event;

import java.util.EventListener;

public interface ProxyletEventListener extends EventListener {
	void proxyletEvent(ProxyletEvent event);
}
