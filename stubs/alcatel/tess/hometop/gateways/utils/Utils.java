/*
 * Stand-in: the host platform's string helpers.
 */
package alcatel.tess.hometop.gateways.utils;

public class Utils {
	/** s with every space removed. */
	public static String removeSpaces(String s) {
		return s.replace(" ", "");
	}
}
