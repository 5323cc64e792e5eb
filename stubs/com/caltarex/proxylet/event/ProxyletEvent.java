// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.event;

import java.util.EventObject;

/**
 * Proxylet engine event carrying some data, fired by a message (the source).
 */
public class ProxyletEvent extends EventObject {
	private final transient Object data;

	public ProxyletEvent(Object data, Object source) {
		super(source);
		this.data = data;
	}

	public Object getData() {
		return data;
	}
}
