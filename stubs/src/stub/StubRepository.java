/*
 * Stand-in for a storage array's SMI-S provider, not part of the program: the classes and
 * instances that the stand-in CIM server answers with, per namespace, read from one CIM-XML
 * repository file with the served library's own parser.
 *
 * The file holds DECLGROUPs, each a LOCALNAMESPACEPATH followed by VALUE.OBJECTs (CLASS or
 * INSTANCE). Instance paths are built from the properties that the class or its superclasses
 * qualify as Key. A class qualified Refused fails any instance enumeration that would return its
 * own instances with CIM_ERR_ACCESS_DENIED. A DECLGROUP that declares the qualifier
 * FailDeepClassEnumeration fails deep class enumeration in its namespace with CIM_ERR_FAILED.
 */
package stub;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.metricshub.wbem.javax.cim.CIMClass;
import org.metricshub.wbem.javax.cim.CIMDataType;
import org.metricshub.wbem.javax.cim.CIMInstance;
import org.metricshub.wbem.javax.cim.CIMNamedElementInterface;
import org.metricshub.wbem.javax.cim.CIMObjectPath;
import org.metricshub.wbem.javax.cim.CIMProperty;
import org.metricshub.wbem.javax.wbem.WBEMException;
import org.metricshub.wbem.sblim.cimclient.internal.cimxml.CIMXMLParserImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StubRepository {
	static class Namespace {
		String name;
		Map<String, CIMClass> classes = new TreeMap<String, CIMClass>(String.CASE_INSENSITIVE_ORDER);
		List<CIMInstance> instances = new ArrayList<CIMInstance>();
		boolean failDeepClassEnumeration;
	}

	private Map<String, Namespace> namespaces = new TreeMap<String, Namespace>(String.CASE_INSENSITIVE_ORDER);

	public StubRepository(File file) throws Exception {
		Element cim = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		Map<Namespace, List<CIMInstance>> parsed = new LinkedHashMap<Namespace, List<CIMInstance>>();
		for (Element group : children(children(cim, "DECLARATION").get(0), "DECLGROUP")) {
			Namespace ns = new Namespace();
			ns.name = CIMXMLParserImpl.parseLOCALNAMESPACEPATH(children(group, "LOCALNAMESPACEPATH").get(0));
			for (Element decl : children(group, "QUALIFIER.DECLARATION")) {
				ns.failDeepClassEnumeration |= "FailDeepClassEnumeration".equals(
						CIMXMLParserImpl.parseQUALIFIERDECLARATION(decl).getName());
			}
			List<CIMInstance> instances = new ArrayList<CIMInstance>();
			for (Element object : children(group, "VALUE.OBJECT")) {
				CIMNamedElementInterface o = CIMXMLParserImpl.parseVALUEOBJECT(object);
				if (o instanceof CIMClass) {
					ns.classes.put(((CIMClass) o).getName(), (CIMClass) o);
				} else {
					instances.add((CIMInstance) o);
				}
			}
			namespaces.put(ns.name, ns);
			parsed.put(ns, instances);
		}
		for (Map.Entry<Namespace, List<CIMInstance>> e : parsed.entrySet()) {
			for (CIMInstance i : e.getValue()) {
				e.getKey().instances.add(withPath(e.getKey(), i.getClassName(), i.getProperties()));
			}
		}
		Namespace interop = namespaces.get("interop");
		if (interop != null && interop.classes.containsKey("CIM_Namespace")) {
			for (String name : namespaces.keySet()) {
				interop.instances.add(withPath(interop, "CIM_Namespace", new CIMProperty<?>[] {
						new CIMProperty<String>("Name", CIMDataType.STRING_T, name) }));
			}
		}
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(tag)) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/**
	 * The instance with its path built from its key properties, and its references made local
	 * paths of namespace, class and keys: equal to the paths of the instances they point at, as
	 * the client reads those (it gives them the namespace of the request).
	 */
	private CIMInstance withPath(Namespace ns, String className, CIMProperty<?>[] props) {
		List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>();
		CIMProperty<?>[] properties = new CIMProperty<?>[props.length];
		for (int i = 0; i < props.length; i++) {
			CIMProperty<?> p = props[i];
			Object value = p.getValue();
			if (value instanceof CIMObjectPath) {
				CIMObjectPath ref = (CIMObjectPath) value;
				value = new CIMObjectPath(null, null, null, ns.name, ref.getObjectName(), ref.getKeys());
			}
			boolean key = isKey(ns, className, p.getName());
			properties[i] = new CIMProperty<Object>(p.getName(), p.getDataType(), value, key, false, p.getOriginClass());
			if (key) {
				keys.add(properties[i]);
			}
		}
		CIMObjectPath path = new CIMObjectPath(null, null, null, null, className,
				keys.toArray(new CIMProperty<?>[0]));
		return new CIMInstance(path, properties);
	}

	private boolean isKey(Namespace ns, String className, String property) {
		CIMClass c = ns.classes.get(className);
		while (c != null) {
			if (c.getProperty(property) != null && c.getProperty(property).isKey()) {
				return true;
			}
			c = c.getSuperClassName() != null ? ns.classes.get(c.getSuperClassName()) : null;
		}
		return false;
	}

	Namespace namespace(String name) throws WBEMException {
		Namespace ns = name != null ? namespaces.get(name) : null;
		if (ns == null) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_NAMESPACE, "Invalid namespace: " + name);
		}
		return ns;
	}

	/**
	 * The class's subclasses: its direct ones, or all of them when deep. A null class name stands
	 * for the root of the namespace, whose direct subclasses are the classes without superclass.
	 */
	List<CIMClass> subclasses(Namespace ns, String className, boolean deep) throws WBEMException {
		if (className != null && !ns.classes.containsKey(className)) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_CLASS, "Invalid class: " + className);
		}
		List<CIMClass> list = new ArrayList<CIMClass>();
		for (CIMClass c : ns.classes.values()) {
			String sup = c.getSuperClassName();
			if (className == null ? sup == null : className.equalsIgnoreCase(sup)) {
				list.add(c);
				if (deep) {
					list.addAll(subclasses(ns, c.getName(), true));
				}
			}
		}
		return list;
	}

	/**
	 * The instances of the class and of all its subclasses.
	 */
	List<CIMInstance> instances(Namespace ns, String className) throws WBEMException {
		List<CIMClass> classes = subclasses(ns, className, true);
		classes.add(0, ns.classes.get(className));
		List<CIMInstance> list = new ArrayList<CIMInstance>();
		for (CIMClass c : classes) {
			if (c.hasQualifier("Refused")) {
				throw new WBEMException(WBEMException.CIM_ERR_ACCESS_DENIED, "Access denied: " + c.getName());
			}
			for (CIMInstance i : ns.instances) {
				if (i.getClassName().equalsIgnoreCase(c.getName())) {
					list.add(i);
				}
			}
		}
		return list;
	}
}
