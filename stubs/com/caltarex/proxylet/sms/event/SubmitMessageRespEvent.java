// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.sms.event;

import java.util.EventObject;

import com.caltarex.proxylet.sms.SubmitMessageResp;

public class SubmitMessageRespEvent extends EventObject {
	private final transient SubmitMessageResp resp;

	public SubmitMessageRespEvent(Object source, SubmitMessageResp resp) {
		super(source);
		this.resp = resp;
	}

	public SubmitMessageResp getSubmitMessageResp() {
		return resp;
	}
}
