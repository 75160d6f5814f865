package com.nortetix.commerce.gateway.securepay.xml.profile.response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The same status as a payment answer's.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "periodicStatus")
public class Status extends com.nortetix.commerce.gateway.securepay.xml.response.Status
{
}
