// Stand-in for the host platform's managed-server base class (alcatel.tess.hometop.gateways.mgmt.client):
// registers with management (the stand-in com.caltarex.mgmt.reporter.Reporter and its file), gets its
// configuration and the SMS stack addresses from there, and runs the server.
package alcatel.tess.hometop.gateways.mgmt.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.bos.Alarm;
import com.caltarex.mgmt.bos.PropValue;
import com.caltarex.mgmt.bos.TableValue;
import com.caltarex.mgmt.bos.UserMessage;
import com.caltarex.mgmt.reporter.Reporter;
import com.caltarex.mgmt.reporter.ReporterInterface;

public abstract class MonitorableServer implements Runnable {
	protected MonitorableServerParams monParams;
	/** The configuration from management; null unless start() got it. */
	private volatile Config config;
	private final Object alarmLock = new Object();
	private FastCache alarms;

	protected MonitorableServer(MonitorableServerParams params) {
		monParams = params;
	}

	public abstract void init(Config config) throws ConfigException;

	/** Addresses of another application: type 262 = SMS stack (see ReporterInterface). */
	public abstract void applUpdated(String origAddr, String headerField, int type, String id, String[] address,
			int[] port, boolean added);

	/** A command of management (its [Commands] section), without parameters. */
	public abstract void applCommand(int action, int[] params, String[] values);

	/** The statistics management logs after a command. */
	public abstract int[] getStatInfo();

	/**
	 * Managed mode. Registers with management under the application name, which is also the
	 * module (section) of its settings in the management file. Builds a Config of those settings,
	 * with db.host and db.port taken from the params, calls init(config), passes the SMS stack
	 * addresses to applUpdated if the params ask for them, then calls run(). Later changes of the
	 * module's settings are set into that Config and its listeners notified; later address changes
	 * go to applUpdated.
	 */
	public void start() throws Exception {
		Registration registration = new Registration();
		String[] appInfo = { monParams.getApplName(), monParams.getApplInstance(), String.valueOf(monParams.getApplId()),
				monParams.getApplHost(), String.valueOf(monParams.getApplPid()), "", "0" };
		Reporter reporter = new Reporter(registration, 1, 1, appInfo, 0);
		if (monParams.isAddressNotifNeeded()) {
			reporter.getAddressingInformation();
		}
		reporter.setDefaultPropertyListener();
		reporter.startReporting();
		// the reporter has delivered the settings when startReporting returns
		Config c = registration.received();
		c.setProperty("db.host", monParams.getDbAddr());
		c.setProperty("db.port", String.valueOf(monParams.getDbPort()));
		// no listener yet: this only clears the initial settings from the pending changes
		c.notifyListeners();
		config = c;
		init(c);
		registration.passAddresses();
		run();
	}

	public Config getConfig() {
		return config;
	}

	/** Stores the alarm (com.caltarex.mgmt.bos.Alarm) in the fast cache; a failure is only logged. */
	protected void sendAlarm(int severity, int code, String text) {
		Alarm alarm = new Alarm(monParams.getApplHost(), monParams.getApplName(), monParams.getApplInstance(), severity,
				code, text);
		try {
			synchronized (alarmLock) {
				if (alarms == null) {
					alarms = new FastCache();
				}
				alarm.store(alarms);
			}
		} catch (Exception e) {
			Traces.def.logWarn("Cannot store alarm " + code + " (" + text + ")", e);
		}
	}

	/** What management reports to this server. */
	private class Registration implements ReporterInterface {
		private Config received;
		/** Addresses reported before init is done, passed on by passAddresses. */
		private List<Runnable> pending = new ArrayList<>();

		public synchronized void addressingInformationReceived(String localhost, String pid, int type, String instance,
				String[] hosts, int[] ports, boolean isActive) {
			Runnable update = () -> applUpdated(localhost, null, type, instance, hosts, ports, isActive);
			if (pending != null) {
				pending.add(update);
			} else {
				update.run();
			}
		}

		public void applicationCommandReceived(int id, String instance, UserMessage user) {
			applCommand(id, null, null);
		}

		public int[] getStatistics() {
			return getStatInfo();
		}

		public synchronized void propertiesUpdated(Set properties) {
			Config c = new Config();
			for (Iterator it = properties.iterator(); it.hasNext();) {
				PropValue prop = (PropValue) it.next();
				if (prop.isTable()) {
					c.setTable(prop.getName(), ((TableValue) prop.getValue()).getTable());
				} else {
					c.setProperty(prop.getName(), (String) prop.getValue());
				}
			}
			received = c;
		}

		public synchronized void systemPropertyChanged(PropValue prop) {
			if (prop.isTable()) {
				received.setPublicTable(prop.getName(), ((TableValue) prop.getValue()).getTable());
			} else {
				received.setPublicProperty(prop.getName(), (String) prop.getValue());
			}
			try {
				received.notifyListeners();
			} catch (ConfigException e) {
				Traces.def.logWarn("Cannot apply the changed setting " + prop.getName(), e);
			}
		}

		synchronized Config received() {
			return received;
		}

		synchronized void passAddresses() {
			for (Runnable update : pending) {
				update.run();
			}
			pending = null;
		}
	}
}
