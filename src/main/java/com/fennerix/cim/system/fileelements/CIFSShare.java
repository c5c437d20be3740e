/*
 * FileShare subclass adding no members; construction adds it to the model.
 */
package com.fennerix.cim.system.fileelements;

import com.fennerix.model.ModelInstance;

public class CIFSShare extends FileShare {
	public CIFSShare(ModelInstance model) {
		super(model);
	}
}
