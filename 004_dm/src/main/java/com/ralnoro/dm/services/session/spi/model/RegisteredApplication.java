package com.ralnoro.dm.services.session.spi.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * RegisteredApplication model object that is used internally. This model contains all the applications' properties.
 * 
 */
public class RegisteredApplication
{
	/**
	 * The application name.
	 */
	public String name;

	/**
	 * The application path alias.
	 */
	public String modulePath;
	
	/**
	 * This is the absolute system path where the applications' files live.
	 */
	public String applicationSystemPath;

	/**
	 * This is the applicationID for this application.
	 */
	public String applicationID;

	/**
	 * The isFixedTab flag.
	 */
	@Deprecated
	public boolean isFixedTab;

	/**
	 * The capabilitiesGranted map.
	 */
	public Map<String, DMAuthority> capabilitiesGranted;

	/**
	 * "context" - represents a Adobe Flex context value for the application (may be null)
	 */
	public String context;
	
	/**
	 * "URL" - represents a Adobe Flex URL value for the application (may be null)
	 */
	public String URL;

	/**
	 * <b>This field is deprecated and superseded by "applicationConfigurationProperties" and should not be used.</b>
	 * <p>
	 * "rssURL" - represents a URL value for the application rss feed (may be null)
	 */
	@Deprecated
	public String rssURL;

	/**
	 * <b>This field is deprecated and superseded by "applicationConfigurationProperties" and should not be used.</b>
	 * <p>
	 * "thirdPartyLinks" - represents a list of third-party web link objects (may be empty)
	 */
	@Deprecated
	public List<DMThirdPartyLink> thirdPartyLinks;

	/**
	 * "webStudioURL" - represents a URL value for the application Web Studio instance (may be null)
	 */
	public String webStudioURL;

	/**
	 * "applicationConfigurationProperties" - a map of additional configuration properties defined for the given registered application
	 */
	public Map<String,Object> applicationConfigurationProperties;
	
	public RegisteredApplication() {
		// The configuration map is never null after construction, unlike the other collection
		// fields which start null.
		this.applicationConfigurationProperties = new HashMap<String, Object>();
	}
	
	/**
	 * Takes a property string, parses it into a list of DMThirdPartyLink objects and sets the thirdPartyLinks data member.
	 * 
	 * @param prop The comma-delimited list of third-party web link objects.
	 */
	public void setThirdPartyLinksFromProperty(String prop)
	{
		// The field is replaced with a fresh list before the input is checked, so a null or empty
		// property clears any earlier links instead of leaving them.
		List<DMThirdPartyLink> dmLinks = new ArrayList<DMThirdPartyLink>();
		thirdPartyLinks = dmLinks;
		if (StringUtils.isEmpty(prop))
		{
			return;
		}
		// Entries are separated by commas; empty entries, such as from "a,,b" or a trailing comma,
		// are skipped below.
		String[] linkStrs = prop.split(",");
		for (String linkStr : linkStrs)
		{
			if (!StringUtils.isEmpty(linkStr))
			{
				DMThirdPartyLink dmLink;
				String[] linkComponents = linkStr.split(" ", 2);
				if (linkComponents.length == 2)
					dmLink = new DMThirdPartyLink(linkComponents[1], linkComponents[0]);
				else
					dmLink = new DMThirdPartyLink(linkComponents[0]);
				dmLinks.add(dmLink);
			}
		}
	}
}
