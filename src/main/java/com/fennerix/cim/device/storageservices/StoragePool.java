/*
 * Concrete LogicalElement with no members of its own; the given model receives it on construction.
 */
package com.fennerix.cim.device.storageservices;

import com.fennerix.cim.core.coreelements.LogicalElement;
import com.fennerix.model.ModelInstance;

public class StoragePool extends LogicalElement {
	public StoragePool(ModelInstance model) {
		super(model);
	}
}
