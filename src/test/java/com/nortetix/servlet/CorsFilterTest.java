/*
 * Unit-tests CorsFilter with Wicket's mock servlet request, response and context. The
 * allowed-origin list is set as a servlet-context init parameter, and the filter is initialised
 * before each test with a FilterConfig that has no parameters of its own. Each call to the helper
 * resets and then records whether the filter passed the request down the chain. The tests expect a
 * listed origin, matched regardless of case, to be echoed with credentials and methods. An
 * unlisted origin gets neither header but still gets the allowed headers, and the chain is invoked
 * in both cases.
 */
package com.nortetix.servlet;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import org.apache.wicket.protocol.http.mock.MockHttpServletRequest;
import org.apache.wicket.protocol.http.mock.MockHttpServletResponse;
import org.apache.wicket.protocol.http.mock.MockServletContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CorsFilterTest
{
    /**
     * Holds the allowedOrigins init parameter that the filter reads during init.
     */
    private final MockServletContext context = new MockServletContext(null, null);
    private final CorsFilter filter = new CorsFilter();
    /**
     * Set by the lambda chain in the helper; reset before every call so one test's result cannot
     * carry over.
     */
    private boolean chained;

    @BeforeEach
    void setUp() throws Exception
    {
        context.addInitParameter("allowedOrigins", "https://one.example, https://Two.example");
        // Every filter-level init parameter is null, so the filter can only find its origins
        // through getServletContext().
        filter.init(new FilterConfig()
        {
            public String getFilterName() { return "cors"; }
            public ServletContext getServletContext() { return context; }
            public String getInitParameter(String name) { return null; }
            public java.util.Enumeration<String> getInitParameterNames() { return java.util.Collections.emptyEnumeration(); }
        });
    }

    /**
     * Runs one request through the filter, adding an Origin header only when the argument is not
     * null.
     */
    private MockHttpServletResponse filter(String origin) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest(null, null, context);
        if (origin != null)
        {
            request.addHeader("Origin", origin);
        }
        MockHttpServletResponse response = new MockHttpServletResponse(request);
        chained = false;
        // The chain is a lambda that only records that it ran, so the assertions check headers set
        // before chaining.
        filter.doFilter(request, response, (req, res) -> chained = true);
        return response;
    }

    @Test
    void listedOriginIsEchoedWithCredentials() throws Exception
    {
        MockHttpServletResponse response = filter("https://two.example");
        assertEquals("https://two.example", response.getHeader("Access-Control-Allow-Origin"));
        assertEquals("true", response.getHeader("Access-Control-Allow-Credentials"));
        assertEquals("GET, POST, PUT, DELETE, OPTIONS", response.getHeader("Access-Control-Allow-Methods"));
        assertTrue(chained);
    }

    @Test
    void unlistedOriginGetsNoAllowOrigin() throws Exception
    {
        MockHttpServletResponse response = filter("https://evil.example");
        assertNull(response.getHeader("Access-Control-Allow-Origin"));
        assertNull(response.getHeader("Access-Control-Allow-Credentials"));
        // The allowed request headers are expected even when the origin is rejected.
        assertEquals("Content-Type, Authorization, If-None-Match", response.getHeader("Access-Control-Allow-Headers"));
        assertTrue(chained);
    }
}
