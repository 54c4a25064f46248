// Stand-in for the platform's request locale holder.
package com.ralnoro.framework.commons.holders;

import java.util.Locale;

/**
 * The locale of the request on the current thread; the JVM's default locale when none was set.
 */
public final class LocaleHolder {

    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<Locale>();

    private LocaleHolder() {
    }

    public static Locale get() {
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.getDefault();
    }

    public static void set(Locale locale) {
        LOCALE.set(locale);
    }
}
