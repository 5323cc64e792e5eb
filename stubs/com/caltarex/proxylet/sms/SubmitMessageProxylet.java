// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.sms;

import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.ProxyletException;

/**
 * Proxylet run by the engine on each SubmitMessage: accept selects the message (100 handle, 101 handle
 * but may block, 102 ignore), doMessage processes it.
 */
public interface SubmitMessageProxylet extends Proxylet {
	int accept(SubmitMessage message);

	int doMessage(SubmitMessage message) throws ProxyletException;
}
