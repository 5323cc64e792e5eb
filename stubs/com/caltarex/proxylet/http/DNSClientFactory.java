// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.http;

/**
 * Creates the DNSClient implementation named by system property
 * com.caltarex.proxylet.DNSClient.class (set by the agent); null when the property is not set.
 */
public class DNSClientFactory {
	private static final String CLASS_PROPERTY = "com.caltarex.proxylet.DNSClient.class";

	private DNSClientFactory() {
	}

	public static DNSClient newDNSClient() {
		String className = System.getProperty(CLASS_PROPERTY);
		if (className == null)
			return null;
		try {
			return (DNSClient) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new IllegalStateException("Cannot create DNS client " + className, e);
		}
	}
}
