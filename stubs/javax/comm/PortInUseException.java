/*
 * Stand-in for javax.comm.PortInUseException (Java Communications API): the port cannot be opened.
 */
package javax.comm;

public class PortInUseException extends Exception {
	public PortInUseException(String message) {
		super(message);
	}
}
