package com.fennerix.model;

import com.fennerix.cim.core.coreelements.ManagedElement;

/**
 * A model of elements. Each element joins the model it is constructed with.
 */
public interface ModelInstance {
	void addElement(ManagedElement element);
}
