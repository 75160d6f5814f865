/*
 * Checks the WSDL Parser against WSDL resources on the test classpath: each test loads one through
 * parse and then inspects the service model the Parser builds, or the exception it raises. The
 * first test walks from service to port, binding, port type and operation. The second checks the
 * Java package and class names derived from namespaces and elements. The third expects a part
 * whose element the schema lacks to be refused.
 */
package com.nortetix.ws.wsdl;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ParserTest
{
    private static final String NS = "http://shop.example.com/orders/v1.2";

    /**
     * Reads the named resource as UTF-8 and swaps the literal SCHEMA_LOCATION for the URL of
     * orders.xsd beside this class, so the WSDL's schema reference resolves wherever the test
     * resources sit.
     */
    private static Parser parse(String wsdlName) throws Exception
    {
        String wsdl;
        try (InputStream in = ParserTest.class.getResourceAsStream(wsdlName))
        {
            wsdl = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("SCHEMA_LOCATION", ParserTest.class.getResource("orders.xsd").toString());
        }
        return new Parser(new InputSource(new StringReader(wsdl)));
    }

    @Test
    void parsesADocumentStyleSoapWsdl() throws Exception
    {
        Service service = parse("orders.wsdl").getServiceDescriptions().get(0);
        assertEquals(new QName(NS, "OrderService"), service.getServiceName());

        Port port = service.getPortsByName().get("OrderPort");
        assertEquals("https://shop.example.com/soap/orders", port.getAddress().toString());
        assertEquals(new QName(NS, "OrderBinding"), port.getBindingName());
        assertEquals(new QName(NS, "OrderPortType"), service.getBindingsByName().get(port.getBindingName()).getType());

        Operation operation = service.getPortTypesByName().get(new QName(NS, "OrderPortType")).getOperationsByName().get("PlaceOrder");
        assertEquals("Places an order.", operation.getDocumentation());
        assertEquals("urn:placeOrder", operation.getSoapAction());
        assertEquals("document", operation.getStyle());
        assertEquals("literal", operation.getInputFormat());
        assertEquals(new QName(NS, "placeOrder"), operation.getInputMessage().getElementName());
        assertEquals(new QName(NS, "orderConfirmation"), operation.getOutputMessage().getParts().get(0).getElementName());
        assertEquals(new QName(NS, "SessionHeader"), operation.getInputHeaderMessage().getName());
        assertEquals("session", operation.getInputHeaderPart().getName().getLocalPart());
    }

    @Test
    void derivesJavaNames() throws Exception
    {
        // The host is expected reversed with www dropped, then the path follows, with the dot in
        // v1.2 turned into an underscore. In the urn, billing-example.com gives
        // com.example.billing and the segment 2 becomes _2, as a package name cannot start with a
        // digit.
        assertEquals("com.example.shop.orders.v1_2", Parser.convertNamespaceToPackage("http://www.shop.example.com/orders/v1.2"));
        assertEquals("com.example.billing.invoice._2", Parser.convertNamespaceToPackage("urn:billing-example.com:invoice:2"));

        Service service = parse("orders.wsdl").getServiceDescriptions().get(0);
        Part body = service.getMessagesByName().get(new QName(NS, "PlaceOrderRequest")).getParts().get(0);
        assertEquals("com.example.shop.orders.v1_2", body.getPackagename());
        assertEquals("com.example.shop.orders.v1_2.PlaceOrder", body.getJavaClassname());
        Part session = service.getMessagesByName().get(new QName(NS, "SessionHeader")).getParts().get(0);
        assertEquals("java.lang.String", session.getJavaClassname());
        assertEquals("com.example.shop.orders.v1_2", service.getPackageNames());
    }

    @Test
    void partWithAnElementMissingFromTheSchemaIsRefused()
    {
        // The Parser constructor does the parsing, so the refusal escapes from parse itself; the
        // message starts with the QName in the {namespace}local form that QName.toString gives.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> parse("missing-element.wsdl"));
        assertTrue(e.getMessage().startsWith("No matching schema element type could be identified for this message: {" + NS + "}missingElement"), e.getMessage());
    }
}
