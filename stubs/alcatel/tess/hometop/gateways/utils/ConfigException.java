/*
 * Stand-in: the host platform's checked configuration exception (missing or unreadable setting).
 */
package alcatel.tess.hometop.gateways.utils;

public class ConfigException extends Exception {
	public ConfigException(String message) {
		super(message);
	}
}
