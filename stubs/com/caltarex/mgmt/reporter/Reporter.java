// Stand-in for the management platform's reporter (com.caltarex.mgmt.reporter): an application's link
// to management, which pushes it its settings, the addresses of the SMS stacks and commands, read from a local file.
package com.caltarex.mgmt.reporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.mgmt.bos.PropValue;
import com.caltarex.mgmt.bos.TableValue;

/**
 * The management file: the one named by system property "mgmt.conf", else the classpath resource
 * "mgmt.conf" (example: src/main/resources/mgmt.conf). A file's modification time is polled every
 * 2 s (a resource inside a jar is read once).
 * <p>
 * Format: a line "[Name]" starts a section; the lines of a section are in java.util.Properties
 * form; lines before the first section are ignored; section names are matched ignoring case.
 * <ul>
 * <li>"[Sms Stacks]": one line per SMS stack instance (management address type 262),
 * {@code instance=host regularPort clientMuxPort agentMuxPort}; host 0.0.0.0 means this host.
 * SmsClientImpl connects to clientMuxPort of the first instance in sorted order, the agent to
 * agentMuxPort of the same instance.</li>
 * <li>"[Commands]": {@code APPLICATION_NAME=ID}, a command for the application of that name
 * (applicationCommandReceived), sent when the line appears or changes; the statistics the
 * application gives back (getStatistics) are logged after it.</li>
 * <li>any other section: the settings of the management module of that name ("Sms Clients",
 * "System Configuration", "Proxylet Configuration", or the agent's application name for
 * MonitorableServer). Values are trimmed. A table T is written in the form of
 * alcatel.tess.hometop.gateways.utils.Config: rows "T.1=", "T.2=", ... with ';' between columns,
 * and a bare "T=" with an empty value is an empty table. So a key ending in ".digits" is a table
 * row and an empty value an empty table: leave a scalar out rather than empty.</li>
 * </ul>
 * What is reported: startReporting reads the file (ReporterException if it cannot) and reports
 * every SMS stack as active (if getAddressingInformation was called), then the settings of the
 * modules listened to (propertiesUpdated), before it returns. After each change of the file
 * (modification time), a removed stack is reported inactive, then every stack active again (so
 * touching the file makes the applications reconnect to a restarted stack); each new, changed or
 * removed setting goes to systemPropertyChanged (a removed scalar as null, a removed table as
 * empty).
 * A file that does not parse is logged and ignored until its next change.
 */
public class Reporter {
	private static final String SETTING = "mgmt.conf";
	private static final String STACKS = "Sms Stacks";
	private static final String COMMANDS = "Commands";
	private static final int SMS_STACK = 262;
	private static final long POLL_MS = 2000;
	private static final Pattern SECTION = Pattern.compile("\\s*\\[(.+)\\]\\s*");
	private static final Pattern ROW = Pattern.compile("(.+)\\.\\d+");

	private final ReporterInterface listener;
	private final String appName;
	private final String instance;
	private final URL source;
	/** The file to poll, null for a resource in a jar. */
	private final File file;
	private final List<String> modules = new ArrayList<>();
	private boolean addressing;
	private long modified;
	private State state;
	/** The started Reporters that poll a file, in start order. */
	private static final List<Reporter> POLLED = new ArrayList<>();

	/** What the file says. */
	private static class State {
		/** instance -> "host regularPort clientMuxPort agentMuxPort" */
		final Map<String, String> stacks = new TreeMap<>();
		/** application name -> command id */
		final Map<String, Integer> commands = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		/** module -> setting name -> String or TableValue */
		final Map<String, Map<String, Object>> modules = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	}

	/**
	 * appInfo: name (also the application's own module), instance, id, host, pid, and two more.
	 * The int arguments are registration options of the real platform; the stand-in has none.
	 */
	public Reporter(ReporterInterface listener, int option1, int option2, String[] appInfo, int option3)
			throws ReporterException {
		this.listener = listener;
		this.appName = appInfo[0];
		this.instance = appInfo[1];
		String path = System.getProperty(SETTING);
		try {
			if (path != null) {
				file = new File(path);
				if (!file.isFile()) {
					throw new ReporterException(5, "no management file " + path + " (system property " + SETTING + ")");
				}
				source = file.toURI().toURL();
			} else {
				source = Reporter.class.getClassLoader().getResource(SETTING);
				if (source == null) {
					throw new ReporterException(5, "no system property " + SETTING + " and no classpath resource " + SETTING);
				}
				file = "file".equals(source.getProtocol()) ? new File(source.toURI()) : null;
			}
		} catch (MalformedURLException | java.net.URISyntaxException e) {
			throw new ReporterException(5, "management file: " + e);
		}
	}

	/** Asks for the SMS stack addresses (addressingInformationReceived). */
	public void getAddressingInformation() {
		addressing = true;
	}

	/** Listens to the application's own module (its name). */
	public void setDefaultPropertyListener() {
		modules.add(appName);
	}

	public void addPropertyListener(String module) {
		modules.add(module);
	}

	/**
	 * Reads the file and reports its content before returning; later changes are reported by the
	 * poller thread, which checks the Reporters of the process in the order they started.
	 */
	public void startReporting() throws ReporterException {
		modified = file == null ? 0 : file.lastModified();
		state = read();
		if (addressing) {
			for (Map.Entry<String, String> e : state.stacks.entrySet()) {
				address(e.getKey(), e.getValue(), true);
			}
		}
		Set<PropValue> all = new LinkedHashSet<>();
		for (Map.Entry<String, Map<String, Object>> m : state.modules.entrySet()) {
			if (listened(m.getKey())) {
				for (Map.Entry<String, Object> e : m.getValue().entrySet()) {
					all.add(new PropValue(m.getKey(), e.getKey(), e.getValue()));
				}
			}
		}
		try {
			listener.propertiesUpdated(all);
		} catch (RuntimeException e) {
			Traces.def.logErr("[Reporter] propertiesUpdated failed", e);
		}
		if (file != null) {
			synchronized (POLLED) {
				POLLED.add(this);
				if (POLLED.size() == 1) {
					// not a daemon: the links an application opens from its callbacks keep the JVM alive
					new Thread(Reporter::poll, "mgmt reporter").start();
				}
			}
		}
	}

	private static void poll() {
		while (true) {
			try {
				Thread.sleep(POLL_MS);
			} catch (InterruptedException e) {
				return;
			}
			Reporter[] reporters;
			synchronized (POLLED) {
				reporters = POLLED.toArray(new Reporter[0]);
			}
			for (Reporter r : reporters) {
				r.check();
			}
		}
	}

	private void check() {
		long m = file.lastModified();
		if (m == modified) {
			return;
		}
		modified = m;
		State now;
		try {
			now = read();
		} catch (ReporterException e) {
			Traces.def.logWarn("[Reporter] " + e.getMessage() + ": keeping the previous settings");
			return;
		}
		Traces.def.logNotice("[Reporter] " + source + " changed");
		reportChanges(state, now);
		state = now;
	}

	private void reportChanges(State old, State now) {
		if (addressing) {
			// removed stacks first, so an application moving off one is never sent back to it
			for (Map.Entry<String, String> e : old.stacks.entrySet()) {
				if (!now.stacks.containsKey(e.getKey())) {
					address(e.getKey(), e.getValue(), false);
				}
			}
			// every stack is announced again, so touching the file reconnects after a stack restart
			for (Map.Entry<String, String> e : now.stacks.entrySet()) {
				address(e.getKey(), e.getValue(), true);
			}
		}
		Integer command = now.commands.get(appName);
		if (command != null && !command.equals(old.commands.get(appName))) {
			try {
				listener.applicationCommandReceived(command, instance, null);
				Traces.def.logNotice("[Reporter] statistics of " + appName + ": " + Arrays.toString(listener.getStatistics()));
			} catch (RuntimeException e) {
				Traces.def.logErr("[Reporter] command " + command + " failed", e);
			}
		}
		Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		names.addAll(old.modules.keySet());
		names.addAll(now.modules.keySet());
		for (String module : names) {
			if (!listened(module)) {
				continue;
			}
			Map<String, Object> before = old.modules.getOrDefault(module, Map.of());
			Map<String, Object> after = now.modules.getOrDefault(module, Map.of());
			for (Map.Entry<String, Object> e : after.entrySet()) {
				if (!same(e.getValue(), before.get(e.getKey()))) {
					changed(new PropValue(module, e.getKey(), e.getValue()));
				}
			}
			for (Map.Entry<String, Object> e : before.entrySet()) {
				if (!after.containsKey(e.getKey())) {
					changed(new PropValue(module, e.getKey(),
							e.getValue() instanceof TableValue ? new TableValue(new Vector()) : null));
				}
			}
		}
	}

	private void changed(PropValue prop) {
		try {
			listener.systemPropertyChanged(prop);
		} catch (RuntimeException e) {
			Traces.def.logErr("[Reporter] systemPropertyChanged(" + prop + ") failed", e);
		}
	}

	private void address(String instance, String value, boolean active) {
		String[] f = value.split(" ");
		String[] hosts = { f[0], f[0], f[0] };
		int[] ports = { Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]) };
		try {
			listener.addressingInformationReceived("localhost", null, SMS_STACK, instance, hosts, ports, active);
		} catch (RuntimeException e) {
			Traces.def.logErr("[Reporter] addressingInformationReceived(" + instance + ") failed", e);
		}
	}

	private boolean listened(String module) {
		for (String m : modules) {
			if (m.equalsIgnoreCase(module)) {
				return true;
			}
		}
		return false;
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof TableValue && b instanceof TableValue) {
			return ((TableValue) a).getTable().equals(((TableValue) b).getTable());
		}
		return Objects.equals(a, b);
	}

	private State read() throws ReporterException {
		String text;
		try (InputStream in = source.openStream()) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ReporterException(5, "cannot read " + source + ": " + e);
		}
		Map<String, StringBuilder> sections = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		StringBuilder section = null;
		for (String line : text.split("\r\n|\r|\n")) {
			Matcher m = SECTION.matcher(line);
			if (m.matches()) {
				section = sections.computeIfAbsent(m.group(1).trim(), k -> new StringBuilder());
			} else if (section != null) {
				section.append(line).append('\n');
			}
		}
		State s = new State();
		for (Map.Entry<String, StringBuilder> e : sections.entrySet()) {
			Properties p = new Properties();
			try {
				p.load(new StringReader(e.getValue().toString()));
			} catch (IOException | IllegalArgumentException ex) {
				throw new ReporterException(5, source + " [" + e.getKey() + "]: " + ex);
			}
			if (STACKS.equalsIgnoreCase(e.getKey())) {
				readStacks(p, s.stacks);
			} else if (COMMANDS.equalsIgnoreCase(e.getKey())) {
				for (String name : p.stringPropertyNames()) {
					try {
						s.commands.put(name, Integer.valueOf(p.getProperty(name).trim()));
					} catch (NumberFormatException ex) {
						throw new ReporterException(5, source + " [" + COMMANDS + "] " + name + ": expected a command id");
					}
				}
			} else {
				s.modules.put(e.getKey(), readSettings(p, e.getKey()));
			}
		}
		return s;
	}

	private void readStacks(Properties p, Map<String, String> stacks) throws ReporterException {
		for (String instance : p.stringPropertyNames()) {
			String[] f = p.getProperty(instance).trim().split("\\s+");
			try {
				if (f.length != 4) {
					throw new NumberFormatException();
				}
				for (int i = 1; i < 4; i++) {
					Integer.parseInt(f[i]);
				}
			} catch (NumberFormatException ex) {
				throw new ReporterException(5, source + " [" + STACKS + "] " + instance
						+ ": expected 'host regularPort clientMuxPort agentMuxPort'");
			}
			stacks.put(instance, String.join(" ", f));
		}
	}

	private Map<String, Object> readSettings(Properties p, String module) throws ReporterException {
		Config config = new Config();
		Set<String> tables = new TreeSet<>();
		for (String name : p.stringPropertyNames()) {
			String value = p.getProperty(name).trim();
			config.setProperty(name, value);
			Matcher m = ROW.matcher(name);
			if (m.matches()) {
				tables.add(m.group(1));
			} else if (value.isEmpty()) {
				tables.add(name);
			}
		}
		Map<String, Object> settings = new TreeMap<>();
		try {
			for (String table : tables) {
				settings.put(table, new TableValue(config.getTable(table)));
			}
		} catch (ConfigException e) {
			throw new ReporterException(5, source + " [" + module + "]: " + e.getMessage());
		}
		for (String name : p.stringPropertyNames()) {
			if (!tables.contains(name) && !ROW.matcher(name).matches()) {
				settings.put(name, config.getProperty(name));
			}
		}
		return settings;
	}
}
