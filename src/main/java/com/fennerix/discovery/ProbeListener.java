package com.fennerix.discovery;

import com.fennerix.discovery.cred.Credential;

/**
 * Told by a running probe of each credential it tried and of its progress.
 */
public interface ProbeListener {
	void credentialResult(Credential credential, CredentialResult result);

	void progress(int percent);
}
