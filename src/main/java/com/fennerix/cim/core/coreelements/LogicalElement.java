/*
 * Abstract ManagedElement base that StorageExtent, Service, FileShare and others extend.
 */
package com.fennerix.cim.core.coreelements;

import com.fennerix.model.ModelInstance;

public abstract class LogicalElement extends ManagedElement {
	public LogicalElement(ModelInstance model) {
		super(model);
	}
}
