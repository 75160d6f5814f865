package com.nortetix.commerce.gateway;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class GatewayUtils
{
    private GatewayUtils() {}

    /**
     * The expiry date of text in MMyy form; null for empty text.
     */
    public static Date expirationDateForString(String expiry) throws ParseException
    {
        if (expiry == null || expiry.isEmpty())
        {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("MMyy");
        format.setLenient(false);
        return format.parse(expiry);
    }

    /**
     * First and last name with a space between; either alone when the other is missing; null when
     * both are.
     */
    public static String getFullName(String firstName, String lastName)
    {
        boolean hasFirst = firstName != null && !firstName.isBlank();
        boolean hasLast = lastName != null && !lastName.isBlank();
        if (hasFirst && hasLast)
        {
            return firstName.trim() + ' ' + lastName.trim();
        }
        return hasFirst ? firstName.trim() : hasLast ? lastName.trim() : null;
    }
}
