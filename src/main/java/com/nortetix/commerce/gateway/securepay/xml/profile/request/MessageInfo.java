package com.nortetix.commerce.gateway.securepay.xml.profile.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The same message information as a payment message's.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "periodicMessageInfo")
public class MessageInfo extends com.nortetix.commerce.gateway.securepay.xml.request.MessageInfo
{
}
