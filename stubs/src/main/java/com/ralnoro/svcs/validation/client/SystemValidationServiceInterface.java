// Stand-in for the platform's site (licence) validation service.
package com.ralnoro.svcs.validation.client;

/**
 * Tells the licence state of this site.
 */
public interface SystemValidationServiceInterface {

    SASSite getSiteInformation();
}
