/*
 * Reads a WSDL 1.1 document into a list of Service models, doing all the work in the constructor.
 * The document is parsed to DOM, then written out and re-read with StAX to collect every namespace
 * prefix, which qualifyAttribute uses to turn prefixed attribute values into QNames. Schema
 * elements are mapped to their types, and messages and their parts are built from that map. Then,
 * for each service element, its SOAP ports, all messages, the port types with their operations,
 * and the bindings are filled in. Bindings must come after port types, because each binding writes
 * its SOAP details onto operations that the port types created.
 */
package com.nortetix.ws.wsdl;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Parser implements Serializable{
	private static final Logger log = Logger.getLogger(Parser.class.getName());

	private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
	private static final String SCHEMA_NS = "http://www.w3.org/2001/XMLSchema";

	private final Element documentElement;
	
	/**
	 * Set once from the definitions element; DOM getAttribute gives an empty string when the
	 * attribute is absent. Unprefixed names throughout the document are qualified with it.
	 */
	private String targetNamespace;

	/**
	 * One entry per wsdl:service element, in document order.
	 */
	private final List<Service> serviceDescriptions = new LinkedList<Service>();

	
	/**
	 * Maps each prefix to a namespace URI, gathered from declarations on every element of the
	 * document. Each prefix keeps just one URI, so if a prefix is bound to different URIs in
	 * different places, HashSet iteration order decides which one survives.
	 */
	private final Map<String,String> prefixes;

	/**
	 * Performs the whole parse; when it returns, getServiceDescriptions is complete.
	 * Configuration, StAX and transform failures are rethrown wrapped in RuntimeException.
	 * IOException, SAXException and the IllegalStateExceptions raised below for unresolved
	 * references propagate unchanged.
	 */
	public Parser(InputSource wsdlStream) throws IOException, SAXException {
		DocumentBuilderFactory xdbf = DocumentBuilderFactory.newInstance();
		xdbf.setNamespaceAware(true);

		try {
			// Keep external entities and DTDs from being resolved
			xdbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xdbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xdbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			xdbf.setExpandEntityReferences(false);

			DocumentBuilder xdb = xdbf.newDocumentBuilder();
			Document document = xdb.parse(wsdlStream);
			
			// Takes the first definitions element found anywhere in the document. With none, this
			// is null and the next line throws NullPointerException.
			documentElement = (Element) document.getElementsByTagNameNS(WSDL_NS, "definitions").item(0);
			
			// We have to parse the raw XML data to find the namespaces declared there.
			targetNamespace = documentElement.getAttribute("targetNamespace");
			DOMSource xmlStreamSource = new DOMSource(document); 
			xmlStreamSource.setSystemId(wsdlStream.getSystemId());
			// StAX cannot read a DOMSource, so the document is written out again for it.
			StringWriter xml = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(xmlStreamSource, new StreamResult(xml));
			final XMLEventReader reader = XMLInputFactory.newFactory().createXMLEventReader(new StringReader(xml.toString()));
			prefixes = new HashMap<String,String>();
			Set<Attribute> namespaces = new HashSet<Attribute>();
			try {
				while(reader.hasNext()) {
					XMLEvent event = reader.nextEvent();
					if(event.isStartElement()) {
						StartElement startElement = event.asStartElement();
						// getNamespaces returns only the declarations made on this element, so
						// every element has to be visited to see nested declarations.
						Iterator startElementNamespaces = startElement.getNamespaces();
						while(startElementNamespaces.hasNext()) {
							Attribute namespace = (Attribute) startElementNamespaces.next();
							namespaces.add(namespace);
						}
					}
				}
				for(Attribute namespace : namespaces) {
					// Keyed by the declaration's local part, which for xmlns:tns is the prefix
					// tns.
					prefixes.put(namespace.getName().getLocalPart(), namespace.getValue());
				}
			}
			finally {
				reader.close();
			}
			
			
			// Maps each schema element QName to its type QName; an element with no type attribute
			// maps to itself.
			Map<QName,QName> elementTypes = new HashMap<QName,QName>();
			NodeList schemas = document.getElementsByTagNameNS(SCHEMA_NS, "schema");
			// Imported schemas are loaded from their schemaLocation with the same factory settings
			// and registered before the importing schema's own elements. On a name clash, the
			// importing schema's entry therefore overwrites the imported one.
			for(int n=0;n<schemas.getLength();n++) {
				Element schema = (Element) schemas.item(n);
				NodeList importElements = schema.getElementsByTagNameNS(SCHEMA_NS, "import");
				for(int ii=0;ii<importElements.getLength();ii++) {
					Element importElement = (Element) importElements.item(ii);
					String schemaLocation = importElement.getAttribute("schemaLocation");
					Document d = xdbf.newDocumentBuilder().parse(schemaLocation);
					Element documentElement = d.getDocumentElement();
					parseSchemaElement(elementTypes, documentElement);
				}
				parseSchemaElement(elementTypes, schema);
			}

			NodeList messages = document.getElementsByTagNameNS(WSDL_NS, "message");
			Map<QName,Message> messagesByName = new HashMap<QName,Message>(messages.getLength());
			for(int n=0;n<messages.getLength();n++) {
				Element message = (Element) messages.item(n);
				// Message names are qualified with targetNamespace unless they carry a prefix.
				QName messageName = qualifyAttribute(message.getAttribute("name"));
				Message eachMessage = new Message();
				eachMessage.setName(messageName);

				// Searches all descendants, not only direct children.
				NodeList parts = message.getElementsByTagNameNS(WSDL_NS, "part");
				List<Part> messageParts = new ArrayList<Part>(parts.getLength());
				for(int m=0; m < parts.getLength(); m++) {
					Element partElement = (Element) parts.item(m);
					if(partElement == null || (!partElement.hasAttribute("element") && !partElement.hasAttribute("type")) ) {
						// Parts with neither an "element" nor a "type" attribute are ignored.
						continue;
					}
					Part eachPart = new Part();

					QName elementType = null;
					// An element part takes its type from the schema map, so it must name a
					// declared element. A type part is used as its own type. Example:
					// element="tns:Order", with a schema element Order of type tns:OrderType,
					// gives elementName {tns-uri}Order and elementType {tns-uri}OrderType.
					if(partElement.hasAttribute("element")) {
						QName inSchemaElement = qualifyAttribute(partElement.getAttribute("element"));
						eachPart.setElementName(inSchemaElement);
						elementType = elementTypes.get(inSchemaElement);
						if(elementType == null) {
							throw new IllegalStateException("No matching schema element type could be identified for this message: "+inSchemaElement);
						}
					}
					else {
						String typeString = partElement.getAttribute("type");
						elementType = qualifyAttribute(typeString);
						if(elementType == null) {
							throw new IllegalStateException("No matching schema type could be identified for this type: "+typeString);
						}
					}

					// setElementType also derives the part's Java class name and package.
					eachPart.setElementType(elementType);
					eachPart.setName(qualifyAttribute(partElement.getAttribute("name")));
					
					messageParts.add(eachPart);
				}
				eachMessage.setParts(messageParts);

				messagesByName.put(messageName, eachMessage);
			}

			NodeList servicesList = document.getElementsByTagNameNS(WSDL_NS, "service");
			// Each service element yields its own Service, but messages, port types and bindings
			// are taken from the whole document, so every Service holds all of them.
			for(int n=0;n<servicesList.getLength();n++) {
				Service result = new Service();
				Element serviceElement = (Element) servicesList.item(n);
				result.setServiceName(new QName(targetNamespace, serviceElement.getAttribute("name")));

				NodeList portNameElements = serviceElement.getElementsByTagNameNS(WSDL_NS, "port");
				for(int m=0;m<portNameElements.getLength();m++) {
					Element portNameElement = (Element) portNameElements.item(m);
					// Port QNames always use targetNamespace, without looking at prefixes.
					QName portName = new QName(targetNamespace, portNameElement.getAttribute("name"));

					String bindingType;
					Port eachPort = new Port(result);
					eachPort.setName(portNameElement.getAttribute("name"));

					bindingType = portNameElement.getAttribute("binding");
					eachPort.setBindingName(qualifyAttribute(bindingType));

					eachPort.setPortName(portName);

					// Only the first soap:address under the port is read.
					Element addressElement = (Element) portNameElement.getElementsByTagNameNS(SOAP_NS, "address").item(0);
					if(addressElement == null) {
						// if we can't find an address definition, then we can't resolve the port,
						// so we don't add it to the collection of ports.
						continue;
					}
					else {
						// A location that is not a valid URL throws MalformedURLException out of
						// the constructor.
						eachPort.setAddress(new URL(addressElement.getAttribute("location")));
					}

					// Keyed by the plain name attribute, so a later port with the same name
					// replaces an earlier one.
					result.getPortsByName().put(eachPort.getName(), eachPort);
				}

				// Copied in before port types are read, because operation input and output
				// messages are looked up in this map.
				result.getMessagesByName().putAll(messagesByName);

				NodeList portTypeElements = document.getElementsByTagNameNS(WSDL_NS, "portType");
				for(int m=0;m<portTypeElements.getLength();m++) {
					Element porttypeElement = (Element) portTypeElements.item(m);
					PortType eachPortType = new PortType();
					eachPortType.setName(qualifyAttribute(porttypeElement.getAttribute("name")));
					result.getPortTypesByName().put(eachPortType.getName(), eachPortType);

					NodeList operationElements = porttypeElement.getElementsByTagNameNS(WSDL_NS, "operation");
					for(int ii=0;ii<operationElements.getLength();ii++) {
						Element operation = (Element) operationElements.item(ii);
						Operation eachOperation = new Operation(result);
						eachOperation.setName(operation.getAttribute("name"));

						NodeList documentsElements = operation.getElementsByTagName("documentation");
						if(documentsElements.item(0) != null) {
							eachOperation.setDocumentation(documentsElements.item(0).getTextContent());
						}

						// Only the first input and output are read; an operation with no input
						// element makes inputElement null and fails on the next line.
						Element inputElement = (Element) operation.getElementsByTagNameNS(WSDL_NS, "input").item(0);
						QName messageName = qualifyAttribute(inputElement.getAttribute("message"));
						Message inputMessage = result.getMessagesByName().get(messageName);
						if(inputMessage == null) {
							throw new IllegalStateException("Couldn't find message named \""+messageName+"\" in the WSDL for operation named \""+eachOperation.getName()+"\"");
						}
						// Only the message name is stored; Operation resolves it again through the
						// service's message map when asked.
						eachOperation.setInputType(inputMessage.getName());
						
						Element outputElement = (Element) operation.getElementsByTagNameNS(WSDL_NS, "output").item(0);
						messageName = qualifyAttribute(outputElement.getAttribute("message"));
						Message outputMessage = result.getMessagesByName().get(messageName);
						eachOperation.setOutputType(outputMessage.getName());
						
						eachPortType.getOperationsByName().put(eachOperation.getName(), eachOperation);
					}
				}
				
				NodeList bindings = document.getElementsByTagNameNS(WSDL_NS, "binding");
				for(int m=0;m<bindings.getLength();m++) {
					Element bindingElement = (Element) bindings.item(m);
					Binding eachBinding = new Binding(result);
					eachBinding.setName(qualifyAttribute(bindingElement.getAttribute("name")));
					eachBinding.setType(qualifyAttribute(bindingElement.getAttribute("type")));
					result.getBindingsByName().put(eachBinding.getName(), eachBinding);

					// Found through the binding's type attribute. The operations updated below are
					// the ones created from that port type in the loop above.
					PortType associatedPort = result.getPortTypesByName().get(eachBinding.getType());

					NodeList operations = bindingElement.getElementsByTagNameNS(WSDL_NS, "operation");
					for(int ii=0;ii<operations.getLength();ii++) {
						Element wsdlOperation = (Element) operations.item(ii);
						// Binding operations without a soap:operation child are skipped, and their
						// operations keep null SOAP details.
						Element soapOperation = (Element) wsdlOperation.getElementsByTagNameNS(SOAP_NS, "operation").item(0);
						if(soapOperation == null) {
							// Not a soap operation, can't figure out what to do with it.
							continue;
						}
						Element wsdlInput = (Element) wsdlOperation.getElementsByTagNameNS(WSDL_NS, "input").item(0);
						Element soapInput = (Element) wsdlInput.getElementsByTagNameNS(SOAP_NS, "body").item(0);
						NodeList inputHeaderList = wsdlInput.getElementsByTagNameNS(SOAP_NS, "header");
						Element soapInputHeaderElement = null;
						// A header is taken only when there is exactly one soap:header; with none
						// or several, the header part stays null.
						if(inputHeaderList.getLength() == 1) {
							soapInputHeaderElement = (Element) inputHeaderList.item(0);
						}
						Element wsdlOutput = (Element) wsdlOperation.getElementsByTagNameNS(WSDL_NS, "output").item(0);
						Element soapOutput = (Element) wsdlOutput.getElementsByTagNameNS(SOAP_NS, "body").item(0);
						NodeList outputHeaderList = wsdlOutput.getElementsByTagNameNS(SOAP_NS, "header");
						Element soapOutputHeaderElement = null;
						if(outputHeaderList.getLength() == 1) {
							soapOutputHeaderElement = (Element) outputHeaderList.item(0);
						}
						
						// Matched by local name within the associated port type.
						Operation eachOperation = associatedPort.getOperationsByName().get(wsdlOperation.getAttribute("name"));
						eachOperation.setSoapAction(soapOperation.getAttribute("soapAction"));
						eachOperation.setStyle(soapOperation.getAttribute("style"));
						// The use attribute of soap:body, such as literal or encoded, becomes the
						// format.
						eachOperation.setInputFormat(soapInput.getAttribute("use"));
						eachOperation.setOutputFormat(soapOutput.getAttribute("use"));
						
						if(soapInputHeaderElement != null) {
							eachOperation.setInputHeaderPart(getHeaderPart(result, qualifyAttribute(soapInputHeaderElement.getAttribute("message")), soapInputHeaderElement.getAttribute("part")));
						}
						if(soapOutputHeaderElement != null) {
							eachOperation.setOutputHeaderPart(getHeaderPart(result, qualifyAttribute(soapOutputHeaderElement.getAttribute("message")), soapOutputHeaderElement.getAttribute("part")));
						}
					}
				}
				serviceDescriptions.add(result);
			}
		}
		catch (ParserConfigurationException pce) {
			throw new RuntimeException(pce);
		}
		catch (XMLStreamException | TransformerException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adds every xsd:element found anywhere under the schema, including local elements nested in
	 * complex types, to the element-type map. Unprefixed names get the schema's targetNamespace,
	 * while a name containing a colon is resolved through the document prefixes. Example: in a
	 * schema with targetNamespace urn:x, an element A of type xs:string maps {urn:x}A to string in
	 * the xs prefix's namespace, while an element B with an inline type maps {urn:x}B to itself.
	 */
	private void parseSchemaElement(Map<QName, QName> elementTypes, Element schemaElement) {
		String schemaTargetNamespace = schemaElement.getAttribute("targetNamespace");
		if(schemaTargetNamespace == null) {
			schemaTargetNamespace = targetNamespace;
		}

		NodeList elements = schemaElement.getElementsByTagNameNS(SCHEMA_NS, "element");
		for(int m=0;m<elements.getLength();m++) {
			Element eachElement = (Element) elements.item(m);
			String localName = eachElement.getAttribute("name");
			QName elementName;
			if(localName.contains(":")) {
				elementName = qualifyAttribute(localName);
			}
			else {
				elementName = new QName(schemaTargetNamespace, localName);
			}

			String elementType = eachElement.getAttribute("type");
			if(elementType == null || elementType.length() == 0) {
				elementTypes.put(elementName, elementName);
			}
			else {
				elementTypes.put(elementName, qualifyAttribute(elementType));
			}
		}
	}

	public static String convertNamespaceToPackage(String namespace) throws MalformedURLException {
		StringBuffer result = new StringBuffer(namespace.length());
		if(namespace.startsWith("urn:")) {
			namespace = namespace.substring("urn:".length());
			String[] pieces = namespace.split(":");
			for(int n=0;n<pieces.length;n++) {
				if(n == 0) {
					String[] subPieces = pieces[n].split("[-\\.]");
					for(int ii=subPieces.length-1;ii>=0;ii--) {
						String component = convertNamespaceComponent(subPieces[ii]);
						if(component.length() > 0) {
							if(result.length() > 0) {
								result.append(".");
							}
							result.append(component);
						}
					}
				}
				else {
					String[] subPieces = pieces[n].split("\\.");
					for(String subPiece : subPieces) {
						String component = convertNamespaceComponent(subPiece);
						if(component.length() > 0) {
							if(result.length() > 0) {
								result.append('.');
							}
							result.append(component);
						}
					}
				}
			}
		}
		else {
			// treat as a URL.
			try {
				URL url = new URL(namespace);
				String host = url.getHost();
				String[] pieces = host.split("\\.");
				for(int n=pieces.length-1; n>=0; n--) {
					if("www".equals(pieces[n])) continue; // skip the "www" host prefix
					if(result.length() > 0) {
						result.append('.');
					}
					result.append(convertNamespaceComponent(pieces[n]));
				}
				for(String eachDir : url.getPath().split("/")) {
					if(eachDir.length() > 0) {
						eachDir = eachDir.replace('.', '_');
						result.append("."+convertNamespaceComponent(eachDir));
					}
				}
			}
			catch(MalformedURLException e) {
				return namespace.toLowerCase();
			}
		}
		return result.toString().toLowerCase();
	}

	/**
	 * Prefixes a component that starts with a digit with an underscore, because a Java identifier
	 * cannot start with a digit, and turns hyphens into underscores: 2001 becomes _2001 and my-ns
	 * becomes my_ns. An empty piece throws StringIndexOutOfBoundsException at charAt(0).
	 */
	private static String convertNamespaceComponent(String eachPiece) {
		String result = eachPiece;
		if(Character.isDigit(result.charAt(0))) {
			result = "_"+result;
		}
		result = result.replaceAll("-", "_");
		return result;
	}

	public List<Service> getServiceDescriptions() {
		// Returns the live list, not a copy.
		return serviceDescriptions;
	}

	public Element getDocumentElement() {
		return documentElement;
	}

	private QName qualifyAttribute(String attribute) {
		return qualifyAttribute(targetNamespace, attribute);
	}

	/**
	 * Splits at the first colon: the part before it is looked up in prefixes, and the part after
	 * it becomes the local name. With no colon, the default namespace is used and the whole string
	 * becomes the local name. An unknown prefix yields a null namespace, which QName turns into
	 * the empty namespace. Example: tns:Order, with tns bound to urn:x, gives {urn:x}Order.
	 */
	private QName qualifyAttribute(String defaultNamespace, String attribute) {
		String namespace;
		int colonMark = attribute.indexOf(":");
		if(colonMark == -1) {
			namespace = defaultNamespace; // in this case, we use the default namespace for the document.
		}
		else {
			namespace = prefixes.get(attribute.substring(0, colonMark));
		}
		String suffix = attribute.substring(colonMark+1);
		return new QName(namespace, suffix);
	}

	/**
	 * Returns the first part of the named message whose local name equals headerPartName, or null
	 * if none matches. The message must be in the service; otherwise get returns null and the loop
	 * throws NullPointerException. The returned Part is the same instance held in the message,
	 * which Operation relies on when it finds a header's message by list membership.
	 */
	public static Part getHeaderPart(Service service, QName messageQName, String headerPartName) {
		Part result = null;
		for(Part part : service.getMessagesByName().get(messageQName).getParts()) {
			if(part.getName().getLocalPart().equals(headerPartName)) {
				result = part;
				break;
			}
		}
		return result;
	}
}
