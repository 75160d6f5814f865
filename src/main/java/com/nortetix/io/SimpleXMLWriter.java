/*
 * Writes XML straight to the given Writer and does no buffering or nesting checks. Callers pair
 * startElement and endElement themselves, and write escapes the five XML special characters in
 * text.
 */
package com.nortetix.io;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes elements and escaped text, optionally starting with an XML declaration.
 */
public class SimpleXMLWriter
{
    private final Writer writer;

    public SimpleXMLWriter(Writer writer, boolean writeDeclaration) throws IOException
    {
        this.writer = writer;
        if (writeDeclaration)
        {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        }
    }

    public void startElement(String name) throws IOException
    {
        writer.write('<' + name + '>');
    }

    public void endElement(String name) throws IOException
    {
        writer.write("</" + name + '>');
    }

    public void write(String text) throws IOException
    {
        // & is replaced first, so the ampersands of the entities added later are not escaped a
        // second time. Example: a<b becomes a&lt;b, not a&amp;lt;b.
        writer.write(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;"));
    }

    public void close() throws IOException
    {
        writer.close();
    }
}
