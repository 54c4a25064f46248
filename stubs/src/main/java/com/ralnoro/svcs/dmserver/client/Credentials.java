// Stand-in for the DM server client's credentials type: user id and password sent with each call.
package com.ralnoro.svcs.dmserver.client;

/**
 * User id and password of the caller of a DM server service.
 */
public interface Credentials {

    String getUserId();

    String getPassword();
}
