package com.nortetix.ws.wsdl;

import java.io.Serializable;

import javax.xml.namespace.QName;

public class Binding implements Serializable {
	private final Service service;
	private QName name;
	private QName type;

	Binding(Service service) {
		this.service = service;
	}

	public QName getName() {
		return name;
	}

	void setName(QName name) {
		this.name = name;
	}

	/**
	 * The name of the port type that this binding binds.
	 */
	public QName getType() {
		return type;
	}

	void setType(QName type) {
		this.type = type;
	}
}
