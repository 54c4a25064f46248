// Stand-in for the platform's configuration service: applications, registrations and settings
// read from the classpath file config-service.properties.
package com.ralnoro.svcs.config.client;

import com.ralnoro.svcs.commons.ObjectIdentity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Configuration service over the classpath file {@code config-service.properties}, read at start-up and by
 * {@link #reload()}. Its keys, with n = 1, 2, ... without gaps (n is also the application id):
 * <pre>
 * app.n.name            application name
 * app.n.url             registration URL (its path is the registration's context)
 * app.n.description     description of the application's configuration (optional)
 * app.n.setting.KEY     one setting of the application
 * site.KEY              one setting of the site
 * </pre>
 * Applications registered or updated later are kept in memory until the next reload.
 */
public class PropertiesConfigurationService implements ConfigurationServiceInterface {

    private static final String FILE = "config-service.properties";

    private final Map<String, Application> applications = new LinkedHashMap<String, Application>();
    private SiteConfiguration siteConfiguration;

    public PropertiesConfigurationService() {
        reload();
    }

    @Override
    public synchronized void reload() {
        Properties file = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(FILE)) {
            if (in == null) {
                throw new IllegalStateException(FILE + " is not on the classpath");
            }
            file.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        catch (IOException e) {
            throw new IllegalStateException("Cannot read " + FILE, e);
        }
        applications.clear();
        for (int n = 1; file.getProperty("app." + n + ".name") != null; n++) {
            String prefix = "app." + n + ".";
            register(new Application(Integer.toString(n), file.getProperty(prefix + "name"),
                    new ApplicationRegistration(file.getProperty(prefix + "url")),
                    new ApplicationConfiguration(file.getProperty(prefix + "description"), settings(file, prefix + "setting."))));
        }
        siteConfiguration = new SiteConfiguration(settings(file, "site."));
    }

    @Override
    public synchronized void register(Application app) {
        applications.put(app.getName(), app);
    }

    @Override
    public synchronized boolean isRegistered(String appName) {
        return applications.containsKey(appName);
    }

    @Override
    public synchronized void unregister(String appName) {
        applications.remove(application(appName).getName());
    }

    @Override
    public void unregister(ConfigurableComponent comp) {
        unregister(comp.getName());
    }

    @Override
    public synchronized List<Application> getApplications() {
        return new ArrayList<Application>(applications.values());
    }

    @Override
    public synchronized List<String> getApplicationNames() {
        return new ArrayList<String>(applications.keySet());
    }

    @Override
    public Application getApplication(String appName) {
        return application(appName);
    }

    @Override
    public ApplicationConfiguration getConfiguration(String appName) {
        return application(appName).getConfiguration();
    }

    @Override
    public ApplicationRegistration getRegistration(String appName) {
        return application(appName).getRegistration();
    }

    @Override
    public synchronized List<ApplicationRegistration> getRegistrations() {
        List<ApplicationRegistration> registrations = new ArrayList<ApplicationRegistration>();
        for (Application app : applications.values()) {
            registrations.add(app.getRegistration());
        }
        return registrations;
    }

    /**
     * @return a copy of the application's settings
     */
    @Override
    public Properties getSettings(String appName) {
        return (Properties) application(appName).getConfiguration().getSettings().clone();
    }

    @Override
    public synchronized SiteConfiguration getSiteConfiguration() {
        return siteConfiguration;
    }

    @Override
    public synchronized void updateApplication(Application app) throws UpdateException {
        if (!applications.containsKey(app.getName())) {
            throw new UpdateException("Application not registered: " + app.getName());
        }
        applications.put(app.getName(), app);
    }

    /**
     * @return the applications, the only components this service holds
     */
    @Override
    public synchronized List<ConfigurableComponent> getConfigurableComponents() {
        return new ArrayList<ConfigurableComponent>(applications.values());
    }

    @Override
    public synchronized Map<ObjectIdentity, String> getComponentNames(Collection<ObjectIdentity> ids) {
        Map<ObjectIdentity, String> names = new HashMap<ObjectIdentity, String>();
        for (Application app : applications.values()) {
            if (ids.contains(app.getIdentity())) {
                names.put(app.getIdentity(), app.getName());
            }
        }
        return names;
    }

    /**
     * @return no services: the file declares none
     */
    @Override
    public List<Service> getServices(String component) {
        application(component);
        return new ArrayList<Service>();
    }

    @Override
    public ConfigurableComponent createComponent(ConfigurableComponent component) throws UpdateException {
        if (!(component instanceof Application)) {
            throw new UpdateException("Only applications can be created: " + component.getName());
        }
        register((Application) component);
        return component;
    }

    @Override
    public synchronized ConfigurableComponent getComponent(ObjectIdentity id) {
        for (Application app : applications.values()) {
            if (app.getIdentity().equals(id)) {
                return app;
            }
        }
        return null;
    }

    private synchronized Application application(String appName) {
        Application app = applications.get(appName);
        if (app == null) {
            throw new ApplicationNotFoundException(appName);
        }
        return app;
    }

    private static Properties settings(Properties file, String prefix) {
        Properties settings = new Properties();
        for (String key : file.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                settings.setProperty(key.substring(prefix.length()), file.getProperty(key));
            }
        }
        return settings;
    }
}
