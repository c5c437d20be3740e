package com.fennerix.setting;

import com.fennerix.discovery.probe.smis.SmisUtil;

import java.util.Map;

/**
 * The program's settings. Each is a Boolean, read from the Java system property named by its
 * key, or its default when that property is absent.
 */
public class ProgramSettings {
	public static final String DISCOVERY_PROBE_SMIS_DEBUG_CACHE = "discovery.probe.smis.debugCache";
	public static final String DISCOVERY_PROBE_SMIS_TRACING = "discovery.probe.smis.tracing";
	public static final String DISCOVERY_PROBE_SMIS_MPOST = "discovery.probe.smis.mpost";
	public static final String DEBUG_SMIS = "debug.smis";

	private static final ProgramSettings INSTANCE = new ProgramSettings();
	private static final Map<String, Boolean> defaults = Map.of(
			DISCOVERY_PROBE_SMIS_DEBUG_CACHE, false,
			DISCOVERY_PROBE_SMIS_TRACING, false,
			DISCOVERY_PROBE_SMIS_MPOST, true,
			DEBUG_SMIS, false);

	public static ProgramSettings instance() {
		return INSTANCE;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		return (T) (Boolean) SmisUtil.getSystemPropertyBoolean(key, defaults.get(key));
	}
}
