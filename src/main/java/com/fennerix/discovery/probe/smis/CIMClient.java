/*
 * Wraps a CIM-XML WBEM client for one host and one set of credentials. connect tries HTTPS and
 * then HTTP. Each attempt builds a fresh client, initializes it against the host's /cimom path and
 * collects namespace names. Only a fully successful attempt sets clientPath. The enumeration
 * methods use the client field, which stays null until connect has run. Each request appends a
 * RequestTiming to a shared list that dumpDebugTiming reports. Instances from enumerateInstances
 * pass through deduplicateProperties, which shares equal object paths through the cimObjectPaths
 * map across calls.
 */
package com.fennerix.discovery.probe.smis;

import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.ProbeResult.Status;
import com.fennerix.discovery.Target;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.metricshub.wbem.javax.cim.CIMClass;
import org.metricshub.wbem.javax.cim.CIMDataType;
import org.metricshub.wbem.javax.cim.CIMInstance;
import org.metricshub.wbem.javax.cim.CIMObjectPath;
import org.metricshub.wbem.javax.cim.CIMProperty;
import javax.security.auth.Subject;
import org.metricshub.wbem.javax.wbem.CloseableIterator;
import org.metricshub.wbem.javax.wbem.WBEMException;
import org.metricshub.wbem.javax.wbem.client.PasswordCredential;
import org.metricshub.wbem.javax.wbem.client.UserPrincipal;
import org.metricshub.wbem.javax.wbem.client.WBEMClientFactory;

import org.metricshub.wbem.sblim.cimclient.internal.http.HttpClient;
import org.metricshub.wbem.sblim.cimclient.internal.http.HttpClientPool;
import org.metricshub.wbem.sblim.cimclient.internal.wbem.WBEMClientCIMXML;

public class CIMClient {
	Logger log = LoggerFactory.getLogger(getClass());
	private String address;
	/**
	 * Replaced by a new sorted set on each namespace discovery, and null before the first one;
	 * getNamespaces hands out this same set.
	 */
	private Set<String> namespaceList;
	private WBEMClientCIMXML client;
	/**
	 * Non-null only after a connect attempt in which both initialize and namespace discovery
	 * succeeded; a failed attempt resets it to null.
	 */
	private CIMObjectPath clientPath;
	private Subject subject;
	/**
	 * Grows with every request over the life of this object; nothing in this class clears it.
	 */
	private List<RequestTiming> requestTimings = new ArrayList<RequestTiming>();

    /**
     * All three are tried in order, and every one that exists adds its CIM_Namespace names.
     */
    private static final List<String> interopNamespaces = new ArrayList<String>();
    /**
     * Probed only when the interop namespaces give no names at all.
     */
    private static final List<String> manufacturerNamespaces;
    static {
        interopNamespaces.add("interop");
        interopNamespaces.add("root/interop");
        interopNamespaces.add("root/PG_InterOp");

        manufacturerNamespaces = new ArrayList<String>();
        manufacturerNamespaces.add("root/eva");
        manufacturerNamespaces.add("root/hpmsa");
        manufacturerNamespaces.add("root/va");
        manufacturerNamespaces.add("root/xp");
        manufacturerNamespaces.add("root/ontap");
        manufacturerNamespaces.add("root/emc");
        manufacturerNamespaces.add("root/ibm");
        manufacturerNamespaces.add("root/smis");
    }

    /**
     * Maps each object path to the first equal path seen, so equal paths in later instances and
     * references share one object across all enumerateInstances calls.
     */
    private Map<CIMObjectPath, CIMObjectPath> cimObjectPaths = new HashMap<>();
	
	/**
	 * Only builds the Subject that every connect attempt reuses; no network traffic happens here.
	 */
	public CIMClient(String address, String username, String password) {
		this.address = address;
		subject = new Subject();
		subject.getPrincipals().add(new UserPrincipal(username));
		subject.getPrivateCredentials().add(new PasswordCredential(password));
	}

	public CIMObjectPath getClientPath() {
		return clientPath;
	}
	
	/**
	 * The target is used only in log text, while the URL uses the constructor's address. If
	 * neither port is positive, the default result is returned. Example: HTTPS refused and HTTP
	 * timed out gives the HTTP NO_RESPONSE result, whereas HTTPS access denied is returned as
	 * NO_VALID_CREDENTIALS whatever HTTP gave.
	 */
	public ProbeResult connect(Target target, Integer httpPort, Integer httpsPort, boolean trace, boolean verbose) {
		ProbeResult result = new ProbeResult(Status.NO_VALID_CREDENTIALS, "No HTTP or HTTPS ports to scan");
		ProbeResult httpresult = null;
		ProbeResult httpsresult = null;
		
		// First try https
		if (httpsPort != null && httpsPort > 0) {
			log.debug("Connecting to https://" + target.getAddress() + ":" + httpsPort + " ...");
			httpsresult = connect(trace, verbose, "https://", httpsPort);
			if (httpsresult.getStatus().equals(Status.OK)) {
				return httpsresult;
			}
		}
		
		// Then try http
		if (httpPort != null && httpPort > 0) {
			log.debug("Connecting to http://" + target.getAddress() + ":" + httpPort + " ...");
			httpresult = connect(trace, verbose, "http://", httpPort);
			if (httpresult.getStatus().equals(Status.OK)) {
				return httpresult;
			}
		}
			
		// An https failure other than no response or refused connection is the most significant status
		if (httpsresult != null && 
			httpsresult.getStatus() != Status.NO_RESPONSE && httpsresult.getStatus() != Status.CONNECTION_REFUSED) {
			return httpsresult;
		}
		// Otherwise the later attempt wins, so an HTTP result overrides an HTTPS one.
		if (httpsresult != null) {
			result = httpsresult;
		}
		if (httpresult != null) {
			result = httpresult;
		}
		// When both attempts fail the same way, the messages are joined as "https message, http
		// message" under that shared status.
		if (httpsresult != null && httpresult != null && httpresult.getStatus() == httpsresult.getStatus()) {
			result = new ProbeResult(httpresult.getStatus(), httpsresult.getMessage() + ", " + httpresult.getMessage());
		}
		
		return result;
	}

	/**
	 * Each attempt closes the client of the attempt before and replaces the client field with a new
	 * client. clientPath is set only after both initialize and namespace enumeration succeed, so any
	 * WBEMException from either makes the attempt fail.
	 */
	private ProbeResult connect(boolean trace, boolean verbose, String protocol, int port) {
		int code;
		String message;
		Throwable cause;

		CIMObjectPath path = null;
		try {
			// Releases the client of any previous attempt before the field is replaced; failures
			// while closing are only logged.
			close();
			client = (WBEMClientCIMXML)WBEMClientFactory.getClient("CIM-XML");
			// The socket connect gives up after 10 seconds, while HTTP reads and requests may take
			// up to 600000 ms, which is 10 minutes.
			client.setLocalProperty("sblim.wbem.socketConnectWithTimeout", "true");
			client.setLocalProperty("sblim.wbem.socketConnectTimeout", "10000");
			client.setLocalProperty("sblim.wbem.httpTimeout", "600000");
			client.setProperty("javax.wbem.client.timeout", "600000");

			if (trace) {
				client.setLocalProperty("sblim.wbem.cimxmlTracing", "true");
			}

			// The MPOST choice comes from the shared SmisUtil setting, not from a parameter of
			// this method.
			if (!SmisUtil.isUseMpost()) {
				client.setProperty("sblim.wbem.httpMPOST", "false");
			} else {
				client.setProperty("sblim.wbem.httpMPOST", "true");
			}

			path = new CIMObjectPath(protocol + address + ":" + port + "/cimom");
			client.initialize(path, subject,  new Locale[] { Locale.US });
			// A WBEMException from discovery fails the whole attempt even though initialize
			// succeeded.
			enumerateNamespaces();
			
			// Successful connection
			this.clientPath = path;
			return new ProbeResult(Status.OK);
			
		} catch (WBEMException e) {			
			this.clientPath = null;
			code = e.getID();
			message = e.getMessage();
			cause = e.getCause();
			if (verbose) {
				log.debug("Failed to connect", e);
			}

			// The cause is checked before the message text. Any CIM_ERR_FAILED that matches
			// neither falls through to the generic result below.
			if (code == WBEMException.CIM_ERR_FAILED) { // Typically timeout or unable to connect
				if (cause != null) {
					if (cause instanceof NoRouteToHostException) {
						return new ProbeResult(Status.NO_RESPONSE, "No route to host (" + path + ")");
					} else if (cause instanceof ConnectException && cause.getMessage().equals("Connection refused")) {
						return new ProbeResult(Status.CONNECTION_REFUSED, "Connection refused (" + path + ")");
					} else if (cause instanceof SocketTimeoutException) {
						return new ProbeResult(Status.NO_RESPONSE, "Connect timed out (" + path + ")");
					}
				}
				
				if (message != null) {
					if (message.equals("Unknown host")) {
						return new ProbeResult(Status.NO_RESPONSE, message + " (" + path + ")");
					} else if (message.equals("Unable to connect")) {
						return new ProbeResult(Status.CONNECTION_REFUSED, message + " (" + path + ")");
					}
				}
				
			} else if (code == WBEMException.CIM_ERR_ACCESS_DENIED) {
				return new ProbeResult(Status.NO_VALID_CREDENTIALS, message + " (" + path + ")");
			} 
			
			// Any unmatched error code is turned into a result built from the exception itself.
			return new ProbeResult(e);
			
		}
	}
	
	/**
	 * Returns null for a null or blank namespace without sending a request. The timing stops when
	 * the iterator is obtained, so reading the iterator is not counted.
	 */
	private CloseableIterator<CIMObjectPath> enumerateNamespace(WBEMClientCIMXML client, String namespace) throws WBEMException {
		if (namespace != null && namespace.trim().length() > 0) {
			RequestTiming rt = new RequestTiming("enumerateNamespace '" + namespace + "'");
			requestTimings.add(rt);
			try {
				return client.enumerateInstanceNames(new CIMObjectPath(null, null, null, namespace, "CIM_Namespace", null));
			} catch (WBEMException e) {
				rt.setError(e.getMessage());
				throw e;
			} finally {
				rt.markFinished();
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Adds the trimmed, non-empty Name key of every CIM_Namespace instance. A missing namespace is
	 * skipped. Any other WBEMException propagates and fails the connect attempt. A failure on a
	 * single element is logged, and the loop goes on to the next one.
	 */
	private void enumerateNamespaces() throws WBEMException {
		namespaceList = new TreeSet<String>();
		
		for (String infraNamespace : interopNamespaces) {
			CloseableIterator iterator = null;
			try {
				try {
					iterator = enumerateNamespace(client, infraNamespace);
				} catch (WBEMException e) {
					if (e.getID() == WBEMException.CIM_ERR_INVALID_NAMESPACE) {
						// Different vendors set their interop or PG_InterOp namespace to different values.
						// We will only get an exception if this doesn't exist
						continue;
					}
					throw e;
				}
				
				while (iterator != null && iterator.hasNext()) {
					try {
						CIMObjectPath path = (CIMObjectPath)iterator.next();
						Object name = path.getKeyValue("Name");
						if (name instanceof String) {
							name = ((String)name).trim();
							if (!((String)name).isEmpty()) {
								log.debug("Found CIM Namespace " + name);
								namespaceList.add((String)name);
							}
						}
					} catch (Exception e) {						
						log.error("Exception when enumerating namespaces", e);
					}
				}
				
			} finally {
				// Closing in finally also covers the rethrown exception.
				if (iterator != null) {
					iterator.close();
				}
			}
		}
		
		// A vendor namespace counts as present when asking it for CIM_Namespace names does not
		// raise CIM_ERR_INVALID_NAMESPACE; the names themselves are never read.
		if (namespaceList.isEmpty()) {
			log.debug("Could not find interop namespaces. Attempting to find specific manufacturer CIM namespaces.");
			for (String mfrNamespace : manufacturerNamespaces) {
				try {
					CloseableIterator iterator = enumerateNamespace(client, mfrNamespace);
					if (iterator != null) {
						iterator.close();
						log.debug("Found manufacturer CIM namespace: " + mfrNamespace);
						namespaceList.add(mfrNamespace);
					}
				} catch (WBEMException e) {
					if (e.getID() == WBEMException.CIM_ERR_INVALID_NAMESPACE) {
						continue;
					}
					throw e;
				}
			}
		}
	}
	
	/**
	 * Asks for class names with deep set, so the whole hierarchy of the namespace comes back in
	 * one request.
	 */
	public List<CIMObjectPath> enumerateClassPaths(String namespace) throws WBEMException {
		List<CIMObjectPath> list = new ArrayList<CIMObjectPath>();
		
		RequestTiming rt = new RequestTiming("enumerateClassPaths '" + namespace + "'");
		requestTimings.add(rt);		
		final CIMObjectPath path = new CIMObjectPath(null, null, null, namespace, null, null);
		CloseableIterator iterator = null;
		try {
			iterator = client.enumerateClassNames(path, true);
			while (iterator.hasNext()) {
				CIMObjectPath op = (CIMObjectPath)iterator.next();
				list.add(op);
			}
		} catch (WBEMException e) {
			rt.setError(e.getMessage());
			throw e;
		} finally {
			if (iterator != null) {
				iterator.close();
			}
			rt.markFinished();
		}
		
		return list;
	}
		
	/**
	 * Lists only the direct subclasses of className, then recurses into each one. Each class is
	 * followed in the list by its descendants. With depth 0 at the start, the call at depth 20
	 * still lists the 21st level, and the call at depth 21 returns empty. A failure at this level
	 * propagates, but a failing child subtree is logged and left out.
	 */
	public List<CIMClass> enumerateClassesRecursively(String namespace, String className, Integer depth) throws WBEMException  {
		List<CIMClass> list = new ArrayList<CIMClass>();
		
		if (depth == null) {
			depth = 0;
		}
		if (depth > 20) {
			return list;
		}
		
		RequestTiming rt = new RequestTiming("enumerateClassesRecursively '" + namespace + "' / '" + className + "' / " + depth);
		requestTimings.add(rt);		
		final CIMObjectPath path = new CIMObjectPath(null, null, null, namespace, className, null);
		CloseableIterator iterator = null;
		List<CIMClass> children = new ArrayList<CIMClass>();
		
		try {
			iterator = client.enumerateClasses(path, false, false, true, true);
			while (iterator.hasNext()) {
				CIMClass subCIMClass = (CIMClass)iterator.next();
				children.add(subCIMClass);
			}
		} catch (WBEMException e) {
			rt.setError(e.getMessage());
			throw e;
		} finally {
			if (iterator != null) {
				iterator.close();
			}
			rt.markFinished();
		}
		
		for (CIMClass childClass : children) {
			list.add(childClass);
			try {
				list.addAll(enumerateClassesRecursively(namespace, childClass.getName(), depth + 1));
			} catch (WBEMException e) {
				log.debug("Exception while enumerating child classes of '" + childClass.getName() + "'", e);
			}
		}
		return list;
	}

	/**
	 * Works like the class version but fetches names only. Each child's object name becomes the
	 * class name for the next level.
	 */
	public List<CIMObjectPath> enumeratePathsRecursively(String namespace, String className, Integer depth) throws WBEMException  {
		List<CIMObjectPath> list = new ArrayList<CIMObjectPath>();
		
		if (depth == null) {
			depth = 0;
		}
		if (depth > 20) {
			return list;
		}
		
		RequestTiming rt = new RequestTiming("enumeratePathsRecursively '" + namespace + "' / '" + className + "' / " + depth);
		requestTimings.add(rt);		
		final CIMObjectPath path = new CIMObjectPath(null, null, null, namespace, className, null);
		CloseableIterator iterator = null;
		List<CIMObjectPath> children = new ArrayList<CIMObjectPath>();
		
		try {
			iterator = client.enumerateClassNames(path, false);
			while (iterator.hasNext()) {
				CIMObjectPath subCIMObjectPath = (CIMObjectPath)iterator.next();
				children.add(subCIMObjectPath);
			}
		} catch (WBEMException e) {
			rt.setError(e.getMessage());
			throw e;
		} finally {
			if (iterator != null) {
				iterator.close();
			}
			rt.markFinished();
		}
		
		for (CIMObjectPath childClass : children) {
			list.add(childClass);
			try {
				list.addAll(enumeratePathsRecursively(namespace, childClass.getObjectName(), depth + 1));
			} catch (WBEMException e) {
				log.debug("Exception while enumerating child classes of '" + childClass.getObjectName() + "'", e);
			}
		}
		return list;
	}
	
	/**
	 * Asks for all classes in the namespace in one deep request, including inherited members.
	 */
	public List<CIMClass> enumerateClasses(String namespace) throws WBEMException  {
		List<CIMClass> list = new ArrayList<CIMClass>();
		
		RequestTiming rt = new RequestTiming("enumerateClasses '" + namespace + "'");
		requestTimings.add(rt);		
		final CIMObjectPath path = new CIMObjectPath(null, null, null, namespace, null, null);
		CloseableIterator iterator = null;
		try {
			iterator = client.enumerateClasses(path, true, false, true, true);
			while (iterator.hasNext()) {
				CIMClass cimClass = (CIMClass)iterator.next();
				list.add(cimClass);
			}
		} catch (WBEMException e) {
			rt.setError(e.getMessage());
			throw e;
		} finally {
			if (iterator != null) {
				iterator.close();
			}
			rt.markFinished();
		}
		
		return list;
	}
	
	/**
	 * When an equal path was seen before, the instance is rebuilt on the stored path; otherwise
	 * its own path is stored. Each property is rebuilt with an interned name and origin class.
	 * Reference values are swapped for the stored equal path, and strings longer than one
	 * character are interned.
	 */
	private CIMInstance deduplicateProperties(CIMInstance originalCimInstance) {
		// Reuse already seen object paths and intern strings to reduce memory use
		CIMObjectPath originalPath = cimObjectPaths.get(originalCimInstance.getObjectPath());
		CIMInstance cimInstance;
		if (originalPath != null) {
			cimInstance = originalCimInstance.deriveInstance(originalPath);
		} else {
			cimInstance = originalCimInstance;
			cimObjectPaths.put(originalCimInstance.getObjectPath(), originalCimInstance.getObjectPath());
		}
		
		List<CIMProperty> newPropertyList = new ArrayList<>();
		for (CIMProperty property : cimInstance.getProperties()) {
			String name = property.getName() != null ? property.getName().intern() : null;
			String originClass = property.getOriginClass() != null ? property.getOriginClass().intern() : null;
			Object value = property.getValue();
			if (property.getDataType().getType() == CIMDataType.REFERENCE) {
				CIMObjectPath refPath = (CIMObjectPath)value;
				CIMObjectPath origRefPath = cimObjectPaths.get(refPath);
				if (origRefPath != null) {
					value = origRefPath;
				} else {
					cimObjectPaths.put(refPath, refPath);
				}				
			} else if (value instanceof String && ((String)value).length() > 1) {
				value = ((String)value).intern();
			}
			CIMProperty newProperty = new CIMProperty(name, property.getDataType(), value, property.isKey(), property.isPropagated(), originClass);
			newPropertyList.add(newProperty);
		}
		
		// An instance with no properties is returned without being rebuilt.
		if (!newPropertyList.isEmpty()) {
			cimInstance = cimInstance.deriveInstance(newPropertyList.toArray(new CIMProperty[] {}));
		}
		return cimInstance;
	}
	
	
	/**
	 * Requests all properties, with inherited ones and class origin included. The timing is marked
	 * once when the call returns and again after the loop, so the final elapsed time includes
	 * reading every instance.
	 */
	public List<CIMInstance> enumerateInstances(String namespace, String fullClassName) throws WBEMException {
		List<CIMInstance> cimInstances = new ArrayList<CIMInstance>();
		final RequestTiming rt = new RequestTiming("enumerateInstances '" + namespace + "' / '" + fullClassName + "'");
		requestTimings.add(rt);		
		CIMObjectPath classPath = new CIMObjectPath(null, null, null, namespace, fullClassName, null);
		CloseableIterator enumI = null;

		try {
			enumI = client.enumerateInstances(classPath, true, false, true, null);
		} catch (WBEMException e) {
			rt.setError(e.getMessage());
			throw e;
		} finally {
			rt.markFinished();			
		}
		
		try {
			while (enumI.hasNext()) {
				CIMInstance originalCimInstance = (CIMInstance)enumI.next();
				cimInstances.add(deduplicateProperties(originalCimInstance));
			}	
		} finally {
			if (enumI != null) {
				enumI.close();
			}			
			rt.markFinished();
		}
		return cimInstances;
	}

	/**
	 * The client field keeps the closed client, and errors while closing are swallowed after
	 * logging.
	 */
	public void close() {
		try {
			if (client != null) {
				client.close();
			}
		} catch (Exception e) {
			log.debug("Failed to close client", e);
		}
	}

	/**
	 * Failed requests and requests slower than 5000 ms are logged one by one. The rest are logged
	 * in batches: a batch is flushed once its total length passes 8192 characters. For example,
	 * three 3000-character entries reach 9000 on the third and go out as one line.
	 */
	public void dumpDebugTiming() {
		List<String> list = new ArrayList<String>();
		for (RequestTiming rt : requestTimings) {
			if (rt.notSuccess() || rt.getElapsed() > 5000) {
				log.debug(rt.toString());
			} else {
				list.add(rt.toString());
			}
		}
		if (!list.isEmpty()) {
			long len = 0;
			List<String> buf = new ArrayList<String>();
			for (String line : list) {
				buf.add(line);
				len += line.length();
				if (len > 8192) {
					log.debug(buf.toString());
					buf.clear();
					len = 0;
				}
			}
			if (!buf.isEmpty()) {
				log.debug(buf.toString());
			}
		}
	}
	
    /**
     * Reads the private connection list of the library's pool by reflection, so any reflection
     * failure propagates. It disconnects every connected HttpClient while looping over a copy of
     * that list.
     */
    public void closeAllHttpClients() throws Exception {
        Field connPoolField = WBEMClientCIMXML.class.getDeclaredField("iHttpClientPool");
        connPoolField.setAccessible(true);
        HttpClientPool connectionPool = (HttpClientPool)connPoolField.get(this.client);

        Field allConnField = HttpClientPool.class.getDeclaredField("iAllConnections");
        allConnField.setAccessible(true);

        @SuppressWarnings({ "unchecked"})
		List<HttpClient> allConnections = (List<HttpClient>)allConnField.get(connectionPool);
        if (allConnections != null) {
            List<HttpClient> conns = new ArrayList<>(allConnections);
            for (HttpClient httpClient : conns) {
                if (httpClient.isConnected()) {
                    httpClient.disconnect();
                    log.warn("Force closed " + httpClient);
                }
            }
        }
    }
    
    /**
     * Returns the live set, which is null if namespace discovery has not run yet.
     */
    public Set<String> getNamespaces() {
    	return namespaceList;
    }
}
