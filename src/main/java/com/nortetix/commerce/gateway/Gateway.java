package com.nortetix.commerce.gateway;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A connection to a card processor. A gateway collects a request's fields, sends them, keeps the
 * processor's last answer and its fields in the response map, and offers its operations through
 * the support objects; the response objects read the last answer. Gateways do not share state, and
 * reset() readies one for the next request.
 */
public abstract class Gateway
{
    /**
     * A request field, its value capped at its length.
     */
    public static class PaymentField
    {
        private final String value;
        private final String description;

        PaymentField(String value, int maxLength, String description)
        {
            this.value = value == null || value.length() <= maxLength ? value : value.substring(0, maxLength);
            this.description = description;
        }

        public String getValue()
        {
            return value;
        }

        @Override
        public String toString()
        {
            return description + '=' + value;
        }
    }

    private final Map<String, PaymentField> requiredFields = new LinkedHashMap<>();
    private final Map<String, PaymentField> fields = new LinkedHashMap<>();
    private final Map<String, String> responseMap = new HashMap<>();
    private String lastResponse;
    private boolean testMode;
    private boolean cardPresent;
    private String endpointUrl;

    public abstract SinglePaymentSupport getSinglePaymentSupport();

    public abstract ProfileSupport getProfileSupport();

    public abstract RecurringPaymentSupport getRecurringPaymentSupport();

    public abstract PartialAuthorizationSupport getPartialAuthorizationSupport();

    public abstract PaymentResponse getPaymentResponse();

    public abstract ProfileResponse getProfileResponse();

    public abstract RecurringPaymentResponse getRecurringPaymentResponse();

    /**
     * Reads the processor's answer into the response map; a refusal is thrown.
     */
    protected abstract void parseResponse(String response) throws PaymentAuthorizationException, IOException;

    /**
     * Forgets the last request's fields and answer.
     */
    public void reset()
    {
        requiredFields.clear();
        fields.clear();
        responseMap.clear();
        lastResponse = null;
    }

    public void setTestMode(boolean testMode)
    {
        this.testMode = testMode;
    }

    public boolean isTestMode()
    {
        return testMode;
    }

    /**
     * Whether the card is swiped: requests then carry its track data instead of its number.
     */
    public void setCardPresent(boolean cardPresent)
    {
        this.cardPresent = cardPresent;
    }

    public boolean isCardPresent()
    {
        return cardPresent;
    }

    /**
     * The processor's address, in place of the gateway's own hosts; null until set.
     */
    public void setEndpointUrl(String endpointUrl)
    {
        this.endpointUrl = endpointUrl;
    }

    public String getEndpointUrl()
    {
        return endpointUrl;
    }

    public String getLastResponse()
    {
        return lastResponse;
    }

    protected void setLastResponse(String lastResponse)
    {
        this.lastResponse = lastResponse;
    }

    public Map<String, String> getResponseMap()
    {
        return responseMap;
    }

    public Map<String, PaymentField> getRequiredFields()
    {
        return requiredFields;
    }

    public Map<String, PaymentField> getFields()
    {
        return fields;
    }

    /**
     * A field the request must carry; a value given again replaces the earlier one.
     */
    public void addRequiredField(String name, String value, int maxLength, String description)
    {
        requiredFields.put(name, new PaymentField(value, maxLength, description));
    }

    public void addField(String name, String value, int maxLength)
    {
        fields.put(name, new PaymentField(value, maxLength, name));
    }
}
