/*
 * Association whose first end is returned as the group component; constructing one adds it to both
 * ends' association sets.
 */
package com.fennerix.cim.system.systemelements;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.AssociationClass;

public class ComponentCS extends AssociationClass {
	public ComponentCS(ManagedElement first, ManagedElement second) {
		super(first, second);
	}

	public ManagedElement getGroupComponent() {
		return getFirst();
	}
}
