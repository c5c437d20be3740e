package com.fennerix.discovery;

import com.fennerix.discovery.cred.Credential;

/**
 * A probe that can tell whether a credential logs in to a target.
 */
public interface CredentialTester {
	CredentialTestResult testCredential(Credential c, Target t);
}
