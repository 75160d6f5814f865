/*
 * Holds the user name and password that a merchant's requests to a payment processor are made
 * with, as two plain fields with no checks.
 */
package com.nortetix.commerce.input;

/**
 * The credentials of a merchant at a processor.
 */
public class GatewayAuthentication
{
    private String apiUsername;
    private String apiPassword;

    public String getApiUsername()
    {
        return apiUsername;
    }

    public void setApiUsername(String apiUsername)
    {
        this.apiUsername = apiUsername;
    }

    public String getApiPassword()
    {
        return apiPassword;
    }

    public void setApiPassword(String apiPassword)
    {
        this.apiPassword = apiPassword;
    }
}
