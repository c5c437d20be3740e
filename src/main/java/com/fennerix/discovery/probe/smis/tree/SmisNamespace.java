package com.fennerix.discovery.probe.smis.tree;

import com.fennerix.logging.LoggerFactory;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.metricshub.wbem.javax.cim.CIMClass;
import org.metricshub.wbem.javax.cim.CIMInstance;
import org.metricshub.wbem.javax.cim.CIMObjectPath;
import org.metricshub.wbem.javax.cim.CIMProperty;

/*
 * Class model from one namspace.
 * Keep the associations with the class in which they are kept.
 * 
 */
public class SmisNamespace implements Serializable {
	/*
	 * The name of the namespace that this instance is a 
	 * description of.
	 */
	private String name;
	/*
	 * Each root is consider a root because it is a cim class
	 * with no known parent class. 
	 */
	private Map<String, SmisCimClass> roots;
	/*
	 * Short term cache to the various descendants of the roots to improve search performance.
	 */
	private transient Map<String, SmisCimClass> smisClassCache;
		
	/**
	 * @param name (of namespace)
	 */
	public SmisNamespace(String name) {
		this.roots = new TreeMap<String, SmisCimClass>();
		// This field is transient, so it can be null after deserialization; findCimClass recreates
		// it.
		this.smisClassCache = new HashMap<String, SmisCimClass>();
		this.name = name;
	}
	
	/**
	 * Add references to a class associated with this instance.
	 * The target class is associated with this instance.
	 *                                                           
	 * @param instance An instance of a class that is associated with a class 
	 * represented by this instance.
	 */
	private void addAssociator(CIMInstance instance) {
		/*
		 * Look through all of the object path properties and add
		 * the instance to each referenced class that is known.
		 */
		for (CIMProperty prop: instance.getProperties()) {
			// Only reference properties are followed. The class is taken from the referenced
			// path's object name, and classes not in this namespace are skipped.
			if (prop.getValue() instanceof CIMObjectPath) {
				String className = ((CIMObjectPath) prop.getValue()).getObjectName(); 
				SmisCimClass scc = findCimClass(className);
				if (scc != null)
					scc.addAssociator(instance);
			}
		}
	}

	/**
	 * Takes a list of CIMClasses and builds a class hierarchy. 
	 * @param classes
	 */
	public void addClasses(List<CIMClass> classes) {
		/*
		 * Map each class to the name of its superclass.
		 */
		Map<CIMClass, String> classMap = new HashMap<CIMClass, String>();
		/*
		 * Turn into a map keyed on name so we can link over superclass.
		 */
		Map<String, CIMClass> classes2Map = new HashMap<String, CIMClass>();
		// When two classes share a name, the later one wins in classes2Map.
		for (CIMClass cmc: classes) {
			classMap.put(cmc, cmc.getSuperClassName());
			classes2Map.put(cmc.getName(), cmc);
		}
		/*
		 * Link each class to its superclass; classes without a known superclass become roots.
		 */
		Collection<CIMClass> cmClasses = classes2Map.values();
		Map<String, SmisCimClass> smisClasses = new HashMap<String, SmisCimClass>();
		for (CIMClass cmcc: cmClasses) {
			// Null when the class has no superclass or its superclass is not in the list; such a
			// class becomes a root.
			CIMClass cmcs = classes2Map.get(classMap.get(cmcc));
			/*
			 * Find child class
			 */
			SmisCimClass child = smisClasses.get(cmcc.getName());
			// The node may already exist because it was created earlier as another class's parent.
			// Reusing it keeps the children it already has.
			if (child == null) {
				/*
				 * Add child class
				 */
				child = new SmisCimClass(cmcc);
				smisClasses.put(cmcc.getName(), child);
			}
			if (cmcs == null) {
				roots.put(child.getClassName(), child);
			} else {
				SmisCimClass parent = smisClasses.get(cmcs.getName());
				if (parent == null) {
					/*
					 * Add parent class
					 */
					parent = new SmisCimClass(cmcs);
					smisClasses.put(cmcs.getName(), parent);
				}
				parent.addChildClass(child);
			}
		}
	}

	/**
	 * @param instances
	 */
	public void addInstances(Collection<CIMInstance> instances) {
		for (CIMInstance instance: instances) {
			SmisCimClass scc = findCimClass(instance.getClassName());
			if (scc != null) {
				scc.addInstance(instance);
				// Only instances of classes outside the CIM_ManagedElement hierarchy are treated
				// as associations and linked to the classes they reference.
				if (!scc.isManagedElement())
					addAssociator(instance);
			} else {
				LoggerFactory.getLogger(this.getClass()).warn("Instance '"+instance.getObjectPath()+"' does not have a registered class");
			}
		}
	}
	
	/**
	 * Look through all of the roots to find a class by name.
	 * @param className
	 * @return The class matching the className parameter.
	 */
	public SmisCimClass findCimClass(String className) {
		/*
		 * Look in the cache first because it is the quickest way.
		 */
		SmisCimClass ret = smisClassCache != null ? smisClassCache.get(className) : null;
		// Misses are cached as null as well, but only a non-null hit returns early, so a missing
		// name is searched again on every call.
		if (ret != null)
			return ret;
		
		/*
		 * Direct hit!
		 */
		if (ret == null)
			ret = roots.get(className);
		/*
		 * Look in child classes
		 */
		if (ret == null) {
			Collection<SmisCimClass> parents = roots.values();
			for (SmisCimClass parent: parents) {
				ret = parent.findCimClass(className);
				if (ret != null)
					break;
			}
		}
		if (smisClassCache == null)
			smisClassCache = new HashMap<String, SmisCimClass>();
		smisClassCache.put(className, ret);
		return ret;
	}
	
	/**
	 * @return The name of the namespace.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return Roots (class from which all other classes are derived) of the namespace.
	 */
	public Map<String, SmisCimClass> getRoots() {
		return roots;
	}

	/**
	 * Look for an instance from its object path.
	 * @param instanceEpr
	 * @return The instance with same object path name, null otherwise
	 */
	public CIMInstance getInstance(CIMObjectPath instanceEpr) {
		// The object name selects the class, then the path must match exactly among that class's
		// own instances; instances of subclasses are not searched.
		SmisCimClass scc = findCimClass(instanceEpr.getObjectName());
		CIMInstance ret = null;
		if (scc != null)
			ret = scc.getInstance(instanceEpr);
		return ret;
	}

	
	@Override
	public String toString() {
		String ret = "";
		
		for (SmisCimClass root: roots.values()) {
			// Each root tree starts at two-space indentation and ends with a blank line.
			ret += root.toString("  ") + "\n";
		}
		return ret;
	}

}
