// Stand-in for the management platform's alarm codes (com.caltarex.mgmt.bos); the real values are
// unknown, these are distinct.
package com.caltarex.mgmt.bos;

public class AlarmConstants {
	public static final int ALARM_CONNECTION_CHECK = 1;
	public static final int ALARM_RECEIVER_BIND_FAIL = 2;
	public static final int ALARM_RECEIVER_BIND_SUC = 3;
	public static final int ALARM_RECEIVER_UNBIND_FAIL = 4;
	public static final int ALARM_TRANSMITTER_BIND_FAIL = 5;
	public static final int ALARM_TRANSMITTER_UNBIND_FAIL = 6;
	public static final int ALARM_TRANSCEIVER_BIND_FAIL = 7;
	public static final int ALARM_TRANSCEIVER_BIND_SUC = 8;
	public static final int ALARM_TRANSCEIVER_UNBIND_FAIL = 9;
	public static final int ALARM_SUBMIT_REQUEST_TIMEOUT = 10;

	private AlarmConstants() {
	}
}
