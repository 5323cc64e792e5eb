/*
 * Stand-in for javax.comm.SerialPortEventListener (Java Communications API): receives serial port events.
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
	void serialEvent(SerialPortEvent event);
}
