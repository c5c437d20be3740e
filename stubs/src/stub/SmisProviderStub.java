/*
 * Stand-in for a storage array's SMI-S provider, not part of the program: a small CIM server that
 * answers CIM-XML over HTTP, POST and M-POST, on 127.0.0.1 at /cimom, with HTTP Basic
 * authentication, from a StubRepository. Requests are read with the served library's own CIM-XML
 * parser and answers built with its own CIM-XML builder. It answers EnumerateInstanceNames,
 * EnumerateInstances, EnumerateClasses and EnumerateClassNames.
 *
 * Start: SmisProviderStub PORT USER PASSWORD REPOSITORY_FILE [DELAY_MS]
 * DELAY_MS delays each answer, so that a running probe can be aborted.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.metricshub.wbem.javax.cim.CIMArgument;
import org.metricshub.wbem.javax.cim.CIMClass;
import org.metricshub.wbem.javax.cim.CIMInstance;
import org.metricshub.wbem.javax.cim.CIMObjectPath;
import org.metricshub.wbem.javax.wbem.WBEMException;
import org.metricshub.wbem.sblim.cimclient.internal.cimxml.CIMClientXML_HelperImpl;
import org.metricshub.wbem.sblim.cimclient.internal.cimxml.CIMRequest;
import org.metricshub.wbem.sblim.cimclient.internal.cimxml.CIMXMLBuilderImpl;
import org.metricshub.wbem.sblim.cimclient.internal.cimxml.CIMXMLParserImpl;
import org.metricshub.wbem.sblim.cimclient.internal.wbem.CIMError;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SmisProviderStub {
	private HttpServer server;
	private StubRepository repository;
	private String authorization;
	private long delay;

	public static SmisProviderStub start(int port, String user, String password, File repositoryFile, long delay)
			throws Exception {
		SmisProviderStub stub = new SmisProviderStub();
		stub.repository = new StubRepository(repositoryFile);
		stub.authorization = "Basic " + Base64.getEncoder().encodeToString(
				(user + ":" + password).getBytes(StandardCharsets.UTF_8));
		stub.delay = delay;
		stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		stub.server.createContext("/cimom", stub::handle);
		stub.server.start();
		return stub;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			// Each answer waits the configured delay first, even the 401, which a real provider
			// does not do.
			Thread.sleep(delay);
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"cimom\"");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Element requestCim = builder.parse(exchange.getRequestBody()).getDocumentElement();
			CIMRequest request = (CIMRequest) CIMXMLParserImpl.parseCIM(requestCim);
			Document doc = builder.newDocument();
			Element message = CIMXMLBuilderImpl.createMESSAGE(doc, CIMXMLBuilderImpl.createCIM(doc), request.getId(), "1.0");
			Element response = CIMXMLBuilderImpl.createIMETHODRESPONSE(doc,
					CIMXMLBuilderImpl.createSIMPLERSP(doc, message), request.getMethodName());
			try {
				answer(doc, response, request, isDeep(requestCim));
			} catch (WBEMException e) {
				CIMXMLBuilderImpl.createERROR(doc, response, new CIMError(e.getID(), e.getMessage()));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			CIMClientXML_HelperImpl.serialize(out, doc);
			exchange.getResponseHeaders().add("Content-Type", "application/xml; charset=\"utf-8\"");
			exchange.getResponseHeaders().add("CIMOperation", "MethodResponse");
			exchange.sendResponseHeaders(200, out.size());
			exchange.getResponseBody().write(out.toByteArray());
		} catch (Exception e) {
			// An aborted client has closed the connection; anything else is a bad request.
			if (!(e instanceof IOException)) {
				exchange.sendResponseHeaders(400, -1);
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * The library's parser drops an IPARAMVALUE whose VALUE has no TYPE, as the DeepInheritance
	 * flag comes, so it is read from the request itself.
	 */
	private static boolean isDeep(Element requestCim) {
		NodeList params = requestCim.getElementsByTagName("IPARAMVALUE");
		for (int i = 0; i < params.getLength(); i++) {
			Element param = (Element) params.item(i);
			if (param.getAttribute("NAME").equals("DeepInheritance")) {
				return param.getTextContent().trim().equalsIgnoreCase("true");
			}
		}
		return false;
	}

	/**
	 * Of the request's parameters only ClassName and DeepInheritance are read; others such as
	 * PropertyList, LocalOnly and IncludeQualifiers are ignored, whereas a CIM server honours
	 * them.
	 */
	private void answer(Document doc, Element response, CIMRequest request, boolean deep) throws Exception {
		StubRepository.Namespace ns = repository.namespace(request.getNameSpace());
		String className = null;
		for (Object args : request.getParamValue()) {
			for (CIMArgument<?> arg : (CIMArgument<?>[]) args) {
				if (arg.getName().equals("ClassName")) {
					className = ((CIMObjectPath) arg.getValue()).getObjectName();
				}
			}
		}
		String method = request.getMethodName();
		if (method.startsWith("EnumerateClass") && deep && ns.failDeepClassEnumeration) {
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Deep class enumeration failed");
		}
		if (method.equals("EnumerateInstanceNames")) {
			Element value = CIMXMLBuilderImpl.createIRETURNVALUE(doc, response);
			for (CIMInstance i : repository.instances(ns, className)) {
				CIMXMLBuilderImpl.createINSTANCENAME(doc, value, i.getObjectPath());
			}
		} else if (method.equals("EnumerateInstances")) {
			CIMXMLBuilderImpl.createIRETURNVALUE(doc, response, repository.instances(ns, className).toArray());
		} else if (method.equals("EnumerateClasses")) {
			Element value = CIMXMLBuilderImpl.createIRETURNVALUE(doc, response);
			for (CIMClass c : repository.subclasses(ns, className, deep)) {
				CIMXMLBuilderImpl.createCLASS(doc, value, c);
			}
		} else if (method.equals("EnumerateClassNames")) {
			List<CIMClass> classes = repository.subclasses(ns, className, deep);
			CIMXMLBuilderImpl.createIRETURNVALUE_ENUMERATE_CLASSNAME(doc, response, classes.toArray(new CIMClass[0]));
		} else {
			// Only four intrinsic methods are answered, and any other, such as GetInstance or
			// Associators, gets CIM_ERR_NOT_SUPPORTED, whereas an SMI-S provider serves those too.
			throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "Not supported: " + method);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("Usage: SmisProviderStub PORT USER PASSWORD REPOSITORY_FILE [DELAY_MS]");
			return;
		}
		SmisProviderStub stub = start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]),
				args.length > 4 ? Long.parseLong(args[4]) : 0);
		System.out.println("Stand-in SMI-S provider listening on http://127.0.0.1:" + stub.getPort() + "/cimom");
		Thread.currentThread().join();
	}
}
