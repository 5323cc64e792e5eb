// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.sms.smpp;

import com.caltarex.proxylet.sms.DeliverMessage;

public interface SMPPDeliverMessage extends DeliverMessage, SMPPShortMessage {
}
