package com.fennerix.discovery.probe.smis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fennerix.discovery.CredentialResult;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeListener;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.SmisProviderStub;

/**
 * The probe's jobs against the stand-in SMI-S provider on the sample repository.
 */
public class SmisProbeTest {
	static final File SAMPLE = new File("stubs/sample-repository.xml");
	static SmisProviderStub provider;
	private List<String> reports = Collections.synchronizedList(new ArrayList<String>());
	private File cacheFolder;

	@BeforeClass
	public static void startProvider() throws Exception {
		provider = SmisProviderStub.start(0, "admin", "secret", SAMPLE, 0);
	}

	@AfterClass
	public static void stopProvider() {
		provider.stop();
	}

	static UserCredential credential(String password, SmisProviderStub provider) {
		UserCredential c = new UserCredential("admin", password);
		c.setOption(OptionDef.SMIS_HTTP_PORT, provider.getPort());
		c.setOption(OptionDef.SMIS_HTTPS_PORT, 0);
		return c;
	}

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

	@Test
	public void credentialTestLogsInAndListsNamespacesAndComputerSystems() throws Exception {
		CredentialTestResult ok = probe().testCredential(credential("secret", provider), new Target("127.0.0.1"));
		assertEquals(CredentialTestResult.Result.OK, ok.getResult());
		assertTrue(ok.getMessage(), ok.getMessage().contains("Namespaces found:\n[interop, root/acme, root/acme2]"));
		assertTrue(ok.getMessage(), ok.getMessage().contains("root/acme (3):\n"
				+ " [Class: ACME_ComputerSystem] [Name: array1] [Description: Storage array]"));

		CredentialTestResult denied = probe().testCredential(credential("wrong", provider), new Target("127.0.0.1"));
		assertEquals(CredentialTestResult.Result.ACCESS_DENIED, denied.getResult());
		assertEquals(CredentialTestResult.Result.WRONG_TYPE,
				probe().testCredential(new Credential(), new Target("127.0.0.1")).getResult());
	}
}
