package com.fennerix.cim.core.coreelements;

import com.fennerix.model.AssociationClass;
import com.fennerix.model.ModelInstance;
import com.fennerix.model.ModelUtil;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The root of the model's element classes. An element joins the model it is constructed with,
 * and holds the associations at either of whose ends it stands.
 */
public abstract class ManagedElement {
	private ModelInstance model;
	private String instanceID;
	private String elementName;
	private String caption;
	private Map<String, Object> customAttributes = new LinkedHashMap<String, Object>();
	private Set<AssociationClass> associations = new LinkedHashSet<AssociationClass>();

	public ManagedElement(ModelInstance model) {
		this.model = model;
		model.addElement(this);
	}

	public String getInstanceID() {
		return instanceID;
	}

	/**
	 * Joins the model again, so that a model that finds elements by instance ID finds this one.
	 */
	public void setInstanceID(String instanceID) {
		this.instanceID = instanceID;
		model.addElement(this);
	}

	public String getElementName() {
		return elementName;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * Sets one of the class's properties by name, such as "elementName".
	 */
	public void setProperty(String name, Object value) {
		ModelUtil.setProperty(this, name, value);
	}

	public Map<String, Object> getCustomAttributes() {
		return customAttributes;
	}

	public void setCustomAttribute(String name, Object value) {
		customAttributes.put(name, value);
	}

	/**
	 * @return The element's own set of associations, at either end.
	 */
	public Set<AssociationClass> getAssociations() {
		return associations;
	}

	public <T extends AssociationClass> Set<T> getAssociations(Class<T> type) {
		Set<T> set = new LinkedHashSet<T>();
		for (AssociationClass assoc : associations) {
			if (type.isInstance(assoc)) {
				set.add(type.cast(assoc));
			}
		}
		return set;
	}

	/**
	 * Associates this element, as the first end, with the other.
	 */
	public <T extends AssociationClass> T addOutAssociation(ManagedElement other, Class<T> type) throws ReflectiveOperationException {
		return type.getConstructor(ManagedElement.class, ManagedElement.class).newInstance(this, other);
	}

	/**
	 * Hosts the other element: a HostedDependency with this element as the Antecedent.
	 */
	public HostedDependency assocAddHostedDependencyDependent(ManagedElement dependent) {
		return new HostedDependency(this, dependent);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + instanceID + "]";
	}
}
