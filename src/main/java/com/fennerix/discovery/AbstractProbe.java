package com.fennerix.discovery;

import com.fennerix.discovery.cred.Credential;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A probe discovers one target with the credentials handed to it. Its cache folder keeps one file
 * per probe class, target address and extra ID: a String as text, any other object by Java
 * serialization.
 */
public abstract class AbstractProbe implements Callable<ProbeResult> {
	private Target target;
	private List<? extends Credential> credentials;
	private File cacheFolder;
	private ProbeListener listener;
	private AddressResolver addressResolver = new AddressResolver();

	public void init(Target target, List<? extends Credential> credentials, File cacheFolder, ProbeListener listener) {
		this.target = target;
		this.credentials = credentials;
		this.cacheFolder = cacheFolder;
		this.listener = listener;
	}

	protected Target getTarget() {
		return target;
	}

	/**
	 * The credentials of the given type, in the order they were handed in.
	 */
	protected <T extends Credential> List<T> getCredentials(Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (Credential c : credentials) {
			if (type.isInstance(c)) {
				list.add(type.cast(c));
			}
		}
		return list;
	}

	/**
	 * The credential's value of the option, or the option's default when the credential has none.
	 */
	protected Map.Entry<OptionDef, Object> getOption(Credential c, OptionDef def) {
		Object value = c.getOption(def);
		return new AbstractMap.SimpleImmutableEntry<OptionDef, Object>(def, value != null ? value : def.getDefaultValue());
	}

	protected void credentialResult(Credential c, CredentialResult result) {
		listener.credentialResult(c, result);
	}

	protected void progress(int percent) {
		listener.progress(percent);
	}

	protected AddressResolver getAddressResolver() {
		return addressResolver;
	}

	private File cacheFile(String extraId) {
		return new File(cacheFolder, getClass().getSimpleName() + "-" + target.getAddress()
				+ (extraId != null ? "-" + extraId : ""));
	}

	/**
	 * @return The saved object, or null when nothing was saved for this target and extra ID.
	 */
	protected <T> T loadCache(Class<T> type, String extraId) throws IOException, ClassNotFoundException {
		File file = cacheFile(extraId);
		if (!file.exists()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return type.cast(in.readObject());
		}
	}

	protected boolean saveCache(Object object, String extraId) throws IOException {
		File file = cacheFile(extraId);
		file.getParentFile().mkdirs();
		if (object instanceof String) {
			Files.writeString(file.toPath(), (String) object, StandardCharsets.UTF_8);
		} else {
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
				out.writeObject(object);
			}
		}
		return true;
	}
}
