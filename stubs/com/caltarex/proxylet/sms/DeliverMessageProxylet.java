// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.sms;

import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.ProxyletException;

/**
 * Proxylet run by the engine on each DeliverMessage: accept selects the message (100 handle, 101 handle
 * but may block, 102 ignore), doMessage processes it.
 */
public interface DeliverMessageProxylet extends Proxylet {
	int accept(DeliverMessage message);

	int doMessage(DeliverMessage message) throws ProxyletException;
}
