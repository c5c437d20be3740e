/*
 * Abstract ManagedElement with no members of its own, extended by ConcreteCollection.
 */
package com.fennerix.cim.core.collection;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public abstract class Collection extends ManagedElement {
	public Collection(ModelInstance model) {
		super(model);
	}
}
