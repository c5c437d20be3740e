/*
 * Instantiable Collection; constructing one adds it to the given model.
 */
package com.fennerix.cim.core.collection;

import com.fennerix.model.ModelInstance;

public class ConcreteCollection extends Collection {
	public ConcreteCollection(ModelInstance model) {
		super(model);
	}
}
