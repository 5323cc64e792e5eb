// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.sms;

public interface DeliverMessage extends ShortMessage {
}
