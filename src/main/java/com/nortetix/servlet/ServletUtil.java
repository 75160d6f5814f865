package com.nortetix.servlet;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;

public final class ServletUtil
{
    private ServletUtil() {}

    public static String getContextName(ServletContext context, String fallback)
    {
        String name = context.getServletContextName();
        return name == null || name.isEmpty() ? fallback : name;
    }

    /**
     * The context's init parameter, or the system property of the same name when
     * checkSystemProperties is true and it is set; else the default.
     */
    public static String configValueForKey(ServletContext context, String key, String defaultValue, boolean checkSystemProperties)
    {
        String value = checkSystemProperties ? System.getProperty(key) : null;
        if (value == null)
        {
            value = context.getInitParameter(key);
        }
        return value == null ? defaultValue : value;
    }

    public static String dumpRequestParameters(Map<String, String[]> parameters)
    {
        return parameters.entrySet().stream()
                .map(e -> e.getKey() + '=' + Arrays.toString(e.getValue()))
                .collect(Collectors.joining(", "));
    }
}
