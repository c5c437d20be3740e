/*
 * Checks SmisUtil's rules on small CIM objects built in place: association end order, model class
 * choice, property conversion, and PrintDeduper's single logging of a repeated message. It also
 * checks how SmisNamespace builds a class tree and links association instances to the classes at
 * their ends.
 */
package com.fennerix.discovery.probe.smis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fennerix.cim.application.deploymentmodel.SoftwareElement;
import com.fennerix.cim.core.capabilities.EnabledLogicalElementCapabilities;
import com.fennerix.cim.system.fileelements.CIFSShare;
import com.fennerix.cim.system.fileelements.FileShare;
import com.fennerix.cim.system.fileelements.NFSShare;
import com.fennerix.discovery.probe.smis.tree.SmisCimClass;
import com.fennerix.discovery.probe.smis.tree.SmisNamespace;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.junit.Test;
import org.metricshub.wbem.javax.cim.CIMClass;
import org.metricshub.wbem.javax.cim.CIMDataType;
import org.metricshub.wbem.javax.cim.CIMDateTimeAbsolute;
import org.metricshub.wbem.javax.cim.CIMInstance;
import org.metricshub.wbem.javax.cim.CIMObjectPath;
import org.metricshub.wbem.javax.cim.CIMProperty;
import org.metricshub.wbem.javax.cim.UnsignedInteger16;
import org.metricshub.wbem.javax.cim.UnsignedInteger32;
import org.metricshub.wbem.javax.cim.UnsignedInteger64;

public class SmisRulesTest {
	/**
	 * A new deduper per test, so messages seen in one test don't silence another.
	 */
	private PrintDeduper deduper = new PrintDeduper();

	/**
	 * Every path built here lives in root/acme and has DeviceID as its only key.
	 */
	static CIMObjectPath path(String className, String key) {
		return new CIMObjectPath(null, null, null, "root/acme", className,
				new CIMProperty<?>[] { new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, key, true, false, null) });
	}

	/**
	 * The reference's data type names the target's class.
	 */
	static CIMProperty<CIMObjectPath> ref(String name, CIMObjectPath path) {
		return new CIMProperty<CIMObjectPath>(name, new CIMDataType(path.getObjectName()), path);
	}

	static CIMClass cimClass(String name, String superClass) {
		return new CIMClass(name, superClass, null, null, null);
	}

	@Test
	public void associationEndsComeInTheirRegisteredOrder() {
		CIMProperty<?> ant = ref("Antecedent", path("A", "a"));
		CIMProperty<?> dep = ref("dependent", path("B", "b"));
		CIMProperty<?> init = ref("Initiator", path("A", "a"));
		CIMProperty<?> lu = ref("LogicalUnit", path("B", "b"));
		CIMProperty<?> target = ref("Target", path("C", "c"));
		CIMInstance assoc = new CIMInstance(path("X_Assoc", "x"), new CIMProperty<?>[0]);

		// Ends passed as dependent then antecedent come back antecedent first. The lower-case
		// "dependent" is still put second, and with two ends the array has two slots.
		assertArrayEquals(new CIMProperty<?>[] { ant, dep }, SmisUtil.getAntecedentAndDependent(deduper, assoc, dep, ant, null));
		// The three ends of a path association come back as initiator, logical unit, target,
		// whatever order they were passed in.
		assertArrayEquals(new CIMProperty<?>[] { init, lu, target },
				SmisUtil.getAntecedentAndDependent(deduper, assoc, target, init, lu));
		// This pair is returned in the order given, in a three-slot array with null last.
		assertArrayEquals(new CIMProperty<?>[] { lu, ant, null }, SmisUtil.getAntecedentAndDependent(deduper, assoc, lu, ant, null));
	}

	/**
	 * The class names run from the instance's own class upward; LinkedHashSet keeps that order.
	 */
	private static Class<?> modelClass(String instanceId, String... classNames) {
		CIMInstance instance = new CIMInstance(path(classNames[0], "x"), new CIMProperty<?>[] {
				new CIMProperty<String>("InstanceID", CIMDataType.STRING_T, instanceId) });
		return SmisUtil.getIslClassBestMatch(instance, new LinkedHashSet<String>(List.of(classNames)));
	}

	@Test
	public void modelClassIsTheNearestMatchWithItsSubstitutions() {
		// The share kind comes from the InstanceID, and the match ignores case: "NFS" selects
		// NFSShare just as "cifs" selects CIFSShare.
		assertEquals(NFSShare.class, modelClass("ACME:NFS:s1", "ACME_FileShare", "CIM_FileShare"));
		assertEquals(CIFSShare.class, modelClass("ACME:cifs:s2", "ACME_FileShare"));
		// With neither marker the plain FileShare is used.
		assertEquals(FileShare.class, modelClass("ACME:s3", "ACME_FileShare"));
		// A protocol controller is given SoftwareElement, not the model class of either of its
		// listed ancestors.
		assertEquals(SoftwareElement.class, modelClass(null, "CIM_ProtocolController", "CIM_LogicalDevice", "CIM_LogicalElement"));
		assertEquals(EnabledLogicalElementCapabilities.class, modelClass(null, "ACME_Capabilities"));
		// Some known classes map to no model class at all, just as unknown ones do.
		assertNull(modelClass(null, "CLAR_Privilege"));
		assertNull(modelClass(null, "ACME_Unknown", "CIM_Unknown"));
	}

	@Test
	public void propertiesConvertToTheModelTypes() {
		CIMProperty<?> ushorts = new CIMProperty<UnsignedInteger16[]>("Ports", CIMDataType.UINT16_ARRAY_T,
				new UnsignedInteger16[] { new UnsignedInteger16(3), new UnsignedInteger16(3), new UnsignedInteger16(1) });
		// A uint16 array becomes a list of Integer in order, duplicates kept: [3, 3, 1].
		assertEquals(List.of(3, 3, 1), SmisUtil.toProperty(deduper, "ports", List.class, Integer.class, ushorts));
		// Asking for a Set collapses the duplicates to {3, 1}.
		assertEquals(Set.of(3, 1), SmisUtil.toProperty(deduper, "ports", Set.class, Integer.class, ushorts));
		// A single value asked for as a list is wrapped as a one-element list.
		assertEquals(List.of(7), SmisUtil.toProperty(deduper, "ports", List.class, Integer.class,
				new CIMProperty<UnsignedInteger32>("Port", CIMDataType.UINT32_T, new UnsignedInteger32(7))));
		// A scalar target taken from an array gets its first element, 3.
		assertEquals(3L, SmisUtil.toProperty(deduper, "ports", Long.class, null, ushorts));
		// 18446744073709551615 is above Long.MAX_VALUE, 9223372036854775807, so the value is
		// dropped as null rather than wrapped.
		assertNull(SmisUtil.toProperty(deduper, "size", Long.class, null, new CIMProperty<UnsignedInteger64>("Size",
				CIMDataType.UINT64_T, new UnsignedInteger64("18446744073709551615"))));
		// A numeric array is not turned into a String; the result is null.
		assertNull(SmisUtil.toProperty(deduper, "caption", String.class, null, ushorts));

		// Without a model type to aim at, a uint32 becomes a Long.
		assertEquals(7L, SmisUtil.toCustomProperty(deduper, "port",
				new CIMProperty<UnsignedInteger32>("Port", CIMDataType.UINT32_T, new UnsignedInteger32(7))));
		// Datetimes keep their CIM text form.
		assertEquals("20261216103000.000000+000", SmisUtil.toCustomProperty(deduper, "installDate",
				new CIMProperty<CIMDateTimeAbsolute>("InstallDate", CIMDataType.DATETIME_T,
						new CIMDateTimeAbsolute("20261216103000.000000+000"))));
		// String arrays are trimmed and lose null entries: [" a ", null, "b"] gives ["a", "b"].
		assertEquals(List.of("a", "b"), SmisUtil.toCustomProperty(deduper, "names",
				new CIMProperty<String[]>("Names", CIMDataType.STRING_ARRAY_T, new String[] { " a ", null, "b" })));
	}

	@Test
	public void deduperLogsErrorsAtErrorLevelOnce() {
		// Captures this test's own logger; the test relies on LoggerFactory writing through the
		// java.util.logging logger of the same class name.
		try (LogCapture log = new LogCapture(SmisRulesTest.class)) {
			Logger logger = LoggerFactory.getLogger(SmisRulesTest.class);
			deduper.error(logger, "failed", new IllegalStateException("closed"));
			deduper.error(logger, "failed", new IllegalStateException("closed"));
			deduper.warn(logger, "failed", new IllegalStateException("closed"));
			deduper.warn(logger, "other");
			// Only the first "failed" is logged; the repeat and the warning with the same text are
			// both swallowed.
			assertEquals(List.of("failed", "other"), log.messages());
			// The first record stays at SEVERE even though a warning with the same text followed.
			assertEquals(Level.SEVERE, log.records.get(0).getLevel());
			assertEquals(Level.WARNING, log.records.get(1).getLevel());
		}
	}

	@Test
	public void namespaceBuildsTheClassTreeAndLinksAssociationsToTheirEnds() {
		SmisNamespace ns = new SmisNamespace("root/acme");
		// Classes are added before their superclasses, and ACME_Orphan names a superclass that is
		// never added.
		ns.addClasses(List.of(cimClass("ACME_Volume", "CIM_LogicalElement"), cimClass("CIM_ManagedElement", null),
				cimClass("CIM_LogicalElement", "CIM_ManagedElement"), cimClass("CIM_Dependency", null),
				cimClass("ACME_Orphan", "CIM_Missing")));
		// Roots are the classes without a superclass plus those whose superclass is unknown.
		assertEquals(Set.of("ACME_Orphan", "CIM_Dependency", "CIM_ManagedElement"), ns.getRoots().keySet());
		SmisCimClass volume = ns.findCimClass("ACME_Volume");
		// Parent names cover all ancestors, not just the direct superclass.
		assertEquals(Set.of("CIM_LogicalElement", "CIM_ManagedElement"), volume.getParentClassNames());
		assertTrue(volume.isManagedElement());
		assertFalse(ns.findCimClass("CIM_Dependency").isManagedElement());
		// Child names with true reach all descendants, parents before their children.
		assertEquals(List.of("CIM_LogicalElement", "ACME_Volume"), ns.findCimClass("CIM_ManagedElement").getChildClassNames(true));

		CIMInstance vol = new CIMInstance(path("ACME_Volume", "v1"), new CIMProperty<?>[0]);
		CIMInstance dep = new CIMInstance(path("CIM_Dependency", "d1"), new CIMProperty<?>[] {
				ref("Antecedent", path("CIM_LogicalElement", "e1")), ref("Dependent", path("ACME_Volume", "v1")) });
		// The ACME_Unknown instance belongs to no known class and shows up in none of the lookups
		// below.
		ns.addInstances(List.of(vol, dep, new CIMInstance(path("ACME_Unknown", "u"), new CIMProperty<?>[0])));

		assertEquals(vol, ns.getInstance(path("ACME_Volume", "v1")));
		assertNull(ns.getInstance(path("ACME_Volume", "v2")));
		// The association is linked at the classes its references name and is seen again from the
		// root above them.
		assertEquals(Set.of(dep), ns.getRoots().get("CIM_ManagedElement").getAllAssociators());
		assertEquals(Set.of(dep), ns.findCimClass("CIM_LogicalElement").getAllAssociators());
		// true takes in instances of subclasses, so the root yields vol.
		assertEquals(List.of(vol), ns.getRoots().get("CIM_ManagedElement").getInstances(true));
		// false keeps only the class's own instances, and vol belongs to ACME_Volume.
		assertEquals(List.of(), ns.findCimClass("CIM_LogicalElement").getInstances(false));
		// Adding instances fills the existing class objects instead of replacing them.
		assertSame(volume, ns.findCimClass("ACME_Volume"));
	}
}
