// Stand-in for the platform's directive service, read from a settings file.
package com.ralnoro.svcs.directives.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Directives from properties (dm-directives.properties): {@code name=application name,uri}.
 */
public class PropertiesDirectiveService implements DirectiveServiceInterface {

    private final Properties directives;

    public PropertiesDirectiveService(Properties directives) {
        this.directives = directives;
    }

    @Override
    public List<Directive> find(String name) {
        List<Directive> found = new ArrayList<Directive>();
        String value = directives.getProperty(name);
        if (value != null) {
            int comma = value.lastIndexOf(',');
            found.add(new Directive(value.substring(0, comma).trim(), value.substring(comma + 1).trim()));
        }
        return found;
    }
}
