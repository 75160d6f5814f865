/*
 * Collects the model of one WSDL service as Parser fills it in: ports keyed by name, and port
 * types, bindings and messages keyed by qualified name. The getters return the live maps, which
 * Parser writes into directly and Operation reads through. getPackageNames reports the Java
 * packages used by the message parts.
 */
package com.nortetix.ws.wsdl;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class Service implements Serializable {
	private Map<String, Port> portsByName = new HashMap<String, Port>();
	private Map<QName, PortType> portTypesByName = new HashMap<QName, PortType>();
	private Map<QName, Binding> bindingsByName = new HashMap<QName, Binding>();
	private Map<QName, Message> messagesByName = new HashMap<QName, Message>();
	private QName serviceName;

	Service() {
	}

	void setServiceName(QName name) throws MalformedURLException {
		this.serviceName = name;
	}

	public QName getServiceName() {
		return serviceName;
	}

	public Map<String, Port> getPortsByName() {
		return portsByName;
	}

	public Map<QName, PortType> getPortTypesByName() {
		return portTypesByName;
	}

	public Map<QName, Binding> getBindingsByName() {
		return bindingsByName;
	}

	public Map<QName, Message> getMessagesByName() {
		return messagesByName;
	}

	private static Set ignoredPackages = new HashSet(Arrays.asList(new String[]{
			"org.w3..xmlschema"
	}));
	/**
	 * Gathers the distinct non-null package names of every part, leaving out those in
	 * ignoredPackages. A single name is returned as is. Otherwise the names are joined with colons
	 * in HashSet order, which is unspecified, and when there are no names the result is an empty
	 * string.
	 */
	public String getPackageNames() {
		Set<String> names = new HashSet<String>(1);
		for(Message eachMessage : messagesByName.values()) {
			for(Part eachPart : eachMessage.getParts()) {
				String pkg = eachPart.getPackagename();
				if(pkg != null && !ignoredPackages.contains(pkg)) {
					names.add(pkg);
				}
			}
		}
		
		if(names.size() == 1) {
			return names.iterator().next();
		}
		else {
			StringBuffer result = new StringBuffer();
			for(String eachName : names) {
				if(result.length() > 0) {
					result.append(':');
				}
				result.append(eachName);
			}
			return result.toString();
		}
	}
	
	
}
