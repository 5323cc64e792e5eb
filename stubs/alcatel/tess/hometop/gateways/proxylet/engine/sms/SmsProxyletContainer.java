// Stand-in for the host platform's proxylet engine (alcatel.tess.hometop.gateways.proxylet.engine.sms):
// deploys the proxylets of a context description, written from the project's callers.
package alcatel.tess.hometop.gateways.proxylet.engine.sms;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.ConfigListener;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.Proxylet;

/**
 * The description is the value of a config key, in java.util.Properties form (or, when that value
 * is a single line naming a classpath resource, the resource's content):
 * context.NAME=VALUE gives the context's init parameters; proxylet.N.class=CLASS deploys a
 * proxylet, run in ascending order of N, and proxylet.N.NAME=VALUE are its parameters.
 * When the key changes (Config.notifyListeners), the context and proxylet parameters are read
 * again and the proxylets whose parameters changed get a ProxyletConfigEvent.
 */
public class SmsProxyletContainer {
	private static final String CONTEXT = "context.";
	private static final String PROXYLET = "proxylet.";
	private static final String CLASS = ".class";

	private SmsProxyletEngine engine;
	private SmsProxyletContext context;
	private final Vector configs = new Vector();

	public void init(Config config, String key) throws ConfigException {
		Properties description = readDescription(config, key);
		context = new SmsProxyletContext(key, parameters(description, CONTEXT));
		// proxylet numbers in ascending order
		TreeMap numbers = new TreeMap();
		for (Enumeration e = description.propertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			if (name.startsWith(PROXYLET) && name.endsWith(CLASS)) {
				String number = name.substring(PROXYLET.length(), name.length() - CLASS.length());
				try {
					numbers.put(Integer.valueOf(number), number);
				} catch (NumberFormatException ex) {
					throw new ConfigException("Invalid proxylet number in " + key + ": " + name);
				}
			}
		}
		for (Object o : numbers.values()) {
			String number = (String) o;
			String className = description.getProperty(PROXYLET + number + CLASS).trim();
			try {
				Proxylet proxylet = (Proxylet) Class.forName(className).getDeclaredConstructor().newInstance();
				SmsProxyletConfig pxletConfig = new SmsProxyletConfig(number, proxylet, context,
						parameters(description, PROXYLET + number + "."));
				proxylet.init(pxletConfig);
				configs.add(pxletConfig);
				Traces.pxlet.logNotice("Deployed proxylet " + number + " (" + className + "): " + proxylet.getProxyletInfo());
			} catch (Exception e) {
				throw new ConfigException("Cannot deploy proxylet " + number + " (" + className + "): " + e);
			}
		}
		engine = new SmsProxyletEngine(this, context, configs);
		config.registerListener(new ConfigListener() {
			public void propertyChanged(Config changed, String[] propertyNames) throws ConfigException {
				Properties newDescription = readDescription(changed, key);
				context.setParameters(parameters(newDescription, CONTEXT));
				for (int i = 0; i < configs.size(); i++) {
					SmsProxyletConfig pxletConfig = (SmsProxyletConfig) configs.get(i);
					pxletConfig.update(parameters(newDescription, PROXYLET + pxletConfig.number + "."));
				}
			}
		}, key);
	}

	/** Resets the message's place in the proxylet chain. */
	public void init(SubmitMessageForEngine msg) {
		msg.setProxyletState(0);
	}

	public void init(DeliverMessageForEngine msg) {
		msg.setProxyletState(0);
	}

	public void init(DeliverReportForEngine msg) {
		msg.setProxyletState(0);
	}

	public SmsProxyletEngine getProxyletEngine() {
		return engine;
	}

	public SmsProxyletEngine getSmsProxyletEngine() {
		return engine;
	}

	public void destroy(Config config) {
		for (int i = 0; i < configs.size(); i++)
			((SmsProxyletConfig) configs.get(i)).proxylet.destroy();
	}

	private static Properties readDescription(Config config, String key) throws ConfigException {
		String text = config.getString(key, null);
		if (text == null)
			throw new ConfigException("Property " + key + " not defined");
		try {
			if (text.indexOf('\n') < 0) {
				InputStream in = SmsProxyletContainer.class.getClassLoader().getResourceAsStream(text.trim());
				if (in != null) {
					try (in) {
						text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					}
				}
			}
			Properties description = new Properties();
			description.load(new StringReader(text));
			return description;
		} catch (IOException e) {
			throw new ConfigException("Cannot read proxylet description " + key + ": " + e);
		}
	}

	/** The entries whose name starts with prefix, without the prefix (and without "class"). */
	private static Properties parameters(Properties description, String prefix) {
		Properties result = new Properties();
		for (Enumeration e = description.propertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			if (name.startsWith(prefix) && !name.equals(prefix + "class"))
				result.setProperty(name.substring(prefix.length()), description.getProperty(name).trim());
		}
		return result;
	}
}
