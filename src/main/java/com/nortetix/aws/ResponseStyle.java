package com.nortetix.aws;

/**
 * How a request body is written, or a response body read.
 */
public enum ResponseStyle
{
    json("application/json"), xml("application/xml");

    final String contentType;

    ResponseStyle(String contentType)
    {
        this.contentType = contentType;
    }
}
