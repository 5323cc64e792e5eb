/*
 * Stand-in: the host platform's tracer. Levels are syslog numbers: 3 err, 4 warn, 5 notice,
 * 6 info, 7 debug; a message is written when its level is <= the tracer's level (default 6, info).
 */
package alcatel.tess.hometop.gateways.tracer;

public class Tracer {
	volatile String name;
	volatile int level = 6;
	volatile boolean stackTrace = true;
	volatile StandardHandler[] handlers = { new StandardHandler() };

	Tracer(String name) {
		this.name = name;
	}

	public boolean isEnabled(int level) {
		return this.level >= level;
	}

	public void logErr(String msg) {
		log(3, msg, null);
	}

	public void logErr(String msg, Throwable t) {
		log(3, msg, t);
	}

	public void logWarn(String msg) {
		log(4, msg, null);
	}

	public void logWarn(String msg, Throwable t) {
		log(4, msg, t);
	}

	public void logNotice(String msg) {
		log(5, msg, null);
	}

	public void logInfo(String msg) {
		log(6, msg, null);
	}

	public void logDebug(String msg) {
		log(7, msg, null);
	}

	public void logDebug(String msg, Throwable t) {
		log(7, msg, t);
	}

	private void log(int lvl, String msg, Throwable t) {
		if (!isEnabled(lvl)) {
			return;
		}
		if (t != null && !stackTrace) {
			msg = msg + " " + t;
			t = null;
		}
		for (StandardHandler h : handlers) {
			h.log(name, lvl, msg, t);
		}
	}
}
