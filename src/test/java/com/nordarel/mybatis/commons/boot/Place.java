package com.nordarel.mybatis.commons.boot;

/**
 * The city of an Address, declared in its superclass.
 */
public class Place {

    private String city;

    public Place() {
    }

    public Place(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }
}
