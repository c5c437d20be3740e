/*
 * Association with no accessors of its own; construction registers it at both ends.
 */
package com.fennerix.cim.core.coreelements;

import com.fennerix.model.AssociationClass;

public class HostedDependency extends AssociationClass {
	public HostedDependency(ManagedElement first, ManagedElement second) {
		super(first, second);
	}
}
