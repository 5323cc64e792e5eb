/*
 * Stand-in for javax.comm.UnsupportedCommOperationException (Java Communications API): a port setting is refused.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
}
