// Stand-in for the outside proxylet API (com.caltarex.proxylet), written from the project's callers.
package com.caltarex.proxylet.sms.smpp;

import com.caltarex.proxylet.sms.ShortMessage;

/**
 * A short message carried by SMPP, with its segmentation (sar_*) parameters.
 */
public interface SMPPShortMessage extends ShortMessage {
	short getSarMsgRefNum();

	short getSarTotalSegments();

	short getSarSegmentSeqnum();

	String getUserDataHeaderAsString();
}
