package com.fennerix.discovery.probe.smis.tree;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.metricshub.wbem.javax.cim.CIMClass;
import org.metricshub.wbem.javax.cim.CIMInstance;

/*
 * Save namespace information and the top level classes (classes without a superclass).
 * Specific classes and all instances of those classes are to be children of the top
 * level class.
 * 
 */
public class SmisCache implements Serializable {

	
	
	/*
	 * Map of SmisNamespaces keyed on name.
	 */
	private Map<String, SmisNamespace> nameSpaces;

	
	/**
	 * Default constructor
	 */
	public SmisCache() {
		// A TreeMap keeps namespaces in name order, so toString prints them sorted.
		nameSpaces = new TreeMap<String, SmisNamespace>();
	}

	/**
	 * Add all the instances to a namespace.
	 * @return The namespace, or null if it has not been initialised.
	 */
	public SmisNamespace addNameSpaceInstances(String nameSpace, Collection<CIMInstance> instances) {
		SmisNamespace ns = nameSpaces.get(nameSpace);
		// Instances are only placed after initNameSpaceClasses has built the class tree for this
		// namespace; otherwise they are dropped and null is returned.
		if (ns == null)
			return null;
		ns.addInstances(instances);
		return ns;
	}

	public SmisNamespace getNamespace(String namespace) {
		return nameSpaces.get(namespace);
	}
	
	
	/**
	 * @return Map namespaces keyed on namespace name.
	 */
	public Map<String, SmisNamespace> getNameSpaces() {
		// This is the internal map, so changes made by a caller change the cache.
		return nameSpaces;
	}

	
	/**
	 * Create a namespace from its classes, replacing any namespace of the same name.
	 */
	public SmisNamespace initNameSpaceClasses(String name, List<CIMClass> classes) {
		SmisNamespace ns = new SmisNamespace(name);
		ns.addClasses(classes);
		// A namespace already stored under this name is replaced, and its instances and
		// associators are lost with it.
		nameSpaces.put(name, ns);
		return ns;
	}

	@Override
	public String toString() {
		String ret = "";
		
		Set<Entry<String, SmisNamespace>> entries = nameSpaces.entrySet();
		for (Entry<String, SmisNamespace> entry: entries) {
			ret += "\nNamespace: "+entry.getKey()+"\n";
			ret += entry.getValue().toString();
		}
		
		return ret;
	}
}
