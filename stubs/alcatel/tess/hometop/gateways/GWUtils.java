/*
 * Stand-in: the host platform's gateway helpers: tracing set-up and the address of the database
 * ("fast cache") server.
 */
package alcatel.tess.hometop.gateways;

import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;

public class GWUtils {
	// the config given to initLogger, also read for db.host/db.port
	private static volatile Config config;

	/** Applies the tracer.* settings (see TracerManager.init) and remembers cfg. */
	public static void initLogger(Config cfg, String applInstance) {
		config = cfg;
		TracerManager.init(cfg, applInstance);
	}

	/** Proxylets get no HTTP client service here: nothing to initialise. */
	public static void initHttpClient(Config cfg) {
	}

	/** System property db.host, else db.host of the initLogger config, else localhost. */
	public static String getDbaseAddress() {
		String host = System.getProperty("db.host");
		if (host == null && config != null) {
			host = config.getString("db.host", null);
		}
		return host == null || host.isBlank() ? "localhost" : host.trim();
	}

	/** System property db.port, else db.port of the initLogger config, else 5432 (PostgreSQL). */
	public static int getDbasePort() {
		String port = System.getProperty("db.port");
		if (port == null && config != null) {
			port = config.getString("db.port", null);
		}
		try {
			return Integer.parseInt(port.trim());
		} catch (RuntimeException e) {
			return 5432;
		}
	}
}
