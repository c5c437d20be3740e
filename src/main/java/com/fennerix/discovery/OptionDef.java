package com.fennerix.discovery;

/**
 * The options that a credential can carry, each with the value used when the credential has none.
 */
public enum OptionDef {
	SMIS_HTTP_PORT(5988),
	SMIS_HTTPS_PORT(5989);

	private Object defaultValue;

	OptionDef(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
}
