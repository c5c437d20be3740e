package com.fennerix.model;

import com.fennerix.cim.ModelSummary;

public class ModelClasses {
	/**
	 * @return The model association class of that simple name, or null.
	 */
	public static Class<? extends AssociationClass> getAssociationClassByName(String simpleName) {
		for (Class<? extends AssociationClass> c : ModelSummary.associationClasses()) {
			if (c.getSimpleName().equals(simpleName)) {
				return c;
			}
		}
		return null;
	}
}
