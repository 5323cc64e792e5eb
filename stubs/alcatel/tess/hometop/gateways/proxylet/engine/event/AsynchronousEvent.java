// Stand-in for the host platform's proxylet engine (alcatel.tess.hometop.gateways.proxylet.engine.event):
// an event waiting for delivery to its listener, written from the project's callers.
package alcatel.tess.hometop.gateways.proxylet.engine.event;

public class AsynchronousEvent {
	final AsynchronousEventListener listener;
	final Object data;
	final int encoding;

	public AsynchronousEvent(AsynchronousEventListener listener, Object data, int encoding) {
		this.listener = listener;
		this.data = data;
		this.encoding = encoding;
	}
}
