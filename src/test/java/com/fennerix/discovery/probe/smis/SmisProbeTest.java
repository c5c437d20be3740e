/*
 * Runs SmisProbe's credential test and full probe against providers on the local host. Most tests
 * use the shared provider on the sample repository. Others start their own: a minimal repository,
 * one already stopped, or one given 100 as its last argument instead of 0. Each probe reports
 * through a listener into reports, which tests read by position. All probes made in one test share
 * a temporary cache folder, which lets a second probe find what the first one saved.
 */
package com.fennerix.discovery.probe.smis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fennerix.cim.core.collection.ConcreteCollection;
import com.fennerix.cim.core.coreelements.HostedDependency;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.cim.system.fileelements.CIFSShare;
import com.fennerix.cim.system.fileelements.NFSShare;
import com.fennerix.discovery.CredentialResult;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeListener;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.probe.smis.tree.SmisCache;
import com.fennerix.setting.ProgramSettings;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.metricshub.wbem.javax.cim.CIMInstance;

import stub.SmisProviderStub;

/**
 * The probe's jobs against the stand-in SMI-S provider on the sample repository.
 */
public class SmisProbeTest {
	/**
	 * Relative path, resolved against the working directory; CIMClientTest uses it too.
	 */
	static final File SAMPLE = new File("stubs/sample-repository.xml");
	/**
	 * A repository fragment that declares only the class CIM_Namespace.
	 */
	static final String EMC_CLASSES = "<VALUE.OBJECT><CLASS NAME=\"CIM_Namespace\"/></VALUE.OBJECT>";
	static SmisProviderStub provider;
	/**
	 * JUnit makes a new instance per test, so each test starts with an empty list. Synchronized
	 * because the abort test reads it from a second thread.
	 */
	private List<String> reports = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Created on the first probe() call of a test and reused by every later one in that test.
	 */
	private File cacheFolder;

	@BeforeClass
	public static void startProvider() throws Exception {
		provider = SmisProviderStub.start(0, "admin", "secret", SAMPLE, 0);
	}

	@AfterClass
	public static void stopProvider() {
		provider.stop();
	}

	/**
	 * Points the credential at the given provider's HTTP port and sets the HTTPS port option to 0.
	 */
	static UserCredential credential(String password, SmisProviderStub provider) {
		UserCredential c = new UserCredential("admin", password);
		c.setOption(OptionDef.SMIS_HTTP_PORT, provider.getPort());
		c.setOption(OptionDef.SMIS_HTTPS_PORT, 0);
		return c;
	}

	/**
	 * Progress arrives as "<n>%" and credential results as their toString, interleaved in call
	 * order, for example "0%", "5%", "OK".
	 */
	SmisProbe probe(UserCredential... credentials) throws Exception {
		if (cacheFolder == null) {
			cacheFolder = Files.createTempDirectory("smis").toFile();
		}
		SmisProbe probe = new SmisProbe();
		probe.init(new Target("127.0.0.1"), List.of(credentials), cacheFolder, new ProbeListener() {
			public void credentialResult(Credential credential, CredentialResult result) {
				reports.add(result.toString());
			}

			public void progress(int percent) {
				reports.add(percent + "%");
			}
		});
		return probe;
	}

	/**
	 * Takes the first element whose InstanceID ends with the suffix, or null if none does. The
	 * quotes in callers' suffixes keep "vol1" from matching a key such as "xvol1".
	 */
	static ManagedElement element(ProbeResult result, String instanceIdEnd) {
		for (ManagedElement e : result.getModel().getElements()) {
			if (e.getInstanceID().endsWith(instanceIdEnd)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Counts the process's open file descriptors, sockets included, to detect connections left
	 * open.
	 */
	static long openFiles() {
		return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
	}

	@Test
	public void credentialTestLogsInAndListsNamespacesAndComputerSystems() throws Exception {
		long open = openFiles();
		CredentialTestResult ok = probe().testCredential(credential("secret", provider), new Target("127.0.0.1"));
		assertEquals(CredentialTestResult.Result.OK, ok.getResult());
		// The message lists the namespaces found, then each namespace's computer systems under a
		// count, such as "root/acme (3):".
		assertTrue(ok.getMessage(), ok.getMessage().contains("Namespaces found:\n[interop, root/acme, root/acme2]"));
		assertTrue(ok.getMessage(), ok.getMessage().contains("root/acme (3):\n"
				+ " [Class: ACME_ComputerSystem] [Name: array1] [Description: Storage array]"));

		CredentialTestResult denied = probe().testCredential(credential("wrong", provider), new Target("127.0.0.1"));
		assertEquals(CredentialTestResult.Result.ACCESS_DENIED, denied.getResult());
		// A plain Credential that is not a UserCredential is refused as the wrong type.
		assertEquals(CredentialTestResult.Result.WRONG_TYPE,
				probe().testCredential(new Credential(), new Target("127.0.0.1")).getResult());
		// Each test closes its client, so no connection is left open here or at the provider.
		for (int i = 0; i < 40 && openFiles() > open; i++) {
			Thread.sleep(50);
		}
		assertTrue(openFiles() + " > " + open, openFiles() <= open);
	}

	/**
	 * Writes a CIM-XML repository with the single namespace root/<namespace> and the given class
	 * declarations. It then serves that file from a new provider; "emc" gives root/emc.
	 */
	private static SmisProviderStub providerOf(String namespace, String classes) throws Exception {
		File repository = File.createTempFile("repository", ".xml");
		Files.writeString(repository.toPath(), "<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><DECLARATION><DECLGROUP>"
				+ "<LOCALNAMESPACEPATH><NAMESPACE NAME=\"root\"/><NAMESPACE NAME=\"" + namespace + "\"/></LOCALNAMESPACEPATH>"
				+ classes + "</DECLGROUP></DECLARATION></CIM>");
		return SmisProviderStub.start(0, "admin", "secret", repository, 0);
	}

	/**
	 * The provider is stopped in finally, whatever the credential test returns or throws.
	 */
	private CredentialTestResult testAgainst(String namespace, String classes) throws Exception {
		SmisProviderStub own = providerOf(namespace, classes);
		try {
			return probe().testCredential(credential("secret", own), new Target("127.0.0.1"));
		} finally {
			own.stop();
		}
	}

	@Test
	public void credentialTestFallsBackToManufacturerNamespacesAndTellsFailuresApart() throws Exception {
		CredentialTestResult emc = testAgainst("emc", EMC_CLASSES);
		assertEquals(CredentialTestResult.Result.OK, emc.getResult());
		// No namespace from the usual list answers here, yet root/emc is found and the test
		// passes.
		assertTrue(emc.getMessage(), emc.getMessage().endsWith("Namespaces found:\n[root/emc]"));
		// A namespace with no classes gives a reply that is not accepted, rather than a refused
		// login.
		assertEquals(CredentialTestResult.Result.WRONG_ANSWER, testAgainst("other", "").getResult());

		// Started and stopped at once, so the port is known but nothing listens on it.
		SmisProviderStub stopped = SmisProviderStub.start(0, "admin", "secret", SAMPLE, 0);
		stopped.stop();
		assertEquals(CredentialTestResult.Result.CONNECTION_REFUSED,
				probe().testCredential(credential("secret", stopped), new Target("127.0.0.1")).getResult());
		assertEquals(CredentialTestResult.Result.UNKNOWN_HOST,
				probe().testCredential(credential("secret", provider), new Target("no-such-host.invalid")).getResult());
	}

	@Test
	public void probeOfAProviderWithoutElementsEndsInAnException() throws Exception {
		SmisProviderStub own = providerOf("emc", EMC_CLASSES);
		try {
			// Logging in succeeds here; the failure comes only from the empty model.
			ProbeResult result = probe(credential("secret", own)).call();
			assertEquals(ProbeResult.Status.EXCEPTION, result.getStatus());
			assertEquals("No elements found", result.getMessage());
		} finally {
			own.stop();
		}
	}

	@Test
	public void probeBuildsTheFilteredModel() throws Exception {
		ProbeResult result = probe(credential("secret", provider)).call();
		assertEquals(ProbeResult.Status.OK, result.getStatus());
		// Two progress steps come first, then the result for the single credential.
		assertEquals(List.of("0%", "5%", "OK"), reports.subList(0, 3));
		assertEquals("100%", reports.get(reports.size() - 1));

		assertEquals("LUN", element(result, "\"vol1\"").getCaption());
		// The list of deltas keeps its order and includes the zero.
		assertEquals(List.of(-5L, 0L, 12L), element(result, "\"vol1\"").getCustomAttributes().get("performanceDeltas"));
		assertNull(element(result, "\"vol3\"").getCaption());
		assertEquals(true, element(result, "\"vol2\"").getCustomAttributes().get("sansnap"));
		// Present in the repository but absent from the model, so the filter dropped it.
		assertNull(element(result, "\"host1\""));
		assertEquals(true, element(result, "\"array1\"").getCustomAttributes().get("sanmaincs"));
		// Only array1 is marked as the main computer system; ctrl1 gets sanprobe instead.
		assertNull(element(result, "\"ctrl1\"").getCustomAttributes().get("sanmaincs"));
		assertEquals(true, element(result, "\"ctrl1\"").getCustomAttributes().get("sanprobe"));
		assertTrue(element(result, "\"ACME:nfs:share1\"") instanceof NFSShare);
		assertTrue(element(result, "\"ACME:cifs:share2\"") instanceof CIFSShare);
		assertTrue(element(result, "\"disk1\"") instanceof StorageExtent);
		// Elements from the second namespace record where they came from.
		assertEquals("root/acme2", element(result, "\"extent2\"").getCustomAttributes().get("namespace"));

		List<ManagedElement> collections = new ArrayList<ManagedElement>();
		for (ManagedElement e : result.getModel().getElements()) {
			if (e instanceof ConcreteCollection) {
				collections.add(e);
			}
		}
		assertEquals(1, collections.size());
		assertEquals("ACME_SCSIInitiatorTargetLogicalUnitPath", collections.get(0).getElementName());
		// The single collection hangs on three HostedDependency associations.
		assertEquals(3, collections.get(0).getAssociations(HostedDependency.class).size());
	}

	@Test
	public void secondCallBuildsTheModelFromTheSavedCacheWithoutConnecting() throws Exception {
		// A provider of its own, so it can be stopped between the two calls.
		SmisProviderStub own = SmisProviderStub.start(0, "admin", "secret", SAMPLE, 0);
		UserCredential c = credential("secret", own);
		int elements = probe(c).call().getModel().getElements().size();
		own.stop();
		reports.clear();

		// Same credential and same cache folder as the first call, with the provider already gone.
		ProbeResult offline = probe(c).call();
		assertEquals(ProbeResult.Status.OK, offline.getStatus());
		assertEquals(elements, offline.getModel().getElements().size());
		// No credential result between 5% and 90%, so no login was tried; the model came from the
		// saved cache.
		assertEquals(List.of("0%", "5%", "90%", "100%"), reports);

		SmisProbe aborted = probe(c);
		// Abort before call makes the call return ABORTED straight away.
		aborted.abort();
		assertEquals(ProbeResult.Status.ABORTED, aborted.call().getStatus());
	}

	@Test
	public void tracingSavesTheTraceFilesBesideTheCache() throws Exception {
		// System properties are global to the JVM, so the finally below clears this one for the
		// tests that follow.
		System.setProperty(ProgramSettings.DISCOVERY_PROBE_SMIS_TRACING, "true");
		try {
			assertEquals(ProbeResult.Status.OK, probe(credential("secret", provider)).call().getStatus());
		} finally {
			System.clearProperty(ProgramSettings.DISCOVERY_PROBE_SMIS_TRACING);
		}
		// Trace files are named after the cache file, SmisProbe-<target>, with a suffix.
		String xml = Files.readString(new File(cacheFolder, "SmisProbe-127.0.0.1-traceXml").toPath());
		assertTrue(xml.contains("<IMETHODCALL NAME=\"EnumerateInstances\">"));
		// M-POST is what goes out with the mpost setting at its default of true.
		assertTrue(trace().contains("HTTP Operation= M-POST /cimom"));
		// With the debug cache off, the saved cache drops origin classes and holds no CIMClass
		// objects; the next test shows both kept.
		assertNull(savedVolume1().getProperty("ElementName").getOriginClass());
		assertFalse(savedCache().contains("org.metricshub.wbem.javax.cim.CIMClass"));
	}

	private String trace() throws Exception {
		return Files.readString(new File(cacheFolder, "SmisProbe-127.0.0.1-trace").toPath());
	}

	private String savedCache() throws Exception {
		// ISO-8859-1 maps each byte to one character, so the serialized bytes can be searched as
		// text without decoding errors.
		return new String(Files.readAllBytes(new File(cacheFolder, "SmisProbe-127.0.0.1").toPath()), StandardCharsets.ISO_8859_1);
	}

	private CIMInstance savedVolume1() throws Exception {
		// Reads back the cache file written by the last probe in this test, with the stream closed
		// by try-with-resources.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(cacheFolder, "SmisProbe-127.0.0.1")))) {
			return ((SmisCache) in.readObject()).getNamespace("root/acme").getInstance(SmisRulesTest.path("ACME_StorageVolume", "vol1"));
		}
	}

	@Test
	public void settingsTurnMpostOffAndDebugCacheAndDebugLoggingOn() throws Exception {
		// Tracing is turned on too, since the POST check below reads the trace file.
		List<String> settings = List.of(ProgramSettings.DISCOVERY_PROBE_SMIS_DEBUG_CACHE, ProgramSettings.DEBUG_SMIS,
				ProgramSettings.DISCOVERY_PROBE_SMIS_TRACING);
		settings.forEach(s -> System.setProperty(s, "true"));
		System.setProperty(ProgramSettings.DISCOVERY_PROBE_SMIS_MPOST, "false");
		try (LogCapture log = new LogCapture(SmisProbe.class)) {
			assertEquals(ProbeResult.Status.OK, probe(credential("secret", provider)).call().getStatus());
			// This message is logged at debug level and reaches the capture only because
			// DEBUG_SMIS is on.
			assertTrue(log.messages().contains("root/acme - Start Enumerating 'CIM_System'"));
			assertTrue(log.messages().contains("Registered CIM Profiles: [Array (1.4, 1.5), Server (1.5)]"));
			assertTrue(trace().contains("HTTP Operation= POST /cimom"));
			// With mpost off, no request in the trace uses M-POST.
			assertFalse(trace().contains("M-POST"));
			assertEquals("CIM_ManagedElement", savedVolume1().getProperty("ElementName").getOriginClass());
			assertTrue(savedCache().contains("org.metricshub.wbem.javax.cim.CIMClass"));
		} finally {
			settings.forEach(System::clearProperty);
			System.clearProperty(ProgramSettings.DISCOVERY_PROBE_SMIS_MPOST);
		}
	}

	@Test
	public void abortDuringTheCallEndsItAborted() throws Exception {
		// Unlike the other providers this one is started with 100 as its last argument instead of
		// 0.
		SmisProviderStub slow = SmisProviderStub.start(0, "admin", "secret", SAMPLE, 100);
		try {
			SmisProbe probe = probe(credential("secret", slow));
			// Waits for 21% progress so the abort lands mid-probe, then aborts from this second
			// thread. If interrupted it returns without aborting.
			Thread aborter = new Thread(() -> {
				try {
					while (!reports.contains("21%")) {
						Thread.sleep(10);
					}
				} catch (InterruptedException e) {
					return;
				}
				probe.abort();
			});
			aborter.start();
			assertEquals(ProbeResult.Status.ABORTED, probe.call().getStatus());
			// Joined so the thread is finished before the cache file is checked.
			aborter.join();
			// An aborted probe leaves no cache file behind.
			assertFalse(new File(cacheFolder, "SmisProbe-127.0.0.1").exists());
		} finally {
			slow.stop();
		}
	}

	@Test
	public void credentialsAreTriedInOrderUntilOneLogsIn() throws Exception {
		ProbeResult result = probe(credential("wrong", provider), credential("secret", provider)).call();
		assertEquals(ProbeResult.Status.OK, result.getStatus());
		// Entries 0 and 1 are the "0%" and "5%" progress steps, so entry 2 is the first
		// credential's result.
		assertTrue(reports.get(2), reports.get(2).startsWith("FAILED (NO_VALID_CREDENTIALS: HTTP 401"));
		assertEquals("OK", reports.get(3));
		assertNotNull(element(result, "\"vol1\""));
	}

	@Test
	public void lastFailureIsReturnedWhenEveryCredentialFails() throws Exception {
		SmisProviderStub stopped = SmisProviderStub.start(0, "admin", "secret", SAMPLE, 0);
		stopped.stop();
		// The refused connection comes first and the wrong password second.
		ProbeResult result = probe(credential("secret", stopped), credential("wrong", provider)).call();
		// The status comes from the last credential's failure, not the first.
		assertEquals(ProbeResult.Status.NO_VALID_CREDENTIALS, result.getStatus());
		assertTrue(reports.get(2), reports.get(2).startsWith("FAILED (CONNECTION_REFUSED"));
		assertTrue(reports.get(3).startsWith("FAILED (NO_VALID_CREDENTIALS"));
		// With no credentials at all the status is NO_CREDENTIALS instead.
		assertEquals(ProbeResult.Status.NO_CREDENTIALS, probe().call().getStatus());
	}
}
