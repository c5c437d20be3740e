/*
 * ManagedElement subclass adding no members; construction adds it to the given model.
 */
package com.fennerix.cim.user.privilege;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class Privilege extends ManagedElement {
	public Privilege(ModelInstance model) {
		super(model);
	}
}
