/*
 * Association with no accessors of its own; constructing one adds it to the association sets of
 * both ends, first then second.
 */
package com.fennerix.cim.device.storageservices;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;

public class AllocatedFromStoragePool extends AssociationClass {
	public AllocatedFromStoragePool(ManagedElement first, ManagedElement second) {
		super(first, second);
	}
}
