/*
 * Concrete LogicalElement, itself extended by StorageVolume; construction adds it to the model.
 */
package com.fennerix.cim.core.storageextent;

import com.fennerix.cim.core.coreelements.LogicalElement;
import com.fennerix.model.ModelInstance;

public class StorageExtent extends LogicalElement {
	public StorageExtent(ModelInstance model) {
		super(model);
	}
}
