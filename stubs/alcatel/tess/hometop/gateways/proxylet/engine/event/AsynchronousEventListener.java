// Stand-in for the host platform's proxylet engine (alcatel.tess.hometop.gateways.proxylet.engine.event):
// receiver of scheduled events, written from the project's callers.
package alcatel.tess.hometop.gateways.proxylet.engine.event;

public interface AsynchronousEventListener {
	void asynchronousEvent(Object event, int eventDataEncoding);
}
