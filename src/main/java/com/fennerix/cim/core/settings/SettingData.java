/*
 * Abstract ManagedElement with no members of its own, extended by StorageSetting.
 */
package com.fennerix.cim.core.settings;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public abstract class SettingData extends ManagedElement {
	public SettingData(ModelInstance model) {
		super(model);
	}
}
