// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet;

public class ProxyletException extends Exception {
	public ProxyletException(String message) {
		super(message);
	}
}
