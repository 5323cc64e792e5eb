// Stand-in for the host platform's mux header (alcatel.tess.hometop.gateways.proxylet.nxproxy):
// the addressing fields of one frame received from the SMS stack (wire form: PxMultiplexer.java).
package alcatel.tess.hometop.gateways.proxylet.nxproxy;

/**
 * A frame that is not an SMS frame (type 0). SMS frames come as SmsMuxHeader (type 1).
 */
public class MuxHeader {
	long sessionId;
	int channelId;
	int flags;

	MuxHeader() {
	}

	MuxHeader(long sessionId, int channelId, int flags) {
		this.sessionId = sessionId;
		this.channelId = channelId;
		this.flags = flags;
	}

	public int getType() {
		return 0;
	}

	public long getSessionId() {
		return sessionId;
	}

	public int getChannelId() {
		return channelId;
	}

	public int getFlags() {
		return flags;
	}
}
