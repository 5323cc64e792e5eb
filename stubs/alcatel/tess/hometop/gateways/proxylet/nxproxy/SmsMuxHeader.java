// Stand-in for the host platform's SMS mux header (alcatel.tess.hometop.gateways.proxylet.nxproxy):
// a type 1 frame, which also carries the SMPP sequence number and command id of its payload.
package alcatel.tess.hometop.gateways.proxylet.nxproxy;

public class SmsMuxHeader extends MuxHeader {
	private int sequenceNo;
	private int commandNo;

	public SmsMuxHeader() {
	}

	public void set(long sessionId, int channelId, int flags, int sequenceNo, int commandNo) {
		this.sessionId = sessionId;
		this.channelId = channelId;
		this.flags = flags;
		this.sequenceNo = sequenceNo;
		this.commandNo = commandNo;
	}

	@Override
	public int getType() {
		return 1;
	}

	public int getSequenceNo() {
		return sequenceNo;
	}

	public int getCommandNo() {
		return commandNo;
	}
}
