// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.sms.event;

import java.util.EventObject;

import com.caltarex.proxylet.sms.DeliverResp;

public class DeliverRespEvent extends EventObject {
	private final transient DeliverResp resp;

	public DeliverRespEvent(Object source, DeliverResp resp) {
		super(source);
		this.resp = resp;
	}

	public DeliverResp getDeliverResp() {
		return resp;
	}
}
