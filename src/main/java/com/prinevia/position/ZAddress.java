/*
 * Holds a country, state and city as read-only strings; the position manager fills them from a
 * geocoder lookup.
 */
package com.prinevia.position;

public class ZAddress {
    private String country;

    private String state;
    private String city;

    /**
     * Every field is an empty string; getZAddress returns this when geocoding finds nothing or
     * fails.
     */
    ZAddress(){
        this("", "", "");
    }

    ZAddress(String country, String state, String city){
        super();

        this.country = country;
        this.state   = state;
        this.city    = city;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }
}
