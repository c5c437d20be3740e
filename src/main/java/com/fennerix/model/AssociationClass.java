package com.fennerix.model;

import com.fennerix.cim.core.coreelements.ManagedElement;

/**
 * An association between two elements. Constructing one joins it to both ends. Each subclass
 * declares just one constructor, taking the two ends in this order.
 */
public abstract class AssociationClass {
	private ManagedElement first;
	private ManagedElement second;

	public AssociationClass(ManagedElement first, ManagedElement second) {
		this.first = first;
		this.second = second;
		first.getAssociations().add(this);
		second.getAssociations().add(this);
	}

	public ManagedElement getFirst() {
		return first;
	}

	public ManagedElement getSecond() {
		return second;
	}

	/**
	 * @return The end that is not the given element, or null when the element is neither end.
	 */
	public ManagedElement getOtherEnd(ManagedElement element) {
		if (element == first) {
			return second;
		}
		return element == second ? first : null;
	}

	public void setProperty(String name, Object value) {
		ModelUtil.setProperty(this, name, value);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + first + " -> " + second + "]";
	}
}
