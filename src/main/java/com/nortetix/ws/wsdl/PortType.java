/*
 * Holds a WSDL port type's name and its operations by name. The map keeps insertion order and is
 * returned directly, so callers add operations through it.
 */
package com.nortetix.ws.wsdl;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class PortType implements Serializable {
	private QName name;
	private final Map<String, Operation> operationsByName = new LinkedHashMap<String, Operation>();

	public QName getName() {
		return name;
	}

	void setName(QName name) {
		this.name = name;
	}

	public Map<String, Operation> getOperationsByName() {
		return operationsByName;
	}
}
