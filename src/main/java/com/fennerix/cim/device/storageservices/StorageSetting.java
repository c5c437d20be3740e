/*
 * Concrete SettingData with no members of its own; construction adds it to the given model.
 */
package com.fennerix.cim.device.storageservices;

import com.fennerix.cim.core.settings.SettingData;
import com.fennerix.model.ModelInstance;

public class StorageSetting extends SettingData {
	public StorageSetting(ModelInstance model) {
		super(model);
	}
}
