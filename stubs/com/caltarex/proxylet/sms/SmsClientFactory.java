// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.sms;

import com.caltarex.sms.toolkit.SmsClientImpl;

/**
 * Creates the project's SmsClientImpl on first use and returns that same instance afterwards.
 */
public class SmsClientFactory {
	private static SmsClient client;

	private SmsClientFactory() {
	}

	public static synchronized SmsClient newSmsClient() {
		if (client == null)
			client = new SmsClientImpl();
		return client;
	}
}
