/*
 * Concrete LogicalElement adding no members; constructing one adds it to the given model.
 */
package com.fennerix.cim.application.deploymentmodel;

import com.fennerix.cim.core.coreelements.LogicalElement;
import com.fennerix.model.ModelInstance;

public class SoftwareElement extends LogicalElement {
	public SoftwareElement(ModelInstance model) {
		super(model);
	}
}
