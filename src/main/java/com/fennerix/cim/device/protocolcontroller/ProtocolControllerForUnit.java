/*
 * Association whose first end is returned as the antecedent; the constructor adds it to both
 * elements' association sets.
 */
package com.fennerix.cim.device.protocolcontroller;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;

public class ProtocolControllerForUnit extends AssociationClass {
	public ProtocolControllerForUnit(ManagedElement first, ManagedElement second) {
		super(first, second);
	}

	public ManagedElement getAntecedent() {
		return getFirst();
	}
}
