/*
 * Concrete ProtocolController adding no members; construction adds it to the given model.
 */
package com.fennerix.cim.device.protocolcontroller;

import com.fennerix.model.ModelInstance;

public class SCSIProtocolController extends ProtocolController {
	public SCSIProtocolController(ModelInstance model) {
		super(model);
	}
}
