// Stand-in for the platform's holder of the calling application's name.
package com.ralnoro.framework.commons.holders;

/**
 * The name of the application on whose behalf the current thread calls platform services. The
 * stand-in services grant capabilities alike in every application, so none of them reads it.
 */
public final class ClientApplicationNameHolder {

    private static final ThreadLocal<String> NAME = new ThreadLocal<String>();

    private ClientApplicationNameHolder() {
    }

    public static void set(String applicationName) {
        NAME.set(applicationName);
    }
}
