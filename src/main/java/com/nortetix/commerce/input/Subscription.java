/*
 * Holds a repeating payment as plain fields: the amount, the order it charges, when it starts, and
 * how often and how many times it repeats. Nothing here computes the dates or checks the values.
 */
package com.nortetix.commerce.input;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Payments repeated every frequency periods from the start date, occurrences times.
 */
public class Subscription
{
    private String id;
    /**
     * Kept apart from the order's own amount; nothing here makes the two agree.
     */
    private BigDecimal amount;
    private Order order;
    private Date startDate;
    /**
     * Integer rather than int, so null means not set instead of zero.
     */
    private Integer occurrences;
    /**
     * A free string with no check on its value.
     */
    private String period;
    private Integer frequency;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public BigDecimal getAmount()
    {
        return amount;
    }

    public void setAmount(BigDecimal amount)
    {
        this.amount = amount;
    }

    public Order getOrder()
    {
        return order;
    }

    public void setOrder(Order order)
    {
        this.order = order;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public void setStartDate(Date startDate)
    {
        this.startDate = startDate;
    }

    public Integer getOccurrences()
    {
        return occurrences;
    }

    public void setOccurrences(Integer occurrences)
    {
        this.occurrences = occurrences;
    }

    public String getPeriod()
    {
        return period;
    }

    public void setPeriod(String period)
    {
        this.period = period;
    }

    public Integer getFrequency()
    {
        return frequency;
    }

    public void setFrequency(Integer frequency)
    {
        this.frequency = frequency;
    }
}
