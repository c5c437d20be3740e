/*
 * Abstract LogicalElement with no members of its own, extended by ObjectManager.
 */
package com.fennerix.cim.core.service;

import com.fennerix.cim.core.coreelements.LogicalElement;
import com.fennerix.model.ModelInstance;

public abstract class Service extends LogicalElement {
	public Service(ModelInstance model) {
		super(model);
	}
}
