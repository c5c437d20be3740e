package com.fennerix.discovery.cred;

import com.fennerix.discovery.OptionDef;

import java.util.EnumMap;
import java.util.Map;

/**
 * A credential with the option values given with it.
 */
public class Credential {
	private Map<OptionDef, Object> options = new EnumMap<OptionDef, Object>(OptionDef.class);

	public Object getOption(OptionDef def) {
		return options.get(def);
	}

	public void setOption(OptionDef def, Object value) {
		options.put(def, value);
	}
}
