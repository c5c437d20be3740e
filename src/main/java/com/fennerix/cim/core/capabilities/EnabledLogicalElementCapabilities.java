/*
 * Concrete Capabilities adding no members; construction adds it to the given model.
 */
package com.fennerix.cim.core.capabilities;

import com.fennerix.model.ModelInstance;

public class EnabledLogicalElementCapabilities extends Capabilities {
	public EnabledLogicalElementCapabilities(ModelInstance model) {
		super(model);
	}
}
