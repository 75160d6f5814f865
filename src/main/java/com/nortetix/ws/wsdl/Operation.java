/*
 * Holds one port-type operation of a parsed WSDL service, filled in by Parser in two passes: first
 * the name, documentation and input and output message names from the port type, then the SOAP
 * action, style, body formats and optional header parts from the binding. Messages are not stored
 * here; each getter looks them up again in the owning Service's message map, so results follow
 * that map's current contents. The setters are package-private, so only code in this package
 * populates an operation.
 */
package com.nortetix.ws.wsdl;

import java.io.Serializable;

import javax.xml.namespace.QName;

public class Operation implements Serializable {
	private Service service;
	private String name;
	private String documentation;
	private QName inputType;
	private Part inputHeaderPart;
	private QName outputType;
	private Part outputHeaderPart;
	private String soapAction;
	private String style;
	private String inputFormat;
	private String outputFormat;

	Operation(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}

	public Message getInputMessage() {
		// Null when inputType is unset or names no message in the service.
		return service.getMessagesByName().get(inputType);
	}

	public Message getInputHeaderMessage() {
		return messageHolding(inputHeaderPart);
	}

	public Message getOutputMessage() {
		return service.getMessagesByName().get(outputType);
	}
	
	public Message getOutputHeaderMessage() {
		return messageHolding(outputHeaderPart);
	}

	/**
	 * Returns the first message in the service whose parts list contains the given part, or null
	 * if no message holds it. Part does not override equals, so this matches the exact Part
	 * instance that Parser took out of the message.
	 */
	private Message messageHolding(Part headerPart) {
		return service.getMessagesByName().values().stream().filter(message -> message.getParts().contains(headerPart)).findFirst().orElse(null);
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public String getDocumentation() {
		return documentation;
	}

	void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	void setInputType(QName inputType) {
		this.inputType = inputType;
	}
	
	void setInputHeaderPart(Part headerPart) {
		this.inputHeaderPart = headerPart;
	}
	
	void setOutputHeaderPart(Part headerPart) {
		this.outputHeaderPart = headerPart;
	}
	
	public Part getInputHeaderPart() {
		return inputHeaderPart;
	}
	
	public Part getOutputHeaderPart() {
		return outputHeaderPart;
	}

	void setOutputType(QName outputType) {
		this.outputType = outputType;
	}

	public String getSoapAction() {
		return soapAction;
	}

	void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public String getStyle() {
		return style;
	}

	void setStyle(String style) {
		this.style = style;
	}

	public String getInputFormat() {
		return inputFormat;
	}

	void setInputFormat(String inputFormat) {
		this.inputFormat = inputFormat;
	}

	public String getOutputFormat() {
		return outputFormat;
	}

	void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}
}
