/*
 * Stand-in: the host platform's static tracers (default, proxylet, connection and access traces).
 */
package alcatel.tess.hometop.gateways.utils;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

public class Traces {
	public static final Tracer def = TracerManager.getTracer();
	public static final Tracer pxlet = TracerManager.getTracer("pxlet");
	public static final Tracer connect = TracerManager.getTracer("connect");
	public static final Tracer access = TracerManager.getTracer("access");

	/** Traces go to stdout only, so there is no log file to clear. */
	public static void clear() {
	}

	public static void flush() {
		System.out.flush();
	}
}
