/*
 * Checks CIMClient against one provider and one connection shared by the whole class. They are
 * opened in connect and closed in close, after every test. The tests cover reference sharing
 * between enumerated instances and the debug timing log that follows a recursive path listing.
 */
package com.fennerix.discovery.probe.smis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.metricshub.wbem.javax.cim.CIMInstance;

import stub.SmisProviderStub;

public class CIMClientTest {
	static SmisProviderStub provider;
	static CIMClient client;

	@BeforeClass
	public static void connect() throws Exception {
		provider = SmisProviderStub.start(0, "admin", "secret", SmisProbeTest.SAMPLE, 0);
		client = new CIMClient("127.0.0.1", "admin", "secret");
		// Each test below assumes this connection succeeded.
		assertEquals(ProbeResult.Status.OK, client.connect(new Target("127.0.0.1"), provider.getPort(), 0, false, false).getStatus());
	}

	@AfterClass
	public static void close() {
		client.close();
		provider.stop();
	}

	@Test
	public void instancesReadWithEqualReferencesShareOnePathObject() throws Exception {
		List<CIMInstance> allocated = client.enumerateInstances("root/acme", "ACME_AllocatedFromStoragePool");
		assertEquals(3, allocated.size());
		// The same object is asserted, not just an equal one, so equal references read by the
		// client resolve to a single CIMObjectPath.
		assertSame(allocated.get(0).getPropertyValue("Antecedent"), allocated.get(1).getPropertyValue("Antecedent"));
		// Sharing reaches across calls: the pool's own path, from a later enumeration, is the very
		// object the associations point to.
		assertSame(allocated.get(0).getPropertyValue("Antecedent"),
				client.enumerateInstances("root/acme", "ACME_StoragePool").get(0).getObjectPath());
	}

	@Test
	public void pathListingIsTimedUnderItsOwnName() throws Exception {
		assertEquals(6, client.enumeratePathsRecursively("root/acme2", null, null).size());
		try (LogCapture log = new LogCapture(CIMClient.class)) {
			client.dumpDebugTiming();
			// The timing entry is named after the call and its arguments: namespace, null class
			// name as 'null', then 0.
			assertTrue(log.messages().toString(), log.messages().toString().contains("enumeratePathsRecursively 'root/acme2' / 'null' / 0:"));
		}
	}
}
