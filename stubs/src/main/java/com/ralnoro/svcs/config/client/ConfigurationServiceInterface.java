// Stand-in for the platform's configuration service interface; implemented by PropertiesConfigurationService.
package com.ralnoro.svcs.config.client;

import com.ralnoro.svcs.commons.ObjectIdentity;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Applications, their registrations and settings. Lookups of an unknown application name throw
 * {@link ApplicationNotFoundException}.
 */
public interface ConfigurationServiceInterface {

    void register(Application app);

    boolean isRegistered(String appName);

    void unregister(String appName);

    void unregister(ConfigurableComponent comp);

    List<Application> getApplications();

    List<String> getApplicationNames();

    Application getApplication(String appName);

    ApplicationConfiguration getConfiguration(String appName);

    ApplicationRegistration getRegistration(String appName);

    List<ApplicationRegistration> getRegistrations();

    Properties getSettings(String appName);

    SiteConfiguration getSiteConfiguration();

    void reload();

    void updateApplication(Application app) throws UpdateException;

    List<ConfigurableComponent> getConfigurableComponents();

    Map<ObjectIdentity, String> getComponentNames(Collection<ObjectIdentity> ids);

    List<Service> getServices(String component);

    ConfigurableComponent createComponent(ConfigurableComponent component) throws UpdateException;

    ConfigurableComponent getComponent(ObjectIdentity id);
}
