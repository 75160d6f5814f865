/*
 * A plain, mutable holder in which every property is an independent string with a getter and a
 * setter. Nothing is validated, trimmed or derived. Values start null and stay null until set, so
 * the Address that AddressPaymentProfile creates by default starts with every field empty.
 */
package com.nortetix.commerce.input;

/**
 * A postal address with the name, email and phone that go with it.
 */
public class Address
{
    private String firstName;
    private String lastName;
    private String companyName;
    /**
     * First street line; address2 holds the optional second line, and the two are never joined
     * here.
     */
    private String address;
    private String address2;
    private String city;
    /**
     * Free text: no list of states and no code format is enforced.
     */
    private String state;
    private String zip;
    /**
     * Country and countryCode are stored separately and not kept in step, so a caller who needs
     * both must set both.
     */
    private String country;
    private String countryCode;
    private String email;
    private String phone;
    /**
     * Kept alongside phone, with no format check on either.
     */
    private String fax;

    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public String getCompanyName()
    {
        return companyName;
    }

    public void setCompanyName(String companyName)
    {
        this.companyName = companyName;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getAddress2()
    {
        return address2;
    }

    public void setAddress2(String address2)
    {
        this.address2 = address2;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public String getZip()
    {
        return zip;
    }

    public void setZip(String zip)
    {
        this.zip = zip;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getFax()
    {
        return fax;
    }

    public void setFax(String fax)
    {
        this.fax = fax;
    }
}
