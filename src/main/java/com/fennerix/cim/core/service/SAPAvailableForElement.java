/*
 * Association whose first end is returned as the available SAP; constructing one adds it to both
 * ends' association sets.
 */
package com.fennerix.cim.core.service;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;

public class SAPAvailableForElement extends AssociationClass {
	public SAPAvailableForElement(ManagedElement first, ManagedElement second) {
		super(first, second);
	}

	public ManagedElement getAvailableSAP() {
		return getFirst();
	}
}
