/*
 * d has no setter here; getD returns it unchanged.
 */
package com.evmevel.xop.bean;

/**
 * Reply of the consent service: field d carries the consent details as a JSON string.
 */
public class UserConsentBean {

    private String d;

    public String getD() {
        return d;
    }
}
