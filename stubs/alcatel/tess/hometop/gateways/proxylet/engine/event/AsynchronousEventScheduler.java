// Stand-in for the host platform's proxylet engine (alcatel.tess.hometop.gateways.proxylet.engine.event):
// delivery of scheduled events, written from the project's callers.
package alcatel.tess.hometop.gateways.proxylet.engine.event;

public class AsynchronousEventScheduler {
	private AsynchronousEventScheduler() {
	}

	/** Delivers the event at once to its listener. */
	public static void schedule(AsynchronousEvent ev) {
		ev.listener.asynchronousEvent(ev.data, ev.encoding);
	}
}
