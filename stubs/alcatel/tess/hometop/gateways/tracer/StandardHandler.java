/*
 * Stand-in: the host platform's stdout trace handler (named in the tools' "tracer.handler.stdout.class").
 */
package alcatel.tess.hometop.gateways.tracer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StandardHandler {
	private static final String[] NAMES = { "EMERG", "ALERT", "CRIT", "ERR", "WARN", "NOTICE", "INFO", "DEBUG" };

	/** Writes one trace line (and the stack trace of t, when not null) to stdout. */
	public void log(String tracer, int level, String msg, Throwable t) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + NAMES[level] + " ["
				+ tracer + "] " + msg;
		synchronized (System.out) {
			System.out.println(line);
			if (t != null) {
				t.printStackTrace(System.out);
			}
		}
	}
}
