// Stand-in for the host platform's proxylet engine (alcatel.tess.hometop.gateways.proxylet.engine.criterion):
// filtering criteria sent to the stack, written from the project's callers.
package alcatel.tess.hometop.gateways.proxylet.engine.criterion;

public class Utils {
	private Utils() {
	}

	/** The criterion as sent to the SMS stack; no HTTP-stack restriction is added. */
	public static String getHttpStackCriterion(String crit) {
		return crit;
	}
}
