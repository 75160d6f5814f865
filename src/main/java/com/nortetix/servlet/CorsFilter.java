/*
 * Servlet filter that adds CORS headers to HTTP responses. init reads a comma-separated list of
 * allowed origins from configuration. doFilter compares each request's Origin header with that
 * list and echoes the origin back when it matches or when the list is empty. It allows credentials
 * only for origins in a non-empty list. Every request is passed on down the chain, whether or not
 * headers were added.
 */
package com.nortetix.servlet;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CorsFilter extends HttpFilter {

    private static final Logger log = Logger.getLogger(CorsFilter.class.getName());

    private Collection<String> allowedOrigins = null;

    /**
     * Loads the allowed origins from the configuration.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

        allowedOrigins = Optional.ofNullable(
                ServletUtil.configValueForKey(filterConfig.getServletContext(), "allowedOrigins", null, true))
                .map(origin -> Arrays.stream(origin.split(","))
                        .map(String::trim)
                        .map(String::toLowerCase)
                        .collect(Collectors.toSet()))
                .orElse(Collections.emptySet());
    }

    /**
     * Add CORS headers for requests from allowed origins.
     */
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        if (servletResponse instanceof HttpServletResponse response) {

            boolean allowCredentials = false;

            if (servletRequest instanceof HttpServletRequest request) {
                // Don't add Access-Control-Allow-Origin header if origin isn't allowed
                String origin = Optional.ofNullable(request.getHeader("Origin"))
                        .map(String::toLowerCase)
                        .map(String::trim).orElse("");

                // With an empty set every origin matches, even the empty one, which is then echoed
                // back as an empty header value.
                if (allowedOrigins.isEmpty() || allowedOrigins.contains(origin)) {
                    log.log(Level.FINER, "CORS filter received legitimate request from origin {0}", origin);
                    response.setHeader("Access-Control-Allow-Origin", origin);
                    // Credentials are only shared with explicitly configured origins
                    allowCredentials = !allowedOrigins.isEmpty();
                } else {
                    if (origin.isEmpty()) {
                        log.log(Level.FINEST, "CORS filter received without an Origin header");
                    } else {
                        log.warning(("CORS filter received request from disallowed origin '%s'. Allowed origins: %s").formatted(origin, allowedOrigins.toString()));
                    }
                }
            }

            if (allowCredentials) {
                response.setHeader("Access-Control-Allow-Credentials", "true");
            }
            // The methods and headers lines are set on every HTTP response, including responses to
            // disallowed origins.
            response.setHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
            response.setHeader("Access-Control-Allow-Headers", "Content-Type, Authorization, If-None-Match");
        } else {
            // Non-HTTP responses get no headers but still continue down the chain.
            log.info("Non-HttpServletResponse, ignoring CORS request");
        }

        // Continue to next filter
        filterChain.doFilter(servletRequest, servletResponse);
    }
}
