// Stand-in for the platform's site (licence) validation service. A licence stand-in: it always
// reports the site expired; no key, setting or date makes it pass.
package com.ralnoro.svcs.validation.client;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * Reports this machine as an unlicensed site (site number 0) that expired when the service
 * started.
 */
public class ExpiredSiteValidationService implements SystemValidationServiceInterface {

    private final Date expired = new Date();

    @Override
    public SASSite getSiteInformation() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        return new SASSite(host, 0L, System.getProperty("os.name"), new Date(expired.getTime()));
    }
}
