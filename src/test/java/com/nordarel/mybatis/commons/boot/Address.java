package com.nordarel.mybatis.commons.boot;

public class Address extends Place {

    private String street;
    /**
     * Leads back to the user: no columns of its own.
     */
    private User resident;

    public Address() {
    }

    public Address(String city, String street) {
        super(city);
        this.street = street;
    }

    public String getStreet() {
        return street;
    }

    public User getResident() {
        return resident;
    }
}
