package com.fennerix.model;

import com.fennerix.cim.core.coreelements.ManagedElement;

import java.util.HashMap;
import java.util.Map;

/**
 * A model that finds its elements by instance ID. With caching on, a lookup map keyed on instance
 * ID is kept until freeMemory drops it; without it, the elements are searched.
 */
public class CachingModelInstanceImpl extends ModelInstanceImpl {
	private Map<String, ManagedElement> elementsById;

	public CachingModelInstanceImpl(boolean caching) {
		if (caching) {
			elementsById = new HashMap<String, ManagedElement>();
		}
	}

	/**
	 * Called again by an element whose instance ID is set, so that it is found under that ID.
	 */
	@Override
	public void addElement(ManagedElement element) {
		super.addElement(element);
		if (elementsById != null && element.getInstanceID() != null) {
			elementsById.put(element.getInstanceID(), element);
		}
	}

	@Override
	public void removeElement(ManagedElement element) {
		super.removeElement(element);
		if (elementsById != null) {
			elementsById.remove(element.getInstanceID());
		}
	}

	public ManagedElement getElement(String instanceID) {
		if (elementsById != null) {
			return elementsById.get(instanceID);
		}
		for (ManagedElement e : getElements()) {
			if (instanceID.equals(e.getInstanceID())) {
				return e;
			}
		}
		return null;
	}

	/**
	 * @return The element with this instance ID when it is of the given type, null otherwise.
	 */
	public ManagedElement getElement(Class<? extends ManagedElement> type, String instanceID) {
		ManagedElement e = getElement(instanceID);
		return type.isInstance(e) ? e : null;
	}

	/**
	 * Drops the lookup map. The elements stay, and are searched from then on.
	 */
	public void freeMemory() {
		elementsById = null;
	}
}
