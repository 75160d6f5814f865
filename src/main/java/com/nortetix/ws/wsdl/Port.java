/*
 * Holds one port of a WSDL service: its name, the binding and port names it refers to, and its
 * endpoint address. The setters are package-private, so only code in this package fills in a port
 * after creating it for its service.
 */
package com.nortetix.ws.wsdl;

import java.io.Serializable;
import java.net.URL;

import javax.xml.namespace.QName;

public class Port implements Serializable {
	private final Service service;
	private String name;
	private QName bindingName;
	private QName portName;
	private URL address;

	Port(Service service) {
		this.service = service;
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public QName getBindingName() {
		return bindingName;
	}

	void setBindingName(QName bindingName) {
		this.bindingName = bindingName;
	}

	public QName getPortName() {
		return portName;
	}

	void setPortName(QName portName) {
		this.portName = portName;
	}

	public URL getAddress() {
		return address;
	}

	void setAddress(URL address) {
		this.address = address;
	}
}
