/*
 * Concrete Service adding no members; constructing one adds it to the model.
 */
package com.fennerix.cim.interop;

import com.fennerix.cim.core.service.Service;
import com.fennerix.model.ModelInstance;

public class ObjectManager extends Service {
	public ObjectManager(ModelInstance model) {
		super(model);
	}
}
