package com.ralnoro.dm.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads properties bundles as UTF-8 text, so message files can hold any character as it is.
 */
public class UTF8ResourceBundleControl extends ResourceBundle.Control {

    /**
     * Only the plain properties format is read here. Class-based bundles and other formats go
     * through the default loading.
     */
    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IllegalAccessException, InstantiationException, IOException {
        if (!"java.properties".equals(format)) {
            return super.newBundle(baseName, locale, format, loader, reload);
        }
        // For base "messages" and a German locale this looks up "messages_de.properties"; dots in
        // the base name become slashes.
        URL url = loader.getResource(toResourceName(toBundleName(baseName, locale), "properties"));
        if (url == null) {
            // Null tells ResourceBundle to try the next candidate locale.
            return null;
        }
        URLConnection connection = url.openConnection();
        // a reload must read the file again rather than a cached copy
        connection.setUseCaches(!reload);
        // PropertyResourceBundle reads the whole stream in its constructor, so closing it
        // afterwards is fine.
        try (InputStream in = connection.getInputStream()) {
            return new PropertyResourceBundle(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }
}
