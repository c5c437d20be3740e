package com.fennerix.discovery.probe.smis.tree;

import com.fennerix.setting.ProgramSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.metricshub.wbem.javax.cim.CIMClass;
import org.metricshub.wbem.javax.cim.CIMInstance;
import org.metricshub.wbem.javax.cim.CIMObjectPath;

/*
 * Representation of a CIMClass, all of its child classes and all of its instances.
 * 
 */
public class SmisCimClass implements NicePrintable, Serializable {

	/*
	 * Underlying class from where this details was generated.
	 * Only kept when detailed caching is enabled.
	 */
	private CIMClass cimClass;
	/*
	 * Name of the class, kept even when the underlying class is not,
	 * to reduce memory requirements.
	 */
	private String cimClassName;
	/*
	 * Parent class in the hierarchy, null for a root class.
	 */
	private SmisCimClass parentClass;
	/*
	 * Immediate child classes of the this class.
	 */
	private Map<String, SmisCimClass> childClasses;
	/*
	 * Instances of the class, keyed on object path.
	 */
	private Map<CIMObjectPath, CIMInstance> instances;
	/*
	 * Instances where this class is referenced.
	 */
	private Map<CIMObjectPath, CIMInstance> associators;

	/*
	 * Cache of the managed element classification.
	 * Transient so that it is not saved during serialization; it is re-evaluated after deserialization.
	 */
	private transient Boolean isManagedElement;
	
	public SmisCimClass(CIMClass cimClass) {
		// The name is always copied, so getClassName still works when the full class is not kept.
		if (saveDetailed())
			this.cimClass = cimClass;
		this.cimClassName = cimClass.getName();
	}

	/**
	 * @return True if program is configured to
	 * cache more detailed information on class instances.
	 */
	private static boolean saveDetailed() {
		return ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_SMIS_DEBUG_CACHE);
	}

	/**
	 * Add another associator.
	 * @param instance An instance of a class that is use to reference this class.
	 */
	public void addAssociator(CIMInstance instance) {
		if (!saveDetailed()) {
			// Outside detailed mode the filtered instance is stored in place of the one passed in,
			// to save memory.
			instance = instance.filterProperties(false, false, null);
		}
		if (associators == null)
			associators = new HashMap<CIMObjectPath, CIMInstance>();
		// Keyed on object path, so a later instance with the same path replaces the earlier one.
		associators.put(instance.getObjectPath(), instance);
	}
	
	public void addChildClass(SmisCimClass child) {
		if (childClasses == null)
			childClasses = new TreeMap<String, SmisCimClass>();
		// The TreeMap orders children by name, so searches and printing follow that order, and a
		// child with an existing name replaces the old one.
		childClasses.put(child.getClassName(), child);
		// The back link to the parent is what isManagedElement, getParentClassName and
		// getParentClassNames walk.
		child.parentClass = this;
	}

	/**
	 * Add instance to this class, reducing its properties unless detailed caching is enabled.
	 * @param instance
	 */
	public void addInstance(CIMInstance instance) {
		if (!saveDetailed()) {
			instance = instance.filterProperties(false, false, null);
		}
		if (instances == null)
			instances = new HashMap<CIMObjectPath, CIMInstance>(); 
		instances.put(instance.getObjectPath(), instance);
	}

	/**
	 * Look at this class and all subclass for this class defined
	 * by classname. Only return an exact match if it exists.
	 * @param className
	 * @return The element matching the className or null.
	 */
	public SmisCimClass findCimClass(String className) {
		// Only descendants are searched, never this class itself. Children are checked before
		// grandchildren, then the search goes depth first in name order.
		if (childClasses == null)
			return null;
		/*
		 * Direct hit!
		 */
		SmisCimClass ret = childClasses.get(className);
		if (ret != null)
			return ret;
		
		/*
		 * Look in child classes
		 */
		Collection<SmisCimClass> children = childClasses.values();
		for (SmisCimClass child: children) {
			ret = child.findCimClass(className);
			if (ret != null)
				break;
		}
		return ret;
	}

	/*
	 * @return All associators for this class and all child classes of this class.
	 */
	public Set<CIMInstance> getAllAssociators() {
		// A set, so an associator that references several classes in this subtree is returned
		// once.
		Set<CIMInstance> ret = new HashSet<CIMInstance>();
		if (associators != null) {
			ret.addAll(associators.values());
		}
		if (childClasses == null)
			return ret;
		Collection<SmisCimClass> children = childClasses.values();
		for (SmisCimClass child: children) {
			ret.addAll(child.getAllAssociators());
		}
		return ret;
	}
	
	/**
	 * @param all if true then include subclasses of this class
	 * @return Class names.
	 */
	public List<String> getChildClassNames(boolean all) {
		List<String> ret = new ArrayList<String>();
		if (childClasses == null)
			return ret;
		Collection<SmisCimClass> children = childClasses.values();
		for (SmisCimClass child: children) {
			ret.add(child.getClassName());
			if (all) {
				// Pre-order: each child name comes before the names of its own descendants.
				ret.addAll(child.getChildClassNames(all));
			}
		}
		return ret;
	}

	/**
	 * @return the class name of this cim class.
	 */
	public String getClassName() {
		// Falls back to the kept CIMClass when no name was stored.
		if (cimClassName == null && cimClass != null)
			cimClassName = cimClass.getName();
		return cimClassName;
	}

	/*
	 * Find instance matching objectPath.
	 * @param objectPath The object path of the instance that is being searched for.
	 * @return The found instance, null otherwise
	 */
	public CIMInstance getInstance(CIMObjectPath objectPath) {
		if (instances != null) {
			Set<Entry<CIMObjectPath, CIMInstance>> entries = instances.entrySet();
			for (Entry<CIMObjectPath, CIMInstance> entry: entries) {
				if (objectPath.equals(entry.getKey()))
					return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * For this class get all its instances and, if all is true, the instances of its descendants.
	 * @return The instances of this class, and of all child classes if all is true.
	 */
	public List<CIMInstance> getInstances(boolean all) {
		List<CIMInstance> ret = new ArrayList<CIMInstance>();
		if (instances != null) {
			ret.addAll(instances.values());
		}
		if (all && childClasses != null) {
			Collection<SmisCimClass> children = childClasses.values();
			for (SmisCimClass child: children) {
				ret.addAll(child.getInstances(all));
			}
		}
		return ret;
	}

	/**
	 * @return The parent class of this class.
	 */
	public String getParentClassName() {
		String ret = null;
		if (parentClass != null)
			ret = parentClass.getClassName();
		return ret;
	}
	
	/**
	 * @return Parent classes, in order. If there is no parent return an empty set.
	 */
	public Set<String> getParentClassNames() {
		// Insertion order puts the nearest ancestor first. For C under B under A, C returns [B,
		// A].
		Set<String> ret = new LinkedHashSet<String>();
		if (parentClass != null) {
			ret.add(parentClass.getClassName());
			ret.addAll(parentClass.getParentClassNames());
		}
		return ret;
	}

	/**
	 * @return True if this class, or one of its ancestor classes, is CIM_ManagedElement.
	 */
	public boolean isManagedElement() {
		// The result is cached, so the parent link must be set before the first call. The field is
		// transient, so it is null again after deserialization and is recomputed.
		if (isManagedElement == null) {
			isManagedElement = getClassName().equals("CIM_ManagedElement") 
					|| (parentClass != null && parentClass.isManagedElement());
		}
		return isManagedElement;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName()+":"+getClassName();
	}

	/*
	 * (non-Javadoc)
	 * @see com.fennerix.discovery.probe.smis.tree.NicePrintable#toString(java.lang.String)
	 */
	@Override
	public String toString(String prefix) {
		// Each deeper level of child classes is indented by two more spaces.
		String ret = prefix+getClassName()+" (Instances: "+(instances != null ? instances.size() : 0)+")\n";
		if (instances != null) {
			Collection<CIMInstance> classInstances = this.instances.values();
			for (CIMInstance i: classInstances) {
				ret += prefix+"  "+ i.getObjectPath()+"\n";
			}
		}
		if (childClasses != null) {
			Collection<SmisCimClass> children = childClasses.values();
			for (SmisCimClass child: children) {
				ret += child.toString(prefix+"  ");
			}
		}
		return ret;
	}
}
