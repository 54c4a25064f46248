package com.ralnoro.dm.services.session.spi;

/**
 * Looks up a URL by key.
 */
public interface IUrlLookupService {
    /**
     * Resolves a key to a URL.
     */
    public String lookupUrl(String key);
}
