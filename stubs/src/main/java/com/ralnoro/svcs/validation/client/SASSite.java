// Stand-in for the platform's site licence information. A licence stand-in: the site is always
// expired.
package com.ralnoro.svcs.validation.client;

import java.util.Date;

/**
 * The licensed site. There is no licence here, so the site is always expired, with no grace
 * days left.
 */
public class SASSite {

    private final String name;
    private final long number;
    private final String operatingSystem;
    private final Date expireDate;

    public SASSite(String name, long number, String operatingSystem, Date expireDate) {
        this.name = name;
        this.number = number;
        this.operatingSystem = operatingSystem;
        this.expireDate = expireDate;
    }

    public boolean isExpired() {
        return true;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public int getGrace() {
        return 0;
    }

    public String getName() {
        return name;
    }

    public long getNumber() {
        return number;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public String getWarning() {
        return "The site licence has expired.";
    }
}
