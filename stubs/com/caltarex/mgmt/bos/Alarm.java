// Stand-in for the management platform's alarm (com.caltarex.mgmt.bos): an alarm is stored in the
// fast cache, where the management platform picks it up.
package com.caltarex.mgmt.bos;

import java.nio.charset.StandardCharsets;
import java.time.Instant;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;

/**
 * Stored in FastCache table 40, one entry per source and code (the latest one wins):
 * key "host/application/instance/code", value
 * "time=ISO-8601;severity=n;code=n;host=..;application=..;instance=..;description=..." (UTF-8).
 * Severity 0 reports a success or clears, 2 a failure. Without a fast cache (null: the caller
 * could not open one) the alarm goes to the trace log instead.
 */
public class Alarm {
	private static final int ALARM_TABLE = 40;

	private final String host;
	private final String appName;
	private final String appInstance;
	private final int severity;
	private final int code;
	private final String description;

	public Alarm(String host, String appName, String appInstance, int severity, int code, String description) {
		this.host = host;
		this.appName = appName;
		this.appInstance = appInstance;
		this.severity = severity;
		this.code = code;
		this.description = description;
	}

	public void store(FastCache cache) throws FastCacheException {
		String source = host + "/" + appName + "/" + appInstance;
		String value = "time=" + Instant.now() + ";severity=" + severity + ";code=" + code + ";host=" + host
				+ ";application=" + appName + ";instance=" + appInstance + ";description=" + description;
		if (cache == null) {
			Traces.def.logNotice("Alarm (no fast cache to store it in): " + source + "/" + code + " " + value);
			return;
		}
		cache.put(ALARM_TABLE, (source + "/" + code).getBytes(StandardCharsets.UTF_8),
				value.getBytes(StandardCharsets.UTF_8), null);
	}
}
