/*
 * Abstract LogicalElement with no members of its own, extended by SCSIProtocolController.
 */
package com.fennerix.cim.device.protocolcontroller;

import com.fennerix.cim.core.coreelements.LogicalElement;
import com.fennerix.model.ModelInstance;

public abstract class ProtocolController extends LogicalElement {
	public ProtocolController(ModelInstance model) {
		super(model);
	}
}
