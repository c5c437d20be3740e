/*
 * Concrete LogicalElement extended by CIFSShare and NFSShare; construction adds it to the model.
 */
package com.fennerix.cim.system.fileelements;

import com.fennerix.cim.core.coreelements.LogicalElement;
import com.fennerix.model.ModelInstance;

public class FileShare extends LogicalElement {
	public FileShare(ModelInstance model) {
		super(model);
	}
}
