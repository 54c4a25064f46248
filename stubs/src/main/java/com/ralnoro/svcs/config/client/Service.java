// Stand-in for the configuration service's service entry.
package com.ralnoro.svcs.config.client;

/**
 * A service offered by a configurable component (the stand-in's file declares none).
 */
public interface Service {
}
