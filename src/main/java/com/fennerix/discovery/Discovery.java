/*
 * Parses the command line into a target, one UserCredential per user and password pair, and port
 * and cache options, then hands them to an SmisProbe. With --test it only tests the first
 * credential. Otherwise the probe runs on the main thread and its result is printed. A shutdown
 * hook and a latch work together so that an interrupt aborts a running probe and waits until call
 * returns before the JVM exits.
 */
package com.fennerix.discovery;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.probe.smis.SmisProbe;
import com.fennerix.model.AssociationClass;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * The start: runs the SMI-S probe, or its credential test, against one target and prints what
 * came back. Ctrl-C during a probe aborts it.
 */
public class Discovery {
	private static final String USAGE = "Usage: Discovery ADDRESS USER PASSWORD [USER PASSWORD ...]"
			+ " [--http-port N] [--https-port N] [--cache DIR] [--test]";

	public static void main(String[] args) throws Exception {
		List<String> words = new ArrayList<String>();
		Integer httpPort = null;
		Integer httpsPort = null;
		// Relative path, so the default cache lands under the working directory.
		File cacheFolder = new File("cache");
		boolean test = false;
		for (int i = 0; i < args.length; i++) {
			// An option word with no value after it, such as a trailing --cache, fails the bounds
			// check and is kept as a positional word.
			if (args[i].equals("--http-port") && i + 1 < args.length) {
				// A port that is not a number throws NumberFormatException and ends main.
				httpPort = Integer.valueOf(args[++i]);
			} else if (args[i].equals("--https-port") && i + 1 < args.length) {
				httpsPort = Integer.valueOf(args[++i]);
			} else if (args[i].equals("--cache") && i + 1 < args.length) {
				cacheFolder = new File(args[++i]);
			} else if (args[i].equals("--test")) {
				test = true;
			} else {
				words.add(args[i]);
			}
		}
		// An address plus pairs gives an odd count: [host, u, p] has size 3 and passes, [host, u]
		// has size 2 and fails. --test needs at least one pair, while a lone address without it
		// runs the probe with no credentials.
		if (words.size() % 2 != 1 || (test && words.size() < 3)) {
			System.err.println(USAGE);
			return;
		}

		Target target = new Target(words.get(0));
		List<UserCredential> credentials = new ArrayList<UserCredential>();
		for (int i = 1; i < words.size(); i += 2) {
			UserCredential c = new UserCredential(words.get(i), words.get(i + 1));
			// Null is stored when no port option was given, and AbstractProbe.getOption then falls
			// back to the OptionDef default, 5988 or 5989.
			c.setOption(OptionDef.SMIS_HTTP_PORT, httpPort);
			c.setOption(OptionDef.SMIS_HTTPS_PORT, httpsPort);
			credentials.add(c);
		}

		SmisProbe probe = new SmisProbe();
		// init has to come before testCredential or call, since the probe reads its target,
		// credentials, cache folder and listener from the fields init sets.
		probe.init(target, credentials, cacheFolder, new ProbeListener() {
			public void credentialResult(Credential credential, CredentialResult result) {
				System.err.println("Credential " + credential + ": " + result);
			}

			public void progress(int percent) {
				System.err.println("Progress: " + percent + "%");
			}
		});

		if (test) {
			// Only the first pair is tested here; any further pairs are ignored.
			CredentialTestResult result = probe.testCredential(credentials.get(0), target);
			System.out.println(result.getResult() + ": " + result.getMessage());
			return;
		}

		CountDownLatch done = new CountDownLatch(1);
		// The hook also runs on a normal exit, but by then the count is 0 and it does nothing.
		// During a run it aborts the probe and blocks until the finally below counts down.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (done.getCount() > 0) {
				probe.abort();
				try {
					done.await();
				} catch (InterruptedException e) {
					// the program ends anyway
				}
			}
		}));
		// countDown sits in finally so that the hook is released even when call throws.
		try {
			print(probe.call());
		} finally {
			done.countDown();
		}
	}

	/**
	 * Prints the status, then each element in model order, then each association once.
	 */
	private static void print(ProbeResult result) {
		System.out.println(result.getStatus() + (result.getMessage() != null ? ": " + result.getMessage() : ""));
		if (result.getModel() == null) {
			return;
		}
		// Both ends hold the same association object, so the set keeps one copy of each.
		Set<AssociationClass> associations = new LinkedHashSet<AssociationClass>();
		for (ManagedElement e : result.getModel().getElements()) {
			System.out.println("Element " + e.getClass().getSimpleName() + " " + e.getInstanceID()
					+ " name=" + e.getElementName() + " caption=" + e.getCaption() + " " + e.getCustomAttributes());
			associations.addAll(e.getAssociations());
		}
		for (AssociationClass a : associations) {
			// Printed from first end to second, as the association was constructed.
			System.out.println("Association " + a.getClass().getSimpleName() + " " + a.getFirst().getInstanceID()
					+ " -> " + a.getSecond().getInstanceID());
		}
	}
}
