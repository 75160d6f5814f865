/*
 * Builds a converter lookup for the application in which every Date conversion goes through the
 * flexible date-time converter.
 */
package com.nortetix.wicket;

import com.nortetix.wicket.convert.FlexibleDateTimeConverter;

import java.util.Date;

import org.apache.wicket.ConverterLocator;

public class WicketUtils
{
    public static ConverterLocator converterSupplier()
    {
        ConverterLocator converterSupplier = new ConverterLocator();
        converterSupplier.set(Date.class, new FlexibleDateTimeConverter());
        return converterSupplier;
    }
}
