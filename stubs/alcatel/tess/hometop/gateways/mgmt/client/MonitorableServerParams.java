// Stand-in for the host platform's registration data of a managed server
// (alcatel.tess.hometop.gateways.mgmt.client): the application's identity and its database address.
package alcatel.tess.hometop.gateways.mgmt.client;

public class MonitorableServerParams {
	private String applName;
	private String applInstance;
	private int applId;
	private String applHost;
	private int applPid;
	private String dbAddr;
	private int dbPort;
	private boolean addressNotifNeeded;

	/** The stand-in management speaks one protocol version only. */
	public void setVersion(int version) {
	}

	public void setApplName(String applName) {
		this.applName = applName;
	}

	public String getApplName() {
		return applName;
	}

	public void setApplInstance(String applInstance) {
		this.applInstance = applInstance;
	}

	public String getApplInstance() {
		return applInstance;
	}

	public void setApplId(int applId) {
		this.applId = applId;
	}

	public int getApplId() {
		return applId;
	}

	public void setApplHost(String applHost) {
		this.applHost = applHost;
	}

	public String getApplHost() {
		return applHost;
	}

	public void setApplPid(int applPid) {
		this.applPid = applPid;
	}

	public int getApplPid() {
		return applPid;
	}

	public void setDbAddr(String dbAddr) {
		this.dbAddr = dbAddr;
	}

	public String getDbAddr() {
		return dbAddr;
	}

	public void setDbPort(int dbPort) {
		this.dbPort = dbPort;
	}

	public int getDbPort() {
		return dbPort;
	}

	/** Asks for the addresses of other applications (applUpdated); either flag asks. */
	public void setAddressNotifNeeded(boolean notif1, boolean notif2) {
		addressNotifNeeded = notif1 || notif2;
	}

	boolean isAddressNotifNeeded() {
		return addressNotifNeeded;
	}
}
