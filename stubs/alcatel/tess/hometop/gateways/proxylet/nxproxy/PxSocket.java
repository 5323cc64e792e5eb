// Stand-in for the host platform's mux socket (alcatel.tess.hometop.gateways.proxylet.nxproxy): an
// output stream whose flushed bytes go to the SMS stack as one frame of a given session and channel.
package alcatel.tess.hometop.gateways.proxylet.nxproxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PxSocket {
	private PxMultiplexer mux;
	private long clientId;
	private int clientSockId;
	private int flags;
	private final OutputStream out = new FrameStream();

	public void setMux(PxMultiplexer mux) {
		this.mux = mux;
	}

	/** The sessionId of the frames. */
	public void setClientId(long clientId) {
		this.clientId = clientId;
	}

	/** The channelId of the frames. */
	public void setClientSockId(int clientSockId) {
		this.clientSockId = clientSockId;
	}

	/** The flags of the frames. */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	/** Always the same stream: bytes written are buffered, flush() sends them as one frame. */
	public OutputStream getOutputStream() {
		return out;
	}

	private class FrameStream extends ByteArrayOutputStream {
		@Override
		public synchronized void flush() throws IOException {
			if (count == 0) {
				return;
			}
			try {
				mux.send(buf, 0, count, clientId, clientSockId, flags);
			} finally {
				reset();
			}
		}
	}
}
