// Stand-in for the host platform's mux callback interface (alcatel.tess.hometop.gateways.proxylet.nxproxy):
// what PxMultiplexer tells its user about the link to the SMS stack and the frames received on it.
package alcatel.tess.hometop.gateways.proxylet.nxproxy;

public interface PxDemultiplexer {
	/** The link is up; send works from now on (called on the reader thread, before any frame). */
	void connected();

	/** The link was lost or stopped (PxMultiplexer.stopProxyReader); called once per connected(). */
	void disconnected();

	/** One received frame; the header is an SmsMuxHeader when getType() is 1. */
	void handleProxyData(byte[] data, int offset, int length, MuxHeader header);

	/** handleProxyData threw e on this frame. */
	default void handleProxyError(Throwable e, MuxHeader header) {
	}
}
