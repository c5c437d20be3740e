/*
 * Turns CIM instances read through an SmisNamespace into model objects. It maps an instance's
 * class hierarchy to a model element or association class by stripping the leading schema prefix
 * from each name, builds the object by reflection, and copies each CIM property into a typed model
 * property or a custom attribute. Static tables filled in the static initializers are shared by
 * every caller: endpoint orderings, name-to-class maps and a constructor cache. Elements flow
 * through instantiate, getIslClassBestMatch, populateAttributes, toProperty or toCustomProperty,
 * then trimAndTruncateAttributes. Associations first have their end properties ordered by
 * getAntecedentAndDependent, then go through the association overload of instantiate.
 */
package com.fennerix.discovery.probe.smis;

import com.fennerix.cim.ModelSummary;
import com.fennerix.cim.application.deploymentmodel.SoftwareElement;
import com.fennerix.cim.core.capabilities.Capabilities;
import com.fennerix.cim.core.capabilities.EnabledLogicalElementCapabilities;
import com.fennerix.cim.core.collection.Collection;
import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.coreelements.LogicalElement;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.service.Service;
import com.fennerix.cim.core.settings.SettingData;
import com.fennerix.cim.core.statistics.StatisticalData;
import com.fennerix.cim.device.protocolcontroller.ProtocolController;
import com.fennerix.cim.device.storageservices.StorageSetting;
import com.fennerix.cim.interop.CIMOMStatisticalData;
import com.fennerix.cim.interop.ObjectManager;
import com.fennerix.cim.system.fileelements.CIFSShare;
import com.fennerix.cim.system.fileelements.FileShare;
import com.fennerix.cim.system.fileelements.NFSShare;
import com.fennerix.cim.user.privilege.Privilege;
import com.fennerix.discovery.probe.smis.tree.SmisCache;
import com.fennerix.discovery.probe.smis.tree.SmisCimClass;
import com.fennerix.discovery.probe.smis.tree.SmisNamespace;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.ModelClasses;
import com.fennerix.model.ModelInstance;
import com.fennerix.model.ModelUtil;
import com.fennerix.setting.ProgramSettings;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.metricshub.wbem.javax.cim.CIMDataType;
import org.metricshub.wbem.javax.cim.CIMDateTime;
import org.metricshub.wbem.javax.cim.CIMInstance;
import org.metricshub.wbem.javax.cim.CIMProperty;

public class SmisUtil {
	/**
	 * Cap on the properties copied per instance. An instance with more properties only triggers a
	 * warning, and the copying loops then stop at this count. The association overload counts
	 * every non-null, non-blacklisted property, while the element overload counts only the
	 * properties stored as custom attributes.
	 */
	private static long MAX_PROP_COUNT = 300;
	/**
	 * Name prefixes filled in by the static block. Both populateAttributes overloads skip any
	 * property whose name starts with one of them.
	 */
	private static Set<String> blackListedPropertyPrefixes = new HashSet<String>();
	
	/**
	 * These three flags are read from ProgramSettings on every call, so a settings change is seen
	 * without restarting.
	 */
	public static boolean isTracingEnabled() {
		return ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_SMIS_TRACING);
	}
	public static boolean isUseMpost() {
		return ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_SMIS_MPOST);
	}
	public static boolean IsDebugLogging() {
		return ProgramSettings.instance().get(ProgramSettings.DEBUG_SMIS);
	}
	/**
	 * The default is returned only when the system property is unset. Boolean.parseBoolean does
	 * not throw, so any text other than "true" in any case yields false rather than the default.
	 * For example, "yes" gives false.
	 */
	public static boolean getSystemPropertyBoolean(final String name, final boolean defaultValue) {
		final String propertyValue= System.getProperty(name);
		if (propertyValue == null) {
			return defaultValue;
		} else {
			try {
				return Boolean.parseBoolean(propertyValue);
			} catch (final Exception e) {
				return defaultValue;
			}
		}
	}
	
	static {
		// Registers the single prefix checked by isBlackListedProperty. Matching is a
		// case-sensitive startsWith.
		blackListedPropertyPrefixes.add("IncludeEMC");
	}
	
	/**
	 * Scans the associations of cimMe1 and compares the other end with Objects.equals. A null
	 * assocClass accepts any association type. Otherwise the runtime class must equal assocClass
	 * exactly, so subclasses do not match.
	 */
	public static boolean doesAssocExist(ManagedElement cimMe1, ManagedElement cimMe2, Class<? extends AssociationClass> assocClass) {
		for (AssociationClass assoc : cimMe1.getAssociations()) {
			if (assocClass == null || assocClass.equals(assoc.getClass()))
			{
				ManagedElement cimMeOther = assoc.getOtherEnd(cimMe1);
				if (Objects.equals(cimMeOther, cimMe2)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each entry is an insertion-ordered set of lowercased endpoint property names, and that order
	 * is the order in which getAntecedentAndDependent returns the properties. Lookups use set
	 * equality, which ignores order, so {dependent, antecedent} finds the [antecedent, dependent]
	 * entry.
	 */
	private static Set<Set<String>> endpointOrder = new HashSet<Set<String>>();
	static {
		// Each call adds one ordering. Because the outer container is a set, an identical ordering
		// is stored once.
		addEndpointOrder("antecedent", "dependent");
		addEndpointOrder("antecedent", "dependent");
		addEndpointOrder("collection", "managedelement");
		addEndpointOrder("systemelement", "sameelement");
		addEndpointOrder("collection", "member");
		addEndpointOrder("element", "physicallocation");
		addEndpointOrder("managedelement", "settingdata");
		addEndpointOrder("affectedelement", "affectingelement");
		addEndpointOrder("groupcomponent", "partcomponent");
		addEndpointOrder("identityinfo", "managedelement");
		addEndpointOrder("privilege", "privilegedelement");
		addEndpointOrder("privilege", "targetelement");
		addEndpointOrder("systemelement", "syncedelement");
		addEndpointOrder("managedelement", "capabilities");
		addEndpointOrder("system", "installedsoftware");
		addEndpointOrder("statistics", "manifestcollection");
		addEndpointOrder("subject", "target");
		addEndpointOrder("child", "parent");
		addEndpointOrder("managedelement", "stats");
		addEndpointOrder("availablesap", "managedelement");
		addEndpointOrder("conformantstandard", "managedelement");
		addEndpointOrder("filter", "handler");
		addEndpointOrder("owningElement", "ownedElement");
		addEndpointOrder("managedelement", "policyset");
		addEndpointOrder("logicaldevice", "logicalport");
		addEndpointOrder("logicaldevice", "protocolendpoint", "storagehardwareid");
		addEndpointOrder("initiator", "logicalunit", "target");
	}
	
	private static void addEndpointOrder(String a1, String a2) {
		addEndpointOrder(a1, a2, null);
	}
	/**
	 * Lowercasing here and in the lookups makes endpoint matching case-insensitive. A null a3
	 * leaves a two-name entry, which can match only two-property associations.
	 */
	private static void addEndpointOrder(String a1, String a2, String a3) {
		Set<String> order;
		order = new LinkedHashSet<String>();
		order.add(a1.toLowerCase());
		order.add(a2.toLowerCase());
		if (a3 != null)
			order.add(a3.toLowerCase());
		endpointOrder.add(order);
	}

	/**
	 * Keys the given properties by lowercased name and searches for the entry whose name set
	 * equals those keys, then returns the properties in that entry's order. For example,
	 * properties Dependent and Antecedent become keys {dependent, antecedent}, which match the
	 * entry [antecedent, dependent], so the result is [Antecedent, Dependent]. When nothing
	 * matches, it logs through the deduper and returns the inputs as given, with a possibly null
	 * third element.
	 */
	public static CIMProperty<?>[] getAntecedentAndDependent (
			PrintDeduper deduper,
			CIMInstance assoc, CIMProperty<?> cimProp1, CIMProperty<?> cimProp2, CIMProperty<?> cimProp3) {
		Map<String, CIMProperty<?>> pmap = new HashMap<String, CIMProperty<?>>();
		pmap.put(cimProp1.getName().toLowerCase(), cimProp1);
		pmap.put(cimProp2.getName().toLowerCase(), cimProp2);
		if (cimProp3 != null) {
			pmap.put(cimProp3.getName().toLowerCase(), cimProp3);
		}

		// Equality requires exactly the same names. If two inputs share a lowercased name, the map
		// has fewer keys, and the search falls through to the warning.
		for (Set<String> lhs : endpointOrder) {
			if (lhs.equals(pmap.keySet())) {
				List<CIMProperty<?>> order = new ArrayList<CIMProperty<?>>();
				for (String k : lhs) {
					order.add(pmap.get(k));
				}
				return order.toArray(new CIMProperty[]{});
			}
		}
		deduper.warn(LoggerFactory.getLogger(SmisUtil.class), "Unhandled (" + assoc.getClassName() + "): " + cimProp1 + " / " + cimProp2 + " / " + cimProp3 + " (" + cimProp1.getName().toLowerCase() + "/" + cimProp2.getName().toLowerCase() + (cimProp3 != null ? ("/" + cimProp3.getName().toLowerCase()) : "") + ")");
		return new CIMProperty[] {cimProp1, cimProp2, cimProp3};
	}

	/**
	 * Shared across threads. Every read and write happens inside the synchronized block, so each
	 * short name is resolved at most once.
	 */
	private static Map<String, Constructor<? extends AssociationClass>> associationConstructorCache =
			new HashMap<String, Constructor<? extends AssociationClass>>();
	@SuppressWarnings("unchecked")
	public static <T extends AssociationClass> Constructor<T> getAssociationInstanceConstructor(final String shortName) throws Exception {
		Constructor<? extends AssociationClass> c = null;
		synchronized (associationConstructorCache) {
			c = associationConstructorCache.get(shortName);
			if (c == null) {
				Class<? extends AssociationClass> assocClass = ModelClasses.getAssociationClassByName(shortName);
				if (assocClass == null) {
					throw new IllegalArgumentException("No model association class found for: " + shortName);
				}
				c = (Constructor<? extends AssociationClass>) assocClass.getDeclaredConstructors()[0];
				associationConstructorCache.put(shortName, c);
		    }
		}
		
		return (Constructor<T>)c;
    }

	/**
	 * Puts the class's own name first, followed by the names from getParentClassNames in the order
	 * given. The LinkedHashSet keeps that order and drops repeats. The best-match methods try
	 * names in this order, so the most specific name that has a model class wins.
	 */
	public static Set<String> getClassHierarchy(SmisCimClass scc) {
		Set<String> set = new LinkedHashSet<String>();
	    set.add(scc.getClassName());
		set.addAll(scc.getParentClassNames());
		return set;
	}
	
	/**
	 * Returns a fresh copy of getClassHierarchy with the same ordering, so the caller may modify
	 * it.
	 */
	public static Set<String> getClassHierarchyAsString(SmisCimClass scc) {
		Set<String> set = new LinkedHashSet<String>();
		set.addAll(getClassHierarchy(scc));
		return set;
	}
	
	/**
	 * Same scan and matching rules as doesAssocExist, but returns the first matching association
	 * instead of a flag, or null when none matches.
	 */
	public static AssociationClass getExistingAssoc(ManagedElement mOrig, ManagedElement mNew, Class<? extends AssociationClass> assoc) {
		for (AssociationClass assoc1 : mOrig.getAssociations()) {
			if (assoc == null || assoc.equals(assoc1.getClass()))
			{
				if (Objects.equals(assoc1.getOtherEnd(mOrig), mNew)) {
					return assoc1;
				}
			}
		}
		return null;
	}

	/**
	 * Walks getClassHierarchy in order, so the class itself is returned if its name starts with
	 * "CIM_". Returns null when no name in the hierarchy has that prefix.
	 */
	public static String getFirstCIMParentClassName(SmisCimClass scc) {
		for (String s : getClassHierarchy(scc)) {
			if (s.startsWith("CIM_")) {
				return s;
			}
		}
		return null;
	}

	/**
	 * The full object path string serves as the model instance ID. The element overload of
	 * instantiate sets it before copying attributes.
	 */
	public static String getInstanceId(CIMInstance cimInstance) {
		if (cimInstance == null) {
			return null;
		}
		return cimInstance.getObjectPath().toString();
	}

	/**
	 * Keyed by the simple class name with one leading run of letters and digits plus an underscore
	 * removed, for example "CIM_Dependency" becomes "Dependency". The same stripping is applied on
	 * lookup, so any prefixed CIM name with the same suffix finds the same model class. When two
	 * classes strip to the same key, the later one replaces the earlier.
	 */
	private static HashMap<String, Class<? extends AssociationClass>> islAssocs =
			new HashMap<String, Class<? extends AssociationClass>>();
	static {
		for (Class<? extends AssociationClass> c : ModelSummary.associationClasses()) {
			islAssocs.put(c.getSimpleName().replaceAll("^[A-Za-z0-9]+_", ""), c);
		}
	}
	/**
	 * Returns null when no association class has the stripped name. s must be non-null.
	 */
	public static Class<? extends AssociationClass> getIslAssoc(String s) {
		return islAssocs.get(s.replaceAll("^[A-Za-z0-9]+_", ""));
	}
	
	/**
	 * Returns the first name in iteration order that resolves, so with a getClassHierarchy set the
	 * instance's own class is preferred over its parents. Returns null if none resolves.
	 */
	public static Class<? extends AssociationClass> getIslAssocBestMatch(Set<String> classNames) {
		for (String className : classNames) {
			Class<? extends AssociationClass> islAssoc = getIslAssoc(className);
			if (islAssoc != null) {
				return islAssoc;
			}
		}
		return null;
	}

	private static HashMap<String, Class<? extends ManagedElement>> islClasses =
			new HashMap<String, Class<? extends ManagedElement>>();
	static {
		for (Class<? extends ManagedElement> c : ModelSummary.elementClasses()) {
			// Same stripping rule as islAssocs, applied to the element classes from ModelSummary.
			islClasses.put(c.getSimpleName().replaceAll("^[A-Za-z0-9]+_", ""), c);
		}
	}
	public static Class<? extends ManagedElement> getIslClass(String s) {
		return islClasses.get(s.replaceAll("^[A-Za-z0-9]+_", ""));
	}

	/**
	 * Walks the names in order and resolves each through getIslClass, then adjusts some results. A
	 * ProtocolController match is passed over so a later name can match. Capabilities,
	 * LogicalElement, StatisticalData, Service, Collection and SettingData are replaced by the
	 * specific classes chosen below. A Privilege match is passed over when the instance class name
	 * contains the given substring.
	 */
	public static Class<? extends ManagedElement> getIslClassBestMatch(CIMInstance cimInstance, Set<String> classNames) {
		for (String className : classNames) {
			Class<? extends ManagedElement> islClass = getIslClass(className);
			if (islClass != null && islClass.equals(ProtocolController.class)) {
				continue; // ProtocolController is skipped
			} else if (islClass != null && islClass.equals(Capabilities.class)) {
				islClass = EnabledLogicalElementCapabilities.class; // use more specific class
			} else if (islClass != null && islClass.equals(LogicalElement.class)) {
				islClass = SoftwareElement.class; // use more specific class
			} else if (islClass != null && islClass.equals(StatisticalData.class)) {
				islClass = CIMOMStatisticalData.class;
			} else if (islClass != null && islClass.equals(Service.class)) {
				islClass = ObjectManager.class;
			} else if (islClass != null && islClass.equals(Collection.class)) {
				islClass = ConcreteCollection.class;
			} else if (islClass != null && islClass.equals(Privilege.class)) {
				// The check lowercases the instance class name, so the substring matches in any
				// case. cimInstance must be non-null on this path.
				if (cimInstance.getClassName().toLowerCase().contains("clar_privilege")) {
					continue;
				}
			} else if (islClass != null && islClass.equals(FileShare.class)) {
				// Narrows a FileShare match by InstanceID, compared case-insensitively. For
				// example, "X:CIFS:7" gives CIFSShare and "x:nfs:2" gives NFSShare. A missing or
				// non-string InstanceID, or one containing neither marker, keeps FileShare.
				CIMProperty<?> instanceId = cimInstance.getProperty("InstanceID");
				if (instanceId != null && instanceId.getValue() instanceof String) {
					if (((String)instanceId.getValue()).toLowerCase().contains(":cifs:")) {
						islClass = CIFSShare.class;
					} else if (((String)instanceId.getValue()).toLowerCase().contains(":nfs:")) {
						islClass = NFSShare.class;
					}
				}
			} else if (islClass != null && islClass.equals(SettingData.class)) {
				islClass = StorageSetting.class;
			}
			if (islClass != null) {
				return islClass;
			}
		}
		return null;
	}

	/**
	 * Groups the string RegisteredVersion values by RegisteredName, with both levels sorted by
	 * TreeMap and TreeSet. Each name becomes one "name (v1, v2)" string. For example, Array 1.4,
	 * Array 1.5 and Server 1.2 give {"Array (1.4, 1.5)", "Server (1.2)"}. Profiles that lack
	 * either string property are ignored. Sorting is lexicographic, so "1.10" comes before "1.9".
	 */
	public static Set<String> getRegisteredProfileNames(SmisCache cache) {
		Map<String, Set<String>> map = new TreeMap<String, Set<String>>();
		for (CIMInstance i : getRegisteredProfiles(cache)) {
			CIMProperty<?> nameProperty = i.getProperty("RegisteredName");
			CIMProperty<?> versionProperty = i.getProperty("RegisteredVersion");
			String name = null, version = null;
			if (nameProperty != null && nameProperty.getValue() != null && nameProperty.getDataType().equals(CIMDataType.STRING_T)) {
				name = (String)nameProperty.getValue();
			}
			if (versionProperty != null && versionProperty.getValue() != null && versionProperty.getDataType().equals(CIMDataType.STRING_T)) {
				version = (String)versionProperty.getValue();
			}
			
			if (name != null && version != null) {
				Set<String> versionSet = map.get(name);
				if (versionSet == null) {
					versionSet = new TreeSet<String>();
					map.put(name, versionSet);
				}
				versionSet.add(version);
			}
		}

		Set<String> result = new TreeSet<String>();
		for (Map.Entry<String, Set<String>> entry: map.entrySet()) {
			String k = entry.getKey();
			Set<String> vset = entry.getValue();
			String s = k + " (";
			for (String v : vset) {
				s += v + ", ";
			}
			// Every version set holds at least one entry, so the built string always ends in ", ",
			// and this replaces that last separator with the closing parenthesis.
			s = s.replaceAll(", $", ")");
			result.add(s);
		}
		
		return result;
	}
	
	/**
	 * Reads CIM_RegisteredProfile instances from the namespace named "interop". Returns an empty
	 * list rather than null when the namespace or the class is absent.
	 */
	public static List<CIMInstance> getRegisteredProfiles(SmisCache cache) {
		SmisNamespace ns = cache.getNamespace("interop");
		if (ns != null){
			SmisCimClass scc = ns.findCimClass("CIM_RegisteredProfile");
			if (scc != null) {
				return scc.getInstances(true);
			}
		}
		return new ArrayList<CIMInstance>();
	}
	
	@SuppressWarnings("unchecked")
	public static AssociationClass instantiate(PrintDeduper deduper, SmisNamespace smisNamespace, CIMInstance cimInstance, ManagedElement cimMo1, ManagedElement cimMo2, CachingModelInstanceImpl mimi) {
		AssociationClass assoc = null;

		SmisCimClass scc = smisNamespace.findCimClass(cimInstance.getClassName());
		Set<String> parents = getClassHierarchy(scc);
		Class<? extends AssociationClass> ic = getIslAssocBestMatch(parents);
		
		if (ic == null) {
			deduper.warn(LoggerFactory.getLogger(SmisUtil.class), "Assoc '" + cimInstance.getClassName() + "' has no matching CIM class.");
		} else {
			if (Modifier.isAbstract(ic.getModifiers())) {
				deduper.warn(LoggerFactory.getLogger(SmisUtil.class), "Assoc '" + cimInstance.getClassName() + "' is abstract type '" + ic + "'.");
			} else {
				try {
					assoc = cimMo1.addOutAssociation(cimMo2, ic);
				} catch (Exception e) {
					deduper.warn(LoggerFactory.getLogger(SmisUtil.class), "Assoc '" + cimInstance.getClassName() + "' failed as type '" + ic.getSimpleName() + "'. End1: " + cimMo1 + " / End2: " + cimMo2, e);
				}
			}
		}
		
		// The fallback first checks for an association of any type between the two ends. If one
		// exists, it logs and returns null. Otherwise it links them with the generic
		// hosted-dependency association.
		if (assoc == null) {
			if (doesAssocExist(cimMo1, cimMo2, null)) {
				deduper.warn(LoggerFactory.getLogger(SmisUtil.class), "Assoc '" + cimInstance.getObjectPath() + "' skipped.");
				return null;
			}
		    assoc = cimMo1.assocAddHostedDependencyDependent(cimMo2); // fall back to a generic association
		}
		
	    // Both the resolved association and the fallback association receive the instance's
	    // property values.
	    if (assoc != null) {
		    populateAttributes(deduper, cimInstance, assoc);
	    }
	    
		return assoc;
	}

	/**
	 * The ID joins the three ends' instance IDs with "|", for example "a|b|c". The same ends in
	 * the same order therefore reuse the existing collection, while another order builds a new one.
	 */
	public static ManagedElement instantiateThreeWayElement(PrintDeduper deduper, SmisNamespace smisNamespace, CIMInstance cimInstance, ManagedElement cimMo1, ManagedElement cimMo2, ManagedElement cimMo3, CachingModelInstanceImpl mimi) {
		String instanceId = cimMo1.getInstanceID();
		instanceId += "|" + cimMo2.getInstanceID();
		instanceId += "|" + cimMo3.getInstanceID();
		// The lookup uses the joined ID in the cache. A hit returns the existing collection
		// without adding its associations again.
		ConcreteCollection col = (ConcreteCollection)mimi.getElement(ConcreteCollection.class, instanceId);
		if (col != null) {
			return col;
		} else {
			// A new collection takes the CIM class name as its element name and is tied to each of
			// the three ends through the same generic association that instantiate uses as its
			// fallback.
			col = new ConcreteCollection(mimi);
			col.setInstanceID(instanceId);
			col.setElementName(cimInstance.getClassName());
			col.assocAddHostedDependencyDependent(cimMo1);
			col.assocAddHostedDependencyDependent(cimMo2);
			col.assocAddHostedDependencyDependent(cimMo3);
			return col;
		}
	}
	
	/**
	 * Builds the model element through the resolved class's public constructor that takes a
	 * ModelInstance, and sets its instance ID to the object path. A reflection failure is logged
	 * as an error and yields null. The class hierarchy comes from looking up the instance's own
	 * class name. The scc argument supplies only the parentClass custom attribute, and only when
	 * scc is non-null.
	 */
	public static ManagedElement instantiate(PrintDeduper deduper, SmisNamespace smisNamespace, SmisCimClass scc, CIMInstance cimInstance, String name, CachingModelInstanceImpl ci) {
		ManagedElement mo = null;
		SmisCimClass cimClass = smisNamespace.findCimClass(cimInstance.getClassName());
		Set<String> parents = getClassHierarchy(cimClass);
		Constructor<?> c = null;
		Class<? extends ManagedElement> ic = getIslClassBestMatch(cimInstance, parents);
		
		if (ic == null) {
			deduper.warn(LoggerFactory.getLogger(SmisUtil.class), "Element '" + cimInstance.getClassName() + "' skipped, has no matching CIM class.");
		} else {
			if (Modifier.isAbstract(ic.getModifiers())) {
				deduper.warn(LoggerFactory.getLogger(SmisUtil.class), "Element '" + cimInstance.getClassName() + "' skipped, is abstract type '" + ic  + "'.");
			} else {
				try {
					c = ic.getConstructor(ModelInstance.class);
					mo = (ManagedElement)c.newInstance(ci);
					// The ID must be set here because the element overload of populateAttributes
					// skips the InstanceID property, so this path-based value is kept.
					mo.setInstanceID(getInstanceId(cimInstance));
				} catch (Exception e) {
					deduper.error(LoggerFactory.getLogger(SmisUtil.class), "Element '" + cimInstance.getClassName() + "' failed as type '" + ic + "'. Constructor: " + c, e);
				}
			}
		}
		
		if (mo != null) {
			mo.setElementName(cimInstance.getClassName());
			mo.setCustomAttribute("namespace", smisNamespace.getName());
			if (scc != null) {
			    mo.setCustomAttribute("parentClass", scc.getParentClassName());
			}
		    populateAttributes(deduper, cimInstance, mo);
		}

		return mo;
	}
	
	/**
	 * Only two-name entries can match here, since the key set has exactly two names. Case and
	 * order are ignored, as in getAntecedentAndDependent.
	 */
	public static boolean isHandledAssoc(CIMProperty<?> cimProp1, CIMProperty<?> cimProp2) {
		Map<String, CIMProperty<?>> pmap = new HashMap<String, CIMProperty<?>>();
		pmap.put(cimProp1.getName().toLowerCase(), cimProp1);
		pmap.put(cimProp2.getName().toLowerCase(), cimProp2);

		if (endpointOrder.contains(pmap.keySet())) {
			return true;
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	public static AssociationClass populateAttributes(PrintDeduper deduper, CIMInstance cimInstance, AssociationClass assoc) {
		if (assoc == null || cimInstance == null) {
			return assoc;
		}
		
		CIMProperty<?>[] strProps = cimInstance.getProperties();
		int cnt = 0;
		if (strProps != null && strProps.length > MAX_PROP_COUNT) {
			LoggerFactory.getLogger(SmisUtil.class).warn("Assoc has " + strProps.length + " properties (MAX=" + MAX_PROP_COUNT + "): " + assoc);
		}
		for (CIMProperty<?> cp : strProps) {
			if (cp.getValue() == null) {
				continue;
			}
			if (isBlackListedProperty(cp.getName())) {
				continue;
			}
			// The counter rises before the cap check and counts declared and undeclared properties
			// alike. So once MAX_PROP_COUNT properties have been counted, every later property is
			// ignored.
			cnt++;
			if (cnt <= MAX_PROP_COUNT) {
				String mc = cp.getName().substring(0, 1).toLowerCase() + cp.getName().substring(1);
				Class<?> propertyInfo = ModelUtil.getAssocPropertyType(assoc.getClass(), mc);
				Class<?> propertyGenericInfo = ModelUtil.getGenericAssocPropertyType(assoc.getClass(), mc);
				try {
					if (propertyInfo != null) {
						Object o = toProperty(deduper, mc, propertyInfo, propertyGenericInfo, cp);
						if (o != null) {
							assoc.setProperty(mc, o);
						}
					}
				} catch (Exception e) {
					// A failure converting or setting one property is logged, and the loop moves
					// on to the next property.
					deduper.warn(LoggerFactory.getLogger(SmisUtil.class), "Attribute '" + mc + "' = '" + cp.getValue() + "' failed on " + assoc + ": " + e.getMessage());
				}
			}
		}
		return assoc;
	}

	@SuppressWarnings("unchecked")
	public static void trimAndTruncateAttributes(ManagedElement mo, boolean isCustom, String mc, Object value) {
		if (value == null || mc == null || mo == null) {
			return;
		} else {
			if (value instanceof String) {
				String s = (String)value;
				int maxSize = 8000;
				if (s.length() > maxSize) {
					s = s.substring(0, maxSize) + "...";
				}
				value = s.trim();
			}
			
			if (isCustom) {
				mo.setCustomAttribute(mc, value);
			} else {
				mo.setProperty(mc, value);
			}
		}
	}
	
	private static boolean isBlackListedProperty(String mc) {
		// A null name counts as blacklisted, so callers skip the property.
		if (mc == null) { return true; }
		for (String s : blackListedPropertyPrefixes) {
			if (mc.startsWith(s)) {
				return true;
			}
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	public static ManagedElement populateAttributes(PrintDeduper deduper, CIMInstance cimInstance, ManagedElement mo) {
		if (mo == null || cimInstance == null) {
			return mo;
		}
		CIMProperty<?>[] strProps = cimInstance.getProperties();
		if (strProps != null && strProps.length > MAX_PROP_COUNT) {
			LoggerFactory.getLogger(SmisUtil.class).warn("element has " + strProps.length + " properties (MAX=" + MAX_PROP_COUNT + "): " + mo);
		}
		int cnt = 0;
		for (CIMProperty<?> cp : strProps) {
			
			if (isBlackListedProperty(cp.getName())) {
				continue;
			}
			
		   if (cp.getName().toLowerCase().equals("instanceid")) {
			   // instanceid already set by instantiate above
			   continue;
		   }

		   if (cp.getValue() == null) {
			   continue;
		   }
		   
		   String mc = cp.getName().substring(0, 1).toLowerCase() + cp.getName().substring(1);
		   Class<?> propertyClass = ModelUtil.getPropertyType(mo.getClass(), mc);
		   Class<?> propertyClassGeneric = ModelUtil.getGenericPropertyType(mo.getClass(), mc);
		   try {
			   if (propertyClass != null) {
				   Object o = toProperty(deduper, mc, propertyClass, propertyClassGeneric, cp);
				   trimAndTruncateAttributes(mo, false, mc, o);
				} else {
					cnt++;
					if (cnt <= MAX_PROP_COUNT) {
						Object o = toCustomProperty(deduper, mc, cp);
						trimAndTruncateAttributes(mo, true, mc, o);
					}
				}
			} catch (Exception e) {
				// A per-property failure, such as a NumberFormatException from toProperty, is
				// logged here, and the remaining properties are still copied.
				deduper.warn(LoggerFactory.getLogger(SmisUtil.class), "Attribute '" + mc + "' = '" + cp.getValue() + "' failed on " + mo + ": " + e.getMessage());
			}
		 }
		return mo;
	}
	
	/**
	 * Maps the CIM type to a plain Java value for a custom attribute. Strings stay strings,
	 * datetimes become their datetime string, and booleans stay booleans. Every signed and
	 * unsigned integer scalar is widened to long. String, boolean and integer arrays become lists.
	 * Any other type, such as reals or references, is logged and yields null.
	 */
	public static Object toCustomProperty(PrintDeduper deduper, String mc, CIMProperty<?> cp) {
		if (cp == null || cp.getName() == null || cp.getDataType() == null) {
			return null;
		}
		if (cp.getDataType().equals(CIMDataType.STRING_T)) {
			return cp.getValue().toString();
		} else if (cp.getDataType().equals(CIMDataType.STRING_ARRAY_T)) {
			return toStringList(cp);
		} else if (cp.getDataType().equals(CIMDataType.DATETIME_T)){
			return ((CIMDateTime)cp.getValue()).getDateTimeString();
		} else if (cp.getDataType().equals(CIMDataType.BOOLEAN_T)){
			return (Boolean)cp.getValue();
		} else if (cp.getDataType().equals(CIMDataType.BOOLEAN_ARRAY_T)){
			return toBooleanList(cp);
		} else if (cp.getDataType().equals(CIMDataType.UINT64_T)
				|| cp.getDataType().equals(CIMDataType.UINT32_T)
				|| cp.getDataType().equals(CIMDataType.UINT16_T)
				|| cp.getDataType().equals(CIMDataType.UINT8_T)) {
			return ((Number)cp.getValue()).longValue();
		} else if (cp.getDataType().equals(CIMDataType.SINT64_T)
				|| cp.getDataType().equals(CIMDataType.SINT32_T)
				|| cp.getDataType().equals(CIMDataType.SINT16_T)
				|| cp.getDataType().equals(CIMDataType.SINT8_T)) {
			return ((Number)cp.getValue()).longValue();
		} else if (cp.getDataType().equals(CIMDataType.UINT64_ARRAY_T)
				|| cp.getDataType().equals(CIMDataType.UINT32_ARRAY_T)
				|| cp.getDataType().equals(CIMDataType.UINT16_ARRAY_T)
				|| cp.getDataType().equals(CIMDataType.UINT8_ARRAY_T)) {
			return toLongList(cp);
		} else if (cp.getDataType().equals(CIMDataType.SINT64_ARRAY_T)
				|| cp.getDataType().equals(CIMDataType.SINT32_ARRAY_T)
				|| cp.getDataType().equals(CIMDataType.SINT16_ARRAY_T)
				|| cp.getDataType().equals(CIMDataType.SINT8_ARRAY_T)) {
			return toLongList(cp);
		} else {
			deduper.warn(LoggerFactory.getLogger(SmisUtil.class), "Unhandled: " + mc + " / " + cp.getDataType() + " / " + cp);
			return null;
		}
	}

	/**
	 * Accepts only unsigned integer array types and narrows each Number element with intValue.
	 * Non-Number elements are dropped. A null value, another type, or an empty result gives null.
	 */
	public static List<Integer> toIntList(CIMProperty<?> cp) {
		if (cp.getValue() != null && (
				cp.getDataType().equals(CIMDataType.UINT16_ARRAY_T)
				|| cp.getDataType().equals(CIMDataType.UINT32_ARRAY_T)
				|| cp.getDataType().equals(CIMDataType.UINT64_ARRAY_T)
				|| cp.getDataType().equals(CIMDataType.UINT8_ARRAY_T)))
		{
			List<Integer> list = new ArrayList<Integer>();
			for (Object o : (Object[])cp.getValue()) {
				if (o instanceof Number) {
					list.add(((Number)o).intValue());
				}
			}
			if (!list.isEmpty()) { return list; }
		}
		return null;
	}

	/**
	 * Keeps only the Boolean elements of a boolean array. Another type, a null value or an empty
	 * result gives null.
	 */
	public static List<Boolean> toBooleanList(CIMProperty<?> cp) {
		if (cp.getValue() != null && cp.getDataType().equals(CIMDataType.BOOLEAN_ARRAY_T))
		{
			List<Boolean> list = new ArrayList<Boolean>();
			for (Object o : (Object[])cp.getValue()) {
				if (o instanceof Boolean) {
					list.add((Boolean)o);
				}
			}
			if (!list.isEmpty()) { return list; }
		}
		return null;
	}

	/**
	 * Converts the unsigned and signed integer array types. Non-Number entries are dropped and an
	 * empty result gives null.
	 */
	public static List<Long> toLongList(CIMProperty<?> cp) {
		if (cp.getValue() != null && (
				cp.getDataType().equals(CIMDataType.UINT16_ARRAY_T)
				|| cp.getDataType().equals(CIMDataType.UINT32_ARRAY_T)
				|| cp.getDataType().equals(CIMDataType.UINT64_ARRAY_T)
				|| cp.getDataType().equals(CIMDataType.UINT8_ARRAY_T)
				|| cp.getDataType().equals(CIMDataType.SINT16_ARRAY_T)
				|| cp.getDataType().equals(CIMDataType.SINT32_ARRAY_T)
				|| cp.getDataType().equals(CIMDataType.SINT64_ARRAY_T)
				|| cp.getDataType().equals(CIMDataType.SINT8_ARRAY_T)))
		{
			List<Long> list = new ArrayList<Long>();
			for (Object o : (Object[])cp.getValue()) {
				if (o instanceof Number) {
					list.add(((Number)o).longValue());
				}
			}
			if (!list.isEmpty()) { return list; }
		}
		return null;
	}
	
	/**
	 * Converts a CIM value into the Java type of the model property. Any value whose string form
	 * equals the marker constant yields null first. Long, Integer and Float are parsed from the
	 * value's string form, and for arrays from the first non-null element, for example uint16[]
	 * {null, 7, 9} gives 7. A value outside the target range throws NumberFormatException, which
	 * the callers catch. Every combination not handled below reaches the warning and returns null.
	 */
	public static Object toProperty(PrintDeduper deduper, String mc, Class<?> propertyClass, Class<?> propertyGenericClass, CIMProperty<?> cp) {
		
		if (cp == null || cp.getName() == null) {
			return null;
		} else {
			CIMDataType cimType = cp.getDataType();
			
			// max uint64 value marks an unset property
			if (cp != null && cp.getValue() != null) {
				if (cp.getValue().toString().equals("18446744073709551615")) {
					return null;
				}
			}

			// A null property class takes this empty branch and falls through to the warning and a
			// null result.
			if (propertyClass == null) {
			} else if (propertyClass.equals(String.class)) {
				if (cimType.equals(CIMDataType.STRING_T)) {
					return cp.getValue().toString();
				} else if (cimType.equals(CIMDataType.DATETIME_T)){
					return ((CIMDateTime)cp.getValue()).getDateTimeString();
				}
			} else if (propertyClass.equals(Long.class)) {
				// An array whose elements are all null leaves this loop without returning, so the
				// call ends in the warning and null.
				if (!cp.getValue().getClass().isArray()) {
					return Long.parseLong(cp.getValue().toString());
				}
				else {
					for (Object obj : (Object[])cp.getValue()) {
						if (obj != null) {
							return Long.parseLong(obj.toString());
						}
					}
				}
			} else if (propertyClass.equals(Integer.class)) {
				if (!cp.getValue().getClass().isArray()) {
					return Integer.parseInt(cp.getValue().toString());
				}
				else {
					for (Object obj : (Object[])cp.getValue()) {
						if (obj != null) {
							return Integer.parseInt(obj.toString());
						}
					}
				}
			} else if (propertyClass.equals(Float.class)){
				if (!cp.getValue().getClass().isArray()) {
					return Float.parseFloat(cp.getValue().toString());
				}
				else {
					for (Object obj : (Object[])cp.getValue()) {
						if (obj != null) {
							return Float.parseFloat(obj.toString());
						}
					}
				}
			} else if (propertyClass.equals(Boolean.class)) {
				if (cimType.equals(CIMDataType.BOOLEAN_T)){
					return (Boolean)cp.getValue();
				}
			} else if (propertyClass.equals(List.class) || propertyClass.equals(Set.class)) {
				// List and Set properties are chosen by element type. For Set, results are copied
				// into a HashSet, which drops duplicates and order. A Long element type accepts
				// only unsigned arrays, and a String element type accepts any array through
				// toStringList.
				boolean isSet = propertyClass.equals(Set.class);
				if (Integer.class.equals(propertyGenericClass)) {
					if (cimType.equals(CIMDataType.UINT64_ARRAY_T)
							|| cimType.equals(CIMDataType.UINT32_ARRAY_T)
							|| cimType.equals(CIMDataType.UINT16_ARRAY_T)
							|| cimType.equals(CIMDataType.UINT8_ARRAY_T)) {
						List<Integer> list = toIntList(cp);
						if (list != null && isSet) { return new HashSet<Integer>(list); }
						else { return list; }
					} else if ((cimType.equals(CIMDataType.UINT64_T)
							|| cimType.equals(CIMDataType.UINT32_T)
							|| cimType.equals(CIMDataType.UINT16_T)
							|| cimType.equals(CIMDataType.UINT8_T)) && cp.getValue() instanceof Number)
					{
						// A single unsigned scalar becomes a one-element fixed-size list, for
						// example 5 becomes [5], so this list is never null.
						List<Integer> list = Arrays.asList(((Number)cp.getValue()).intValue());
						if (list != null && isSet) { return new HashSet<Integer>(list); }
						else { return list; }
					}
				} else if (Long.class.equals(propertyGenericClass)) {
					if (cimType.equals(CIMDataType.UINT64_ARRAY_T)
							|| cimType.equals(CIMDataType.UINT32_ARRAY_T)
							|| cimType.equals(CIMDataType.UINT16_ARRAY_T)
							|| cimType.equals(CIMDataType.UINT8_ARRAY_T)) {
						List<Long> list = toLongList(cp);
						if (list != null && isSet) { return new HashSet<Long>(list); }
						else { return list; }
					}
				} else if (String.class.equals(propertyGenericClass)) {
					List<String> list = toStringList(cp);
					if (list != null && isSet) { return new HashSet<String>(list); }
					else { return list; }
				}
			}
			deduper.warn(LoggerFactory.getLogger(SmisUtil.class), "Unhandled: " + propertyClass + " / " + propertyGenericClass + " / " + cimType);
			return null;
		}
	}

	/**
	 * Accepts any array value whatever its CIM type. It drops null elements and trims each
	 * element's string form, so {" a ", null, "b"} gives ["a", "b"]. A non-array value, a null
	 * value or an empty result gives null.
	 */
	public static List<String> toStringList(CIMProperty<?> cp) {
		if (cp.getValue() != null && cp.getValue().getClass().isArray()) {
			List<String> list = new ArrayList<String>();
			for (Object o : (Object[])cp.getValue()) {
				if (o != null) {
					list.add(o.toString().trim());
				}
			}
			if (!list.isEmpty()) { return list; }
		}
		return null;
	}

}
