/*
 * Concrete LogicalElement adding no members; its constructor hands the model to ManagedElement,
 * which adds it.
 */
package com.fennerix.cim.network.protocolendpoints;

import com.fennerix.cim.core.coreelements.LogicalElement;
import com.fennerix.model.ModelInstance;

public class SCSIProtocolEndpoint extends LogicalElement {
	public SCSIProtocolEndpoint(ModelInstance model) {
		super(model);
	}
}
