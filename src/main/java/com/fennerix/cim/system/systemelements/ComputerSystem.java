/*
 * Concrete LogicalElement adding no members; constructing one adds it to the given model.
 */
package com.fennerix.cim.system.systemelements;

import com.fennerix.cim.core.coreelements.LogicalElement;
import com.fennerix.model.ModelInstance;

public class ComputerSystem extends LogicalElement {
	public ComputerSystem(ModelInstance model) {
		super(model);
	}
}
