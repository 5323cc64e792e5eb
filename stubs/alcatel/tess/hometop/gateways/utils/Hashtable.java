/*
 * Stand-in: the host platform's hashtable; java.util.Hashtable does all the project asks of it.
 */
package alcatel.tess.hometop.gateways.utils;

public class Hashtable extends java.util.Hashtable {
}
