/*
 * Checks that SmisProbe saves an SmisCache to its cache folder and reads it back, keyed by the
 * probe's target and an extra id. A cache with one namespace, a two-class tree and one instance is
 * saved under the null extra id. It is then loaded again and compared.
 */
package com.fennerix.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fennerix.discovery.probe.smis.SmisProbe;
import com.fennerix.discovery.probe.smis.tree.SmisCache;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.metricshub.wbem.javax.cim.CIMClass;
import org.metricshub.wbem.javax.cim.CIMDataType;
import org.metricshub.wbem.javax.cim.CIMInstance;
import org.metricshub.wbem.javax.cim.CIMObjectPath;
import org.metricshub.wbem.javax.cim.CIMProperty;

public class AbstractProbeTest {
	@Test
	public void cacheIsSavedAndLoadedPerTargetAndExtraId() throws Exception {
		SmisProbe probe = new SmisProbe();
		// The temporary folder is new for every run, so nothing is cached before the first save.
		probe.init(new Target("10.1.2.3"), List.of(), Files.createTempDirectory("cache").toFile(), null);
		CIMProperty<?>[] keys = { new CIMProperty<String>("DeviceID", CIMDataType.STRING_T, "vol1", true, false, null) };
		CIMObjectPath path = new CIMObjectPath(null, null, null, "root/acme", "ACME_Volume", keys);
		SmisCache cache = new SmisCache();
		cache.initNameSpaceClasses("root/acme", List.of(new CIMClass("CIM_ManagedElement", null, null, null, null),
				new CIMClass("ACME_Volume", "CIM_ManagedElement", null, null, null)));
		cache.addNameSpaceInstances("root/acme", List.of(new CIMInstance(path, keys)));

		// Loading before any save yields null rather than an empty cache.
		assertNull(probe.loadCache(SmisCache.class, null));
		probe.saveCache(cache, null);

		SmisCache loaded = probe.loadCache(SmisCache.class, null);
		// The instance is found again by an equal path, and the class tree survives the round
		// trip.
		assertEquals("vol1", loaded.getNamespace("root/acme").getInstance(path).getPropertyValue("DeviceID"));
		assertEquals(List.of("ACME_Volume"), loaded.getNamespace("root/acme").findCimClass("CIM_ManagedElement").getChildClassNames(true));
		// The same target under another extra id reads a different cache entry, and none was saved
		// there.
		assertNull(probe.loadCache(SmisCache.class, "other"));
	}
}
