/*
 * Stand-in: the host platform's listener of configuration changes (see Config.registerListener).
 */
package alcatel.tess.hometop.gateways.utils;

public interface ConfigListener {
	void propertyChanged(Config config, String[] propertyNames) throws ConfigException;
}
