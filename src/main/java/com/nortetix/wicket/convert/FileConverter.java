/*
 * Converts between text and File: parsing wraps the string as a path, and rendering gives the
 * file's absolute path.
 */
package com.nortetix.wicket.convert;

import java.io.File;
import java.util.Locale;

import org.apache.wicket.util.convert.IConverter;

public class FileConverter implements IConverter
{
    @Override
    public File convertToObject(String value, Locale locale) {
        return new File(value);
    }

    @Override
    public String convertToString(Object value, Locale locale) {
        return ((File) value).getAbsolutePath();
    }
}
