/*
 * Runs Discovery.main end to end against a provider started on the sample repository and checks
 * what it prints to standard output. One run is a full probe and one is a credential test with
 * --test.
 */
package com.fennerix.discovery;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

import stub.SmisProviderStub;

public class DiscoveryTest {
	/**
	 * Swaps System.out for a buffer and restores it in finally, so later tests print normally even
	 * when main throws.
	 */
	private static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Discovery.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void startRunsTheProbeOrItsCredentialTestAndPrintsWhatCameBack() throws Exception {
		SmisProviderStub provider = SmisProviderStub.start(0, "admin", "secret", new File("stubs/sample-repository.xml"), 0);
		try {
			String port = String.valueOf(provider.getPort());
			String cache = Files.createTempDirectory("cache").toString();
			// The wrong password comes first and the right one second, yet the run still ends in
			// OK.
			String probe = run("127.0.0.1", "admin", "wrong", "admin", "secret", "--http-port", port, "--https-port", "0",
					"--cache", cache);
			assertTrue(probe, probe.startsWith("OK\n"));
			assertTrue(probe, probe.contains("Element StorageVolume /root/acme:ACME_StorageVolume.DeviceID=\"vol1\" name=Volume 1 caption=LUN"));
			assertTrue(probe, probe.contains("Association ComponentCS /root/acme:ACME_ComputerSystem.Name=\"array1\""
					+ " -> /root/acme:ACME_ComputerSystem.Name=\"ctrl1\""));

			// This run gives only the wrong password, so the credential test reports access
			// denied.
			String test = run("127.0.0.1", "admin", "wrong", "--http-port", port, "--https-port", "0", "--test");
			assertTrue(test, test.startsWith("ACCESS_DENIED: Login credentials are invalid"));
		} finally {
			provider.stop();
		}
	}
}
