package com.fennerix.model;

import com.fennerix.cim.core.coreelements.ManagedElement;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ModelInstanceImpl implements ModelInstance {
	private Set<ManagedElement> elements = new LinkedHashSet<ManagedElement>();

	@Override
	public void addElement(ManagedElement element) {
		elements.add(element);
	}

	/**
	 * @return The model's own set of elements, in the order they joined it.
	 */
	public Set<ManagedElement> getElements() {
		return elements;
	}

	/**
	 * Removes the element and its associations, at both of their ends.
	 */
	public void removeElement(ManagedElement element) {
		elements.remove(element);
		for (AssociationClass assoc : new ArrayList<AssociationClass>(element.getAssociations())) {
			assoc.getOtherEnd(element).getAssociations().remove(assoc);
		}
		element.getAssociations().clear();
	}
}
