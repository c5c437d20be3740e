/*
 * Abstract ManagedElement with no members of its own, extended by
 * EnabledLogicalElementCapabilities.
 */
package com.fennerix.cim.core.capabilities;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public abstract class Capabilities extends ManagedElement {
	public Capabilities(ModelInstance model) {
		super(model);
	}
}
