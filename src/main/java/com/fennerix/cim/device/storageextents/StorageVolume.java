/*
 * StorageExtent subclass adding no members; the model passes up to ManagedElement, which adds it.
 */
package com.fennerix.cim.device.storageextents;

import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.model.ModelInstance;

public class StorageVolume extends StorageExtent {
	public StorageVolume(ModelInstance model) {
		super(model);
	}
}
