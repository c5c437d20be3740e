/*
 * Discovers a storage system over SMI-S (CIM over WBEM) and turns what it finds into a model of
 * managed elements. call() tries each user credential until a CIMClient connects. fetchData then
 * loads every namespace's class tree and instances into a SmisCache, which is saved; when a saved
 * cache loads, all network steps are skipped. populateModel walks the cached namespaces, creates
 * an element for each managed instance and links the elements through two- or three-ended
 * associations, then filterElements prunes and tags them. testCredential is a self-contained
 * connection check, and abort() sets a flag and closes the shared client so a running fetch stops.
 */
package com.fennerix.discovery.probe.smis;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.service.SAPAvailableForElement;
import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.cim.device.protocolcontroller.ProtocolControllerForUnit;
import com.fennerix.cim.device.protocolcontroller.SCSIProtocolController;
import com.fennerix.cim.device.storageextents.StorageVolume;
import com.fennerix.cim.device.storageservices.AllocatedFromStoragePool;
import com.fennerix.cim.device.storageservices.StoragePool;
import com.fennerix.cim.network.protocolendpoints.SCSIProtocolEndpoint;
import com.fennerix.cim.system.systemelements.ComponentCS;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.AbstractProbe;
import com.fennerix.discovery.AddressResolver;
import com.fennerix.discovery.CredentialResult;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTester;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.probe.smis.tree.SmisCache;
import com.fennerix.discovery.probe.smis.tree.SmisCimClass;
import com.fennerix.discovery.probe.smis.tree.SmisNamespace;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.ModelInstanceImpl;
import com.fennerix.model.ModelUtil;

import java.lang.reflect.Modifier;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.metricshub.wbem.javax.cim.CIMClass;
import org.metricshub.wbem.javax.cim.CIMInstance;
import org.metricshub.wbem.javax.cim.CIMObjectPath;
import org.metricshub.wbem.javax.cim.CIMProperty;
import org.metricshub.wbem.javax.wbem.WBEMException;

import org.metricshub.wbem.sblim.cimclient.LogAndTraceManager;

public class SmisProbe extends AbstractProbe implements
		CredentialTester {

	private Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Shared by call(), fetchData, resursiveFetchInstances and abort(). It is replaced for each
	 * credential tried, so abort() always closes whichever client is current.
	 */
	private CIMClient client;
	/**
	 * Set only by abort(). call() checks it after fetching and again after building the model,
	 * returning ABORTED instead of a partial result.
	 */
	private boolean aborted;
	/**
	 * When true, populateModel prints one line per distinct element or association class mapping
	 * to standard output, deduplicated through a local set.
	 */
	private boolean DEBUG_MODE = false;
	/**
	 * While false, populateModel skips any namespace named "interop" in any letter case.
	 */
	private boolean populateInterop = false;
	/**
	 * Passed to every SmisUtil instantiate and getAntecedentAndDependent call made while the model
	 * is built.
	 */
	private PrintDeduper printDeduper = new PrintDeduper();
	/**
	 * Filled either by loadCache or by a fresh fetch in call(). It is read by
	 * resursiveFetchInstances, and populateModel empties its namespace map as it goes.
	 */
	private SmisCache cache;
	/**
	 * Records the start, instance count or error ID of each instance enumeration. It is written to
	 * the log only when a fetch runs longer than thirty minutes.
	 */
	private SmisDebugger smisDebugger = new SmisDebugger();
	
	/*
	 * Classes that, if found, we should NOT enumerate, just their subclasses
	 */
	private static Set<String> querySubClasses = new HashSet<String>();
	static {
		// Matched case-insensitively by shouldQuerySubClassesOnly.
		querySubClasses.add("CIM_ManagedElement");
		querySubClasses.add("CIM_Dependency");
	}
	
	/**
	 * Returns true only when cc's class name equals an entry of querySubClasses, ignoring case. A
	 * null cc (class not found in the cache) gives false, so the caller enumerates that class
	 * directly.
	 */
	private boolean shouldQuerySubClassesOnly(SmisCimClass cc) {
		if (cc == null) {
			return false;
		}
		
		for (String c : querySubClasses) {
			if (c.equalsIgnoreCase(cc.getClassName())) {
				return true;
			}
		}
		
		return false;
	}

	private void filterElements(ModelInstanceImpl model) {
		// Removals are collected and applied after the loop, so the collection from getElements is
		// not changed while it is being iterated.
		Set<ManagedElement> elementsToRemove = new HashSet<ManagedElement>();
		for (ManagedElement o : model.getElements()) {
			boolean keepElement = true;
			// A ComputerSystem is kept only if some association links it to a StoragePool or it
			// has any ComponentCS association. Elements of every other type are always kept.
			if (o instanceof ComputerSystem) {
				keepElement = false;
				Set<AssociationClass> associations = o.getAssociations();
				for (AssociationClass ac : associations) {
					if (ac.getOtherEnd(o) instanceof StoragePool) {
						keepElement = true;
						break;
					}
				}

				// "sanmaincs" marks a system with no ComponentCS links at all, or one that is the
				// group side of at least one link (compared by identity). For example, a system
				// that appears only as a part component is not marked.
				Set<ComponentCS> components = o.getAssociations(ComponentCS.class);
				if (components.isEmpty()) {
					o.setCustomAttribute("sanmaincs", true);
				} else {
					boolean foundSelf = false;
					for (ComponentCS cs : components) {
						if (cs.getGroupComponent() == o) {
							foundSelf = true;
							break;
						}
					}
					if (foundSelf) {
						o.setCustomAttribute("sanmaincs", true);
					}
				}

				if (!keepElement && !components.isEmpty()) {
					keepElement = true;
				}
			}

			if (!keepElement) {
				elementsToRemove.add(o);
			}

			// Extents whose element name contains "snapshot" in any case get "sansnap". Extents
			// with a null name are skipped.
			if (o instanceof StorageExtent) {
				if (o.getElementName() != null
						&& o.getElementName().toLowerCase()
								.contains("snapshot")) {
					o.setCustomAttribute("sansnap", true);
				}
			}
			// Every element gets this tag, including those queued for removal, because removals
			// happen after the loop.
			o.setCustomAttribute("sanprobe", true);

			// Check if we should describe this thing as a LUN
			if (o instanceof StorageVolume) {
				boolean foundSCSIPortConnection = false;
				Set<AllocatedFromStoragePool> pools = o
						.getAssociations(AllocatedFromStoragePool.class);
				// TODO Figure out if this is really a good hueristic
				// This assumes a LUN will always be connected to a StoragePool
				if (!pools.isEmpty()) {
					Set<ProtocolControllerForUnit> pcForUnits = o
							.getAssociations(ProtocolControllerForUnit.class);
					for (ProtocolControllerForUnit pcForUnit : pcForUnits) {
						if (pcForUnit.getAntecedent() instanceof SCSIProtocolController) {
							Set<SAPAvailableForElement> pcAvailableSaps = pcForUnit
									.getAntecedent().getAssociations(
											SAPAvailableForElement.class);
							for (SAPAvailableForElement pcAvailableSap : pcAvailableSaps) {
								if (pcAvailableSap.getAvailableSAP() instanceof SCSIProtocolEndpoint) {
									foundSCSIPortConnection = true;
									break;
								}
							}
						}
						// The inner break leaves only the SAP loop; this one also stops scanning
						// the remaining controllers.
						if (foundSCSIPortConnection) {
							break;
						}
					}
				}

				if (foundSCSIPortConnection) {
					o.setCaption("LUN");
				}
			}
		}
		for (ManagedElement e : elementsToRemove) {
			model.removeElement(e);
		}
	}

	/**
	 * Implementation of {@link CredentialTester#testCredential(Credential, Target)}
	 */
	public CredentialTestResult testCredential(Credential c, Target t) {
		// Other credential types are rejected before any network work is done.
		if (!(c instanceof UserCredential)) {
			return new CredentialTestResult(
					CredentialTestResult.Result.WRONG_TYPE, "Expected "
							+ "credentials of type UserCredential");
		}
		// Resolving the name first lets an unresolvable host return UNKNOWN_HOST without a
		// connection attempt. With no resolver, the check is skipped.
		try {
			AddressResolver resolver = getAddressResolver();
			if (resolver != null) {
				resolver.getHostAddress(t.getAddress());
			}
		} catch (UnknownHostException e) {
			return new CredentialTestResult(CredentialTestResult.Result.UNKNOWN_HOST, "Could not resolve hostname");
		}
		catch (NullPointerException npe) {
			//Guard against getAddressResolver() bug
			log.debug("getAddressResolver() threw NullPointerException", npe);
		}
		
		
		UserCredential uc = (UserCredential) c;
		// This local client shadows the field, so a credential test neither disturbs the probe's
		// shared client nor is closed by abort().
		CIMClient client = new CIMClient(t.getAddress(),
				uc.getUsername(), uc.getPassword());
		
		// Both ports are read from this credential's options.
		ProbeResult res = client.connect(t, (Integer) getOption(uc,
				OptionDef.SMIS_HTTP_PORT).getValue(),
				(Integer) getOption(uc, OptionDef.SMIS_HTTPS_PORT).getValue(), false, true);
		ProbeResult.Status result = res.getStatus();
		
		// The client is closed on every way out; the path and namespaces it reports stay readable.
		try {
			// Each ProbeResult status maps to one CredentialTestResult; any status not listed
			// falls through to FAILED.
			if (result.equals(ProbeResult.Status.OK)) {
				log.debug("Connected to " + t.getAddress() + " using " + c + " ("+client.getClientPath()+")");
				// A successful connection that reports a null or empty namespace list yields
				// WRONG_ANSWER.
				if (client.getNamespaces() != null
						&& !client.getNamespaces().isEmpty()) {
				
					// Enumerate 1st-level instances (ComputerSystems) and store to a map of lists (namespace: [instace summary1, instace summary2, ..])
					Map<String, List<String>> nameSpacesAndInstances = new LinkedHashMap<String, List<String>>();
					// fetchInstances turns enumeration errors into an empty list, so a namespace
					// that fails is simply left out of the summary. The LinkedHashMap keeps
					// namespaces in the order the client reported them.
					for (String namespace : client.getNamespaces()) {
						List<CIMInstance> instances = fetchInstances(client,
								namespace, "CIM_ComputerSystem");
						if (instances != null && !instances.isEmpty()) {
							List<String> instanceStrings = nameSpacesAndInstances
									.get(namespace);
							if (instanceStrings == null) {
								instanceStrings = new ArrayList<String>();
								nameSpacesAndInstances.put(namespace,
										instanceStrings);
							}
							for (CIMInstance instance : instances) {
								// append instance summary to the current namespace string 
								Object cn = instance.getPropertyValue("CreationClassName");
								Object on = instance.getPropertyValue("Name");
								Object od = instance.getPropertyValue("Description");
								// Absent properties are dropped. For example, CreationClassName
								// "X" and Name "n" with no Description give " [Class: X] [Name:
								// n]".
								String instanceString = (cn != null ? " [Class: " + cn + "]" : "")+ 
									(on != null ? " [Name: " + on + "]" : "") +
									(od != null ? " [Description: " + od + "]" : "");  
								instanceStrings.add(instanceString);
							}
						}
					}
				
					// Build the "Connection OK" return string (Connection info +  1st-level NameSpaces found + summaries of 1st-level instances found) 
					String resultString = "Login sucessful ("+client.getClientPath()+"). Namespaces found:\n" + client.getNamespaces();
					// Only namespaces that returned ComputerSystems are in the map, so the header
					// appears only when at least one was found.
					if (!nameSpacesAndInstances.isEmpty()) {
						resultString += "\n\nComputerSystem instances:";
						for (Map.Entry<String, List<String>> nameSpaceAndInstances : nameSpacesAndInstances
								.entrySet()) {
							String namespaceName = nameSpaceAndInstances.getKey();
							List<String> instanceStrings = nameSpaceAndInstances
									.getValue();
							// For example, a namespace "root/x" with two systems adds "\n\nroot/x
							// (2):" followed by one line per system.
							resultString += "\n\n" + namespaceName + " ("
									+ instanceStrings.size() + "):";
							for (String instanceString : instanceStrings) {
								resultString += "\n" + instanceString;
							}
						}
					}
				
					return new CredentialTestResult(CredentialTestResult.Result.OK, resultString);
			    
				} else {
					return new CredentialTestResult(CredentialTestResult.Result.WRONG_ANSWER,
							"Connection OK ("+client.getClientPath()+") but no valid interop namespaces found. ");
				}
			} else if (result.equals(ProbeResult.Status.NO_RESPONSE)) {
				return new CredentialTestResult(CredentialTestResult.Result.NO_ANSWER,
						res.getMessage());
			} else if (result.equals(ProbeResult.Status.CONNECTION_REFUSED)) {
				return new CredentialTestResult(CredentialTestResult.Result.CONNECTION_REFUSED,
						res.getMessage());
			} else if (result.equals(ProbeResult.Status.NO_VALID_CREDENTIALS)) {
						return new CredentialTestResult(CredentialTestResult.Result.ACCESS_DENIED,
								"Login credentials are invalid: " + res.getMessage());
			} else if (result.equals(ProbeResult.Status.EXCEPTION)) {
						// The exception's simple class name and message become the whole result
						// text.
						Exception e = res.getException();
						return new CredentialTestResult(CredentialTestResult.Result.ERROR,
								"Caught " + e.getClass().getSimpleName() + ": " + e.getMessage());
			} else {
				return new CredentialTestResult(CredentialTestResult.Result.FAILED,
						"Failed for unknown reason");
			}
		} finally {
			client.close();
		}
	}

	/**
	 * Connects, fetches (or loads cached) SMI-S data and builds the model.
	 */
	@Override
	public ProbeResult call() throws Exception {
		progress(0);
		
		// With no user credentials nothing is attempted and NO_CREDENTIALS is returned.
		List<UserCredential> creds = getCredentials(UserCredential.class);
		if (creds.size() == 0) {
			return new ProbeResult(ProbeResult.Status.NO_CREDENTIALS);
		}
		Target t = getTarget();
		progress(5);

		// The cache is loaded and saved under a null extra id. Trace files use the separate ids
		// "traceXml" and "trace" through saveFile.
		cache = loadCache(SmisCache.class, null);
		if (cache == null) {

			// The tracer is registered on the global LogAndTraceManager. The finally block below
			// unregisters it and cleans it up once the traces are saved.
			TraceListenerImpl tracer = null;
			if (SmisUtil.isTracingEnabled()) {
				log.debug("Tracing is enabled");
				tracer = new TraceListenerImpl();
			
				LogAndTraceManager.getManager().setXmlTraceStream(
						tracer.getTraceXmlOutputStream());
				LogAndTraceManager.getManager().addTraceListener(tracer);
			}

			ProbeResult result = new ProbeResult(ProbeResult.Status.FAILED);
			long start = System.currentTimeMillis();
			try {
				// Credentials are tried in order, and each outcome is reported through
				// credentialResult. The first OK breaks out with its client still open for
				// fetchData; each failed client is closed before the next try.
				for (UserCredential c : creds) {

					Integer httpPort = (Integer) getOption(c, OptionDef.SMIS_HTTP_PORT).getValue();
					Integer httpsPort = (Integer) getOption(c, OptionDef.SMIS_HTTPS_PORT).getValue();

					client = new CIMClient(t.getAddress(), c.getUsername(),
							c.getPassword());

					result = client.connect(t, httpPort, httpsPort,
							SmisUtil.isTracingEnabled(),
							SmisUtil.isTracingEnabled());
					
					if (result.getStatus().equals(ProbeResult.Status.OK)) {
						credentialResult(c, new CredentialResult(CredentialResult.Status.OK));
						log.debug("Connected to " + t.getAddress() + " using "
								+ c);
						break;
					} else {
						credentialResult(c, new CredentialResult(CredentialResult.Status.FAILED, result.getStatus()+": "+result.getMessage()));
					}
					
					// Reached only after a failed connection.
					client.close();
				}

				// If every credential failed, the last failure is returned, or ABORTED when abort()
				// caused it. The finally block still writes the trace.
				if (!result.getStatus().equals(ProbeResult.Status.OK)) {
					return aborted ? new ProbeResult(ProbeResult.Status.ABORTED) : result;
				}
				// A fresh fetch always starts from an empty cache.
				cache = new SmisCache();
				// Yields OK, or a result wrapping an exception when class enumeration fails.
				result = fetchData(cache);
			} catch (IllegalStateException e) {
				// Every request on a client that abort() closed fails this way.
				if (!aborted) {
					throw e;
				}
			} finally {
				if (SmisUtil.isTracingEnabled() && tracer != null) {
					saveFile(tracer.getTraceXmlString(), "traceXml");
					saveFile(tracer.getTraceString(), "trace");
					log.debug("Tracing written to disk");
					LogAndTraceManager.getManager().removeTraceListener(tracer);
					tracer.cleanup();
				}
				long end = System.currentTimeMillis();

				// 1000 * 60 * 2 = 120000 ms, two minutes. The 30-minute threshold below is 1800000
				// ms.
				if ((end - start) > (1000 * 60 * 2) && client != null) {	
					log.debug("Fetch data took "+(end-start)+"ms to complete. Dumping debug timing.");
					client.dumpDebugTiming();
				}
				if ((end - start) > (1000 * 60 * 30) && smisDebugger != null) {
					smisDebugger.dumpToLog(log);
				}
			}

			// Needed because an IllegalStateException swallowed after abort leaves result holding
			// the OK status of the connection.
			if (aborted) {
				return new ProbeResult(ProbeResult.Status.ABORTED);
			}
			// A failed fetch returns before saveCache, so an incomplete cache is never stored for
			// reuse.
			if (!result.getStatus().equals(ProbeResult.Status.OK)) {
				return result;
			}

			start = System.currentTimeMillis();
			saveCache(cache, null);
			log.debug("Cache write completed: " + (System.currentTimeMillis() - start) + " ms");
		}
		progress(90);

		CachingModelInstanceImpl model = new CachingModelInstanceImpl(true);
		log.debug("Registered CIM Profiles: " + SmisUtil.getRegisteredProfileNames(cache));

		// This empties the cache's namespace map, so the cache cannot be reused after this call.
		populateModel(model);
		if (aborted) {
			return new ProbeResult(ProbeResult.Status.ABORTED);
		}

		progress(100);

		if (model == null || model.getElements() == null
				|| model.getElements().isEmpty()) {
			// An empty model is reported as an EXCEPTION status rather than OK.
			return new ProbeResult(ProbeResult.Status.EXCEPTION, "No elements found");
		}

		if (model != null) {
			model.freeMemory();
		}

		return new ProbeResult(model);
	}

	/**
	 * Aborts the probe and closes the client connections.
	 */
	public void abort() {
		log.debug("Probe aborted");
		// The flag is set before closing, so call() treats the resulting IllegalStateException as
		// an abort rather than rethrowing it.
		aborted = true;
		// No client exists before the first connection or when the data comes from the cache.
		if (client == null) {
			return;
		}
		client.close();
		try {
			// A failure here is only logged; the flag and the earlier close still take effect.
			client.closeAllHttpClients();
		} catch (Exception e) {
			log.warn("Failed to force close http client connections", e);
		}
		log.debug("Client closed");
	}

	/**
	 * Wraps saveCache so a failed trace write is logged and returns false. It does not throw out
	 * of call()'s finally block.
	 */
	protected boolean saveFile(Object cache, String extraId) {
		try {
			return saveCache(cache, extraId);
		} catch (Exception e) {
			log.error("Failed to save file with extra id '" + extraId + "'", e);
			return false;
		}
	}

	/**
	 * Fetches ComputerSystem instances from a given namespace, using the class name known to the cache if found.
	 */
	private List<CIMInstance> fetchComputerSystems(CIMClient client, SmisCache cache, String namespace) {
		// Uses the class name the cache records for CIM_ComputerSystem when both the namespace and
		// the class are known. Otherwise it queries the literal name.
		SmisNamespace smisNamespace = cache.getNamespace(namespace);
		if (smisNamespace != null) {
			SmisCimClass crsComputerSystem = smisNamespace.findCimClass("CIM_ComputerSystem");
			if (crsComputerSystem != null) {
				return fetchInstances(client, namespace, crsComputerSystem.getClassName());
			} 			
		}
		return fetchInstances(client, namespace, "CIM_ComputerSystem");
	}
	
	private List<CIMInstance> fetchInstances(CIMClient client,
			String namespace, String classChecked) {
		// A WBEMException leaves this empty list as the result. A null from the client is passed
		// through, which is why testCredential checks for null.
		List<CIMInstance> instances = new ArrayList<CIMInstance>();
		try {
			instances = client
					.enumerateInstances(namespace, classChecked);

		} catch (WBEMException ex) {
			log.debug("Caught exception while fetching class instances of class '"
					+ classChecked + "' from namespace " + namespace);
		}
		return instances;
	}
	
	/**
	 * Precondition: the cache already holds this namespace's classes; fetchData calls this only
	 * when getNamespace is non-null. errorClasses is shared across the whole recursion for one
	 * namespace.
	 */
	private Set<CIMInstance> resursiveFetchInstances(String namespace,
			List<String> classesToQuery, Map<Integer, Set<String>> errorClasses) {
		Set<CIMInstance> instances = new HashSet<CIMInstance>();
		for (String classToQuery : classesToQuery) {
			SmisNamespace sn = cache.getNamespace(namespace);
			SmisCimClass cc = sn.findCimClass(classToQuery);
			List<String> subClasses = new ArrayList<String>();
			if (cc != null) {
				// Only direct children are taken (false).
				for (String c : cc.getChildClassNames(false)) {
					subClasses.add(c);
				}
			}
			// Classes such as CIM_ManagedElement that have known children are not enumerated
			// themselves. The recursion descends into their direct subclasses instead.
			if (shouldQuerySubClassesOnly(cc) && !subClasses.isEmpty()) {
				instances.addAll(resursiveFetchInstances(namespace, cc.getChildClassNames(false), errorClasses));
			}
			else {
				try {
					if (SmisUtil.IsDebugLogging()) {
						log.debug(namespace + " - Start Enumerating '" + classToQuery + "'");
					}
					smisDebugger.markInstanceEnumerationStart(namespace, classToQuery);
					List<CIMInstance> curInstances = client
							.enumerateInstances(namespace, classToQuery);
					if (SmisUtil.IsDebugLogging()) {
						log.debug(namespace + " - Finish Enumerating '" + classToQuery + "': " + (curInstances != null ? curInstances.size() : curInstances));
					}
					if (curInstances != null) {
						smisDebugger.markInstanceEnumerationDone(namespace, classToQuery, curInstances.size());
						instances.addAll(curInstances);
					}
				} catch (WBEMException ex) {
					smisDebugger.markInstanceEnumerationException(namespace, classToQuery, ex.getID());
					log.debug(
							"Caught exception while fetching class instances of class '"
									+ classToQuery + "' from namespace '"
									+ namespace + "'. Subclasses: " + subClasses, ex);
					if (SmisUtil.IsDebugLogging()) {
						log.debug(namespace + " - Exception Enumerating '" + classToQuery + "': " + ex.getMessage(), ex);
					}
					
					// errorClasses groups failed class names by WBEM error ID. The LinkedHashSet
					// ignores repeats and keeps them in failure order.
					Set<String> classes = errorClasses.get(ex.getID());
					if (classes == null) {
						classes = new LinkedHashSet<String>();
						errorClasses.put(ex.getID(), classes);
					}
					classes.add(classToQuery);

					// On access denied or generic failure, the direct subclasses are tried while
					// fewer than 20 classes have failed with that same ID. For example, with 19
					// recorded the code descends; at 20 it gives up and logs an error. Other error
					// IDs never descend.
					if (ex.getID() == WBEMException.CIM_ERR_ACCESS_DENIED) {
						int MAX_NUM_FAILED_ENUMERATIONS = 20;

						if (classes.size() < MAX_NUM_FAILED_ENUMERATIONS) {
							if (cc != null && !subClasses.isEmpty()) {
								log.debug("Got 'Access Denied' when fetching instances for class '"
										+ classToQuery
										+ "' in namespace '"
										+ namespace
										+ "'. Querying subclasses: "
										+ subClasses);
								instances.addAll(resursiveFetchInstances(namespace,
										cc.getChildClassNames(false), errorClasses));
							}
						} else {
							log.error("Got 'Access Denied' on more than "
									+ MAX_NUM_FAILED_ENUMERATIONS
									+ " classes. Giving up. Classes: "
									+ classes);
						}
					} else if (ex.getID() == WBEMException.CIM_ERR_FAILED) { // Generic Failure
						int MAX_NUM_FAILED_ENUMERATIONS = 20;

						if (classes.size() < MAX_NUM_FAILED_ENUMERATIONS) {
							if (cc != null && !subClasses.isEmpty()) {
								log.debug("Got generic 'Failed' when fetching instances for class '"
										+ classToQuery
										+ "' in namespace '"
										+ namespace
										+ "'. Querying subclasses: "
										+ subClasses);
								instances.addAll(resursiveFetchInstances(namespace,
										cc.getChildClassNames(false), errorClasses));
							}
						} else {
							log.error("Got generic 'Failed' on more than "
									+ MAX_NUM_FAILED_ENUMERATIONS
									+ " classes. Giving up. Classes: "
									+ classes);
						}
					}
				} catch (IllegalStateException e) {
					log.error("Got IllegalStateException Enumerating '" + namespace + "/" + classToQuery + "'", e);
				}
			}
		}
		// Every recursion level records its own set, and that set already includes deeper results.
		// Instances found in subclasses are therefore passed to the cache again by each enclosing
		// level.
		cache.addNameSpaceInstances(namespace, instances);
		return instances;
	}
	
	private ProbeResult fetchData(SmisCache cache) {
		log.debug("start");
		long start = System.currentTimeMillis();
		progress(10);
		Set<String> namespaces = client.getNamespaces();
		int progress = 10;
		// 70 progress points are split over two steps per namespace. For example, 3 namespaces
		// give 70 / 6 = 11 per step, ending at 10 + 66 = 76. An empty set gives 0, avoiding
		// division by zero.
		int progressAdd = namespaces.isEmpty() ? 0 : 70 / (namespaces.size() * 2);

		
		for (String namespace : namespaces) {
			try {
				log.debug("Enumerating classes in namespace " + namespace);
				// A flat class enumeration is tried first. On WBEMException it falls back to a
				// recursive one; if that also fails, only a path listing is logged and no classes
				// are stored.
				List<CIMClass> classes = client.enumerateClasses(namespace);
				cache.initNameSpaceClasses(namespace, classes);
				log.debug("Found " + classes.size() + " classes in namespace "
						+ namespace);
				progress(progress += progressAdd);
				
			} catch (WBEMException ex) {
				log.debug(
						"Caught exception while fetching classes in namespace "
								+ namespace, ex);

				try {
					log.debug("Fallback to recursive enumeration of classes in namespace " + namespace);
					List<CIMClass> classes = client
					.enumerateClassesRecursively(namespace, null, null);
					
					cache.initNameSpaceClasses(namespace, classes);
					log.debug("Recursive enumeration found " + classes.size() + " classes in namespace "
							+ namespace);
				}
				catch (WBEMException ex2) {
					log.debug("Caught exception while recursively trying to fetch classes in namespace "
							+ namespace, ex2);
					
					try {
						log.debug("Debug enumeration: Enumerating class paths in " +namespace);
						List<CIMObjectPath> paths = client.enumeratePathsRecursively(namespace, null, null);
						String pathStr = "";
						for (CIMObjectPath path : paths) {
							pathStr += path.getObjectName()+", ";
							// Paths are logged in chunks of just over 8192 characters, each with
							// its trailing ", " stripped.
							if (pathStr.length() > 8192) {
								pathStr = pathStr.replaceAll(", $", "");
								log.debug("Debug enumeration: "+paths.size()+" class paths in namespace "+namespace+": "+ pathStr);
								pathStr = "";
							}
						}
						pathStr = pathStr.replaceAll(", $", "");
						log.debug("Debug enumeration: "+paths.size()+" class paths in namespace "+namespace+": "+ pathStr);
					}
					catch (WBEMException ex3) {
						log.debug("Debug enumeration: Caught exception in namespace "
								+ namespace, ex3);
					}
				}

			}
			catch (Exception ex) {
				// Any other exception, including IllegalStateException after an abort, closes the
				// client and abandons the remaining namespaces.
				client.close();
				return new ProbeResult(ex);
			}
		}

		//Do first pass of crsComputerSystem instance enumeration
		for(String namespace: namespaces) {
			
			// This pass only logs ComputerSystem summaries; the full instance enumeration below
			// starts from the class tree's roots.
			List<CIMInstance> computerSystems = fetchComputerSystems(client, cache, namespace);
			for (CIMInstance instance : computerSystems) {
				Object cn = instance.getPropertyValue("CreationClassName");
				Object on = instance.getPropertyValue("Name");
				Object od = instance.getPropertyValue("Description");
				log.debug("ComputerSystem Instance (" + namespace + "):" +
						(cn != null ? " [Class: " + cn + "]" : "") +
						(on != null ? " [Name: " + on + "]" : "") +
						(od != null ? " [Description: " + od + "]" : ""));
			}
			
			SmisNamespace sn = cache.getNamespace(namespace);
			// Namespaces without a cache entry are skipped and add no progress.
			if (sn != null) {
				List<String> roots = new ArrayList<String>();
				for (SmisCimClass c : sn.getRoots().values()) {
					roots.add(c.getClassName());
				}
				
				log.debug("Enumerating instances in namespace " + namespace);
				
				Map<Integer, Set<String>> errorClasses = new LinkedHashMap<Integer, Set<String>>();
				int numInstances = resursiveFetchInstances(namespace, roots, errorClasses).size();
								
				log.debug("Found " + numInstances
						+ " instances in namespace '" + namespace + "'"
						+ (errorClasses.isEmpty() ? "" : " Errors: " + errorClasses));
				progress(progress += progressAdd);
			}
		}

		if (client != null) {
			client.close();
		}

		long end = System.currentTimeMillis();
		log.debug("Fetching data took: " + (end - start) + " ms");

		return new ProbeResult(ProbeResult.Status.OK);
	}
	
	private void populateModel(CachingModelInstanceImpl model) {
		// Maps each CIMInstance to its element across all namespaces. Association ends resolve
		// only against elements created earlier, in this or a previous namespace or root.
		Map<CIMInstance, ManagedElement> map = new HashMap<CIMInstance, ManagedElement>();
		Set<String> logSet = new HashSet<String>();

		for (Iterator<Map.Entry<String, SmisNamespace>> nit = cache.getNameSpaces().entrySet().iterator(); nit.hasNext();) {
			Map.Entry<String, SmisNamespace> s = nit.next();
			// Each namespace is removed from the cache as it is processed, releasing memory as the
			// model grows.
			nit.remove();
			SmisNamespace namespace = s.getValue();
			
			if (!populateInterop && ModelUtil.safeEquals(namespace.getName().toLowerCase(), "interop")) {
				continue;
			}
			
			for (SmisCimClass sc : namespace.getRoots().values()) {
				for (CIMInstance instance : sc.getInstances(true)) {
					String path = instance.getObjectPath().toString();
					// An instance becomes an element only if no element has its object path yet,
					// it is not already mapped, and its root class is a managed element.
					if (model.getElement(path) == null
							&& map.get(instance) == null && sc.isManagedElement()) {

						SmisCimClass smisClass = namespace.findCimClass(instance
								.getClassName());
						if (DEBUG_MODE) {
							Class<?> cls = SmisUtil.getIslClassBestMatch(instance,
									SmisUtil.getClassHierarchy(smisClass));
							String line = "Element: " + smisClass.getClassName();
							line += ": " + SmisUtil.getFirstCIMParentClassName(smisClass);
							if (cls == null) {
								line += " -> NO MATCHING CLASS";
							} else {
								line += " -> CIM_" + cls.getSimpleName();
								line += " (Abstract: "+Modifier.isAbstract(cls.getModifiers())+")";
							}

							if (!logSet.contains(line)) {
								System.out.println(line);
								logSet.add(line);
							}
						}
						
						ManagedElement e = SmisUtil.instantiate(printDeduper, namespace, smisClass, instance, path, model);
						if (e != null) {
							// A null from instantiate leaves the instance unmapped, so
							// associations that reference it are skipped below.
							map.put(instance, e);	
						}
					}
				}

				for (CIMInstance instance : sc.getAllAssociators()) {
					SmisCimClass smisClass = namespace.findCimClass(instance
							.getClassName());
					Class<?> islClass = SmisUtil.getIslAssocBestMatch(SmisUtil
							.getClassHierarchy(smisClass));
					CIMProperty propertyA = null;
					CIMProperty propertyB = null;
					CIMProperty propertyC = null;

					CIMProperty[] props = instance.getProperties();
					// The first two reference-valued properties become A and B, and each further
					// one overwrites C. For example, references p1, p2, p3 and p4 give A = p1, B =
					// p2 and C = p4.
					for (CIMProperty prop : props) {
						if (prop.getValue() instanceof CIMObjectPath) {
							if (propertyA == null) {
								propertyA = prop;
							} else if (propertyB == null) {
								propertyB = prop;
							} else {
								propertyC = prop;
							}
						}
					}

					if (DEBUG_MODE) {
						String line = "Assoc: " + smisClass.getClassName();
						line += ": " + SmisUtil.getFirstCIMParentClassName(smisClass);
						if (islClass == null) {
							line += " -> NO MATCHING CLASS";
						} else {
							line += " -> CIM_" + islClass.getSimpleName();
							line += " (Abstract: "+Modifier.isAbstract(islClass.getModifiers())+")";
						}
						line += " / Prop1: "+(propertyA != null ? propertyA.getName() : null);
						line += " / Prop2: "+(propertyB != null ? propertyB.getName() : null);
						if (propertyA != null && propertyB != null) {
							line += " / Handled: "+SmisUtil.isHandledAssoc(propertyA, propertyB);
						}
						else {
							line += " / NO ENDPOINTS FOUND";
						}
						if (!logSet.contains(line)) {
							System.out.println(line);
							logSet.add(line);
						}
					}

					// Three ends make a three-way element, but only if all three instances are in
					// this namespace and already mapped.
					if (propertyC != null) {
						// Association class

						CIMProperty[] connectors = SmisUtil
								.getAntecedentAndDependent(printDeduper, instance,
										propertyA, propertyB, propertyC);
						CIMProperty antecedent = connectors[0];
						CIMProperty dependent = connectors[1];
						CIMProperty object = connectors[2];

						CIMInstance elem1 = namespace
								.getInstance((CIMObjectPath) antecedent
										.getValue());
						CIMInstance elem2 = namespace
								.getInstance((CIMObjectPath) dependent
										.getValue());
						CIMInstance assocObj = namespace
								.getInstance((CIMObjectPath) object.getValue());
						if (elem1 != null && elem2 != null && assocObj != null) {
							ManagedElement elem1h = map.get(elem1);
							ManagedElement elem2h = map.get(elem2);
							ManagedElement assocObjh = map.get(assocObj);
							if (elem1h != null && elem2h != null
									&& assocObjh != null) {
								SmisUtil.instantiateThreeWayElement(printDeduper, namespace,
										instance, elem1h, elem2h, assocObjh,
										model);

							}
						}

					} else if (propertyB != null) {
						CIMProperty[] connectors = SmisUtil
								.getAntecedentAndDependent(printDeduper, instance,
										propertyA, propertyB, null);
						CIMProperty antecedent = connectors[0];
						CIMProperty dependent = connectors[1];

						CIMInstance elem1 = namespace
								.getInstance((CIMObjectPath) antecedent
										.getValue());
						CIMInstance elem2 = namespace
								.getInstance((CIMObjectPath) dependent
										.getValue());

						if (elem1 != null && elem2 != null) {
							ManagedElement elem1h = map.get(elem1);
							ManagedElement elem2h = map.get(elem2);

							if (elem1h != null && elem2h != null) {
								SmisUtil.instantiate(printDeduper, namespace, instance,
										elem1h, elem2h, model);
							}
						}
					}
				}
			}

		}
		// Filtering runs once, after every namespace has been turned into elements and
		// associations.
		filterElements(model);
	}

}
