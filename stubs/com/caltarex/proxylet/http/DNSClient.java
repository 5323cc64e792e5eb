// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.http;

public interface DNSClient {
	/** Addresses of a host name. */
	String[] getHostByName(String hostName);

	/** Host names of an address. */
	String[] getHostByAddr(String hostAddr);
}
