/*
 * Describes one part of a WSDL message: its name, the schema element it refers to and that
 * element's type, plus the Java class and package names derived from the type when it is set.
 */
package com.nortetix.ws.wsdl;

import java.net.MalformedURLException;

import javax.xml.namespace.QName;

public class Part {
	private QName name;
	private QName elementName;
	private QName elementType;
	private String javaClassname;
	private String packagename;

	public QName getName() {
		return name;
	}

	void setName(QName name) {
		this.name = name;
	}

	public QName getElementName() {
		return elementName;
	}

	void setElementName(QName elementName) {
		this.elementName = elementName;
	}
	
	public void setElementType(QName type) throws MalformedURLException {
		this.elementType = type;
		
		if(type.equals(QName.valueOf("{"+"http://www.w3.org/2001/XMLSchema"+"}string"))) {
			javaClassname = String.class.getName();
		}
		else {
			packagename = Parser.convertNamespaceToPackage(elementType.getNamespaceURI());

			String partialName = elementType.getLocalPart();
			if(Character.isLowerCase(partialName.charAt(0))) {
				partialName = Character.toUpperCase(partialName.charAt(0))+partialName.substring(1);
			}
			partialName = partialName.replaceAll("_", "");
			javaClassname = packagename + "." + partialName;
		}
	}

	public String getJavaClassname() {
		return javaClassname;
	}

	public String getPackagename() {
		return packagename;
	}
}
