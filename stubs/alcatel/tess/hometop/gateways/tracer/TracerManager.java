/*
 * Stand-in: the host platform's tracer registry: the default tracer, named ones (Traces.pxlet,
 * ...), and their set-up from the "tracer.*" settings (GWUtils.initLogger).
 */
package alcatel.tess.hometop.gateways.tracer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import alcatel.tess.hometop.gateways.utils.Config;

public class TracerManager {
	private static final Tracer def = new Tracer("msg");
	private static final Map<String, Tracer> named = new ConcurrentHashMap<>();
	private static volatile String applInstance;
	// set by init
	private static volatile Config cfg;
	private static volatile String prefix;

	public static Tracer getTracer() {
		return def;
	}

	public static Tracer getTracer(String name) {
		return named.computeIfAbsent(name, n -> {
			Tracer t = new Tracer(n);
			if (prefix != null) {
				apply(t);
			}
			return t;
		});
	}

	public static String getApplInstance() {
		return applInstance;
	}

	/**
	 * Keys, D being tracer.defaultTracer (default "msg"): tracer.D.level (ERR, WARN, NOTICE, INFO,
	 * DEBUG), tracer.D.NAME the level of the named tracer NAME (else tracer.D.level),
	 * tracer.D.handlers (names separated by ',' or spaces), tracer.handler.H.class (a StandardHandler
	 * class), tracer.D.stackTrace (false: a Throwable is written as one line). Other keys are ignored.
	 */
	public static synchronized void init(Config c, String instance) {
		applInstance = instance;
		String d = c.getString("tracer.defaultTracer", "msg");
		def.name = d;
		def.level = level(c.getString("tracer." + d + ".level", null), def.level);
		List<StandardHandler> hs = new ArrayList<>();
		for (String h : c.getString("tracer." + d + ".handlers", "").split("[,\\s]+")) {
			if (h.isEmpty()) {
				continue;
			}
			String cls = c.getString("tracer.handler." + h + ".class", null);
			try {
				hs.add((StandardHandler) Class.forName(cls).getDeclaredConstructor().newInstance());
			} catch (Exception | LinkageError e) {
				def.logErr("Cannot create trace handler " + h + " (class " + cls + "): " + e);
			}
		}
		if (!hs.isEmpty()) {
			def.handlers = hs.toArray(new StandardHandler[0]);
		}
		def.stackTrace = c.getBoolean("tracer." + d + ".stackTrace", true);
		cfg = c;
		prefix = "tracer." + d + ".";
		for (Tracer t : named.values()) {
			apply(t);
		}
	}

	/** A named tracer takes the default tracer's settings, and its own level if set. */
	private static void apply(Tracer t) {
		t.level = level(cfg.getString(prefix + t.name, null), def.level);
		t.stackTrace = def.stackTrace;
		t.handlers = def.handlers;
	}

	private static int level(String s, int def) {
		if (s == null) {
			return def;
		}
		switch (s.trim().toUpperCase()) {
		case "ERR":
		case "ERROR":
			return 3;
		case "WARN":
		case "WARNING":
			return 4;
		case "NOTICE":
			return 5;
		case "INFO":
			return 6;
		case "DEBUG":
			return 7;
		default:
			return def;
		}
	}
}
