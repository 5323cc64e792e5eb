// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.sms.event;

import java.util.EventListener;

import com.caltarex.proxylet.sms.DeliverResp;

public interface DeliverRespListener extends EventListener {
	void handleDeliverResp(DeliverResp resp);
}
