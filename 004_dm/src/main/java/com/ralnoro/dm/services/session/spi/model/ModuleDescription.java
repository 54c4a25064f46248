package com.ralnoro.dm.services.session.spi.model;

import java.util.List;
import java.util.Map;

/**
 * The ModuleDescription DTO.
 * 
 */
public class ModuleDescription
{
	/**
	 * The module name.
	 */
	public String name;

	/**
	 * The module displayName.
	 */
	public String displayName;

	/**
	 * The module source.
	 */
	public String source;

	/**
	 * <b>This field is deprecated and superseded by "applicationConfigurationProperties" and should not be used.</b>
	 * <p>
	 * The module isFixedTab flag.
	 */
	@Deprecated
	public boolean isFixedTab;

	/**
	 * The grantedCapabilities map. This map may be null;
	 */
	public Map<String, DMAuthority> grantedCapabilities;

	/**
	 * "context" - represents a Adobe Flex context value for the application (may be null)
	 */
	public String context;
	
	/**
	 * "URL" - represents a Adobe Flex URL value for the application (may be null)
	 */
	public String URL;

	/**
	 * "rssURL" - represents a URL value for the application rss feed (may be null)
	 */
	public String rssURL;

	/**
	 * "thirdPartyLinks" - represents a list of third-party web link objects (may be empty)
	 */
	public List<DMThirdPartyLink> thirdPartyLinks;

	/**
	 * "webStudioURL" - represents a URL value for the application Web Studio instance (may be null)
	 */
	public String webStudioURL;
	
	/**
	 * "applicationSystemPath" - this is the absolute system path where the module files live
	 */
	public String applicationSystemPath;
	
	/**
	 * "applicationID" - this is the applicationID for this module
	 */
	public String applicationID;
	
	/**
	 * "applicationConfigurationProperties" - additional configuration properties defined by the module
	 */
	public Map<String, Object> applicationConfigurationProperties;

	
	
	/**
	 * Creates a DTO from a RegisteredApplication object.
	 * 
	 * @param appNode The RegisteredApplication to copy from.
	 * 
	 * @return ModuleDescription the copy.
	 */
	public static ModuleDescription copyFromRegisteredApplication(RegisteredApplication appNode) {
		
		ModuleDescription copy = new ModuleDescription();
		
		copy.name = appNode.name;
		// displayName is taken from name, not from a separate display value, so both fields always
		// match after copying.
		copy.displayName = appNode.name;
		// source is filled from modulePath, the path alias, not from applicationSystemPath.
		copy.source = appNode.modulePath;
		// isFixedTab is still copied even though it is deprecated, so older clients keep seeing
		// the value.
		copy.isFixedTab = appNode.isFixedTab;
		// Collections and maps are shared by reference with the RegisteredApplication, so changes
		// to either side affect the other.
		copy.grantedCapabilities = appNode.capabilitiesGranted;
		copy.context = appNode.context;
		copy.URL = appNode.URL;
		copy.rssURL = appNode.rssURL;
		copy.thirdPartyLinks = appNode.thirdPartyLinks;
		copy.webStudioURL = appNode.webStudioURL;
		copy.applicationSystemPath = appNode.applicationSystemPath;
		copy.applicationID = appNode.applicationID;
		copy.applicationConfigurationProperties = appNode.applicationConfigurationProperties;
		
		return copy;
	}
	
}
