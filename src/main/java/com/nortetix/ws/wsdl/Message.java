/*
 * Holds a WSDL message's qualified name and its parts in document order. The element name and Java
 * class name it reports come from the first part only, so an empty parts list makes those two
 * calls throw IndexOutOfBoundsException.
 */
package com.nortetix.ws.wsdl;

import java.io.Serializable;
import java.util.List;

import javax.xml.namespace.QName;

public class Message implements Serializable {
	private QName name;
	private List<Part> parts;

	public void setName(QName name) {
		this.name = name;
	}

	public void setParts(List<Part> parts) {
		this.parts = parts;
	}

	public List<Part> getParts() {
		return parts;
	}

	public QName getElementName() {
		return parts.get(0).getElementName();
	}

	public String getJavaClassname() {
		try {
			return parts.get(0).getJavaClassname();
		}
		catch(RuntimeException re) {
			throw re;
		}
	}

	public QName getName() {
		return name;
	}
}
