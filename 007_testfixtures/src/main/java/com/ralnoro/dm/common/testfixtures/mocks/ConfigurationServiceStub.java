/*
 * Stands in for the configuration service client with a do-nothing implementation that keeps no
 * state, so calls may come in any order and none affects another. Queries return null or false,
 * and commands return at once.
 */
package com.ralnoro.dm.common.testfixtures.mocks;

import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.config.client.Application;
import com.ralnoro.svcs.config.client.ApplicationConfiguration;
import com.ralnoro.svcs.config.client.ApplicationRegistration;
import com.ralnoro.svcs.config.client.ConfigurableComponent;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.config.client.Service;
import com.ralnoro.svcs.config.client.SiteConfiguration;
import com.ralnoro.svcs.config.client.UpdateException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Holds no fields, so nothing registered or updated through this instance is ever visible
 * afterwards.
 */
public class ConfigurationServiceStub implements ConfigurationServiceInterface {

	@Override
	public void register(Application app) {
		return;
	}

	@Override
	public boolean isRegistered(String appName) {
		// Always false, even right after register with the same name, because register records
		// nothing.
		return false;
	}

	@Override
	public void unregister(String appName) {
		return;
	}

	@Override
	public List<Application>  getApplications() {
		// Returns null rather than an empty list, so callers that iterate the result need a null
		// check.
		return null;
	}

	@Override
	public List<String> getApplicationNames() {
		return null;
	}

	@Override
	public Application getApplication(String appName) {
		return null;
	}

	@Override
	public ApplicationConfiguration getConfiguration(String appName) {
		return null;
	}

	@Override
	public ApplicationRegistration getRegistration(String appName) {
		return null;
	}

	@Override
	public List<ApplicationRegistration>  getRegistrations() {
		return null;
	}

	@Override
	public Properties getSettings(String appName) {
		return null;
	}

	@Override
	public SiteConfiguration getSiteConfiguration() {
		return null;
	}

	@Override
	public void reload() {
		return;
	}

	@Override
	public void updateApplication(Application app) throws UpdateException {
		// Never throws UpdateException despite the declaration.
		return;
	}

	@Override
	public List<ConfigurableComponent>  getConfigurableComponents() {
		return null;
	}

	@Override
	public Map<ObjectIdentity, String>  getComponentNames(Collection<ObjectIdentity> ids) {
		return null;
	}

	@Override
	public List<Service>  getServices(String component) {
		return null;
	}

	@Override
	public ConfigurableComponent createComponent(ConfigurableComponent component) throws UpdateException {
		// Returns null, not the component passed in.
		return null;
	}

	@Override
	public ConfigurableComponent getComponent(ObjectIdentity id) {
		return null;
	}

	@Override
	public void unregister(ConfigurableComponent comp) {
		// Overload of the name-based unregister, and equally a no-op.
		return;
	}
}
