package com.ralnoro.dm.services.profile.server.rest.controllers;

import com.ralnoro.framework.commons.util.BuildInfo;
import com.ralnoro.svcs.config.client.ApplicationNotFoundException;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.validation.client.SASSite;
import com.ralnoro.svcs.validation.client.SystemValidationServiceInterface;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.ui.Model;

/**
 * Base for the view controllers. It fills the model with application names, service URLs, build
 * date, current user and site details.
 */
public abstract class UIRestControllerBase {

    protected static final String DATA_LOADER_APPLICATION_NAME = "Data Loader Mid-Tier";
	protected static final String SHARED_SERVICES_APPLICATION_NAME = "Data Loader Mid-Tier Shared Services";
	protected static final String INIT_PARAM_APPLICATION_NAME = "application-name";
    protected static final String DEFAULT_MANIFEST_PATH = "META-INF/MANIFEST.MF";
    protected static final String MANIFEST_IMPLEMENTATION_VERSION = "Implementation-Version";


	@Autowired
    protected ConfigurationServiceInterface _configurationService;

	

	@Autowired
	private SystemValidationServiceInterface _validationService;
    
	@Autowired
	IdentityInformationService _identitySvc;


	protected Logger _logger = LoggerFactory.getLogger(getClass());

    
	/**
	 * Add application configuration and metadata to the specified model.
	 * 
	 * @param model The Spring model in which the application properties will be saved
	 * @param servletContext The application context information used for configuration
	 */
    protected void populateModelWithApplicationInfo( Model model, ServletContext servletContext) {
        String displayName = servletContext.getServletContextName();
        model.addAttribute("displayName",displayName);
		// The same init parameter is used below to look up this application's own registration.
		String appName = servletContext.getInitParameter(INIT_PARAM_APPLICATION_NAME);
		model.addAttribute("applicationName",appName);
    	// Each registration lookup fails on its own. A missing registration leaves that URL
    	// attribute null instead of failing the page. Only ApplicationNotFoundException is caught
    	// here.
    	String sharedServicesURL = null;
    	try{
    		sharedServicesURL = _configurationService.getRegistration(SHARED_SERVICES_APPLICATION_NAME).getExternalContext();
    	}catch(ApplicationNotFoundException e){
    		_logger.warn("Unable to find registration for " + SHARED_SERVICES_APPLICATION_NAME, e);
    	}
		model.addAttribute("sharedServicesURL", sharedServicesURL);
		
		String dataLoaderURL = null;
		try{
			dataLoaderURL = _configurationService.getRegistration(DATA_LOADER_APPLICATION_NAME).getExternalContext();
		}catch(ApplicationNotFoundException e){
    		_logger.warn("Unable to find registration for " + DATA_LOADER_APPLICATION_NAME, e);
    	}
    	model.addAttribute("dataLoaderURL", dataLoaderURL);
    	
    	String thisAppURL = null;
		try{
    		thisAppURL = _configurationService.getRegistration(appName).getExternalContext();
		}catch(ApplicationNotFoundException e){
    		_logger.warn("Unable to find registration for this application", e);
    	}
        model.addAttribute("contextRoot",thisAppURL);
    	

		// add the build date as an attribute
		Date buildDate = new Date(0);
		try
		{
			// A missing manifest or an unparseable date ends up here as a RuntimeException. Any
			// failure keeps the epoch default, so the page still renders.
			buildDate = getBuildDateFromManifest(servletContext);
		} 
		catch (IOException e)
		{
			_logger.debug("Error detected while querying the manifest for the build date, using default date", e);
		}
		catch(RuntimeException re){
			_logger.debug("Error detected while querying the manifest for the build date, using default date", re);
		}
    	// The date is sent as epoch milliseconds in a string. The default date gives "0".
    	model.addAttribute("buildDate", String.valueOf(buildDate.getTime()));

    	// add the userid of the current user to the model
    	Object principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		String userid = null;
		// Only a String or UserDetails principal yields an id. Any other type leaves userid null.
		if (principal instanceof String)
		{
			userid = (String) principal;
		} 
		else if (principal instanceof UserDetails)
		{
			userid = ((UserDetails) principal).getUsername();
		}
		// The id is escaped because the page embeds it in a script string.
		model.addAttribute("userid", sanitizeModelPropertyForJSOutput(userid));
		
		// The default is empty rather than null when the identity service has no user.
		String userName = "";
		User user = _identitySvc.getUser(userid);
        if (user != null) {
        	userName = user.getDisplayName();
        }
		model.addAttribute("username", sanitizeModelPropertyForJSOutput(userName));
		
    	// expiration information for the site
    	SASSite site = _validationService.getSiteInformation();
		model.addAttribute("setinitExpired",site.isExpired());
		model.addAttribute("setinitExpirationDate",site.getExpireDate());
		model.addAttribute("setinitGrace",site.getGrace());
		model.addAttribute("setinitName",site.getName());
		model.addAttribute("setinitNumber",site.getNumber());
		model.addAttribute("setinitOS",site.getOperatingSystem());
		model.addAttribute("setinitWarning",site.getWarning());


    }

    
	/**
     * Escape special characters in order to keep JS output
     * JSON.parse friendly. 
     * 
     * Backslashes and double quotes are escaped. Other special characters are not removed 
     * from the string in order to preserve the data as much as possible. 
     * 
     * @param value The string to be sanitized for consumption in the java script page
     *  
     * @return String with backslashes and double quotes escaped, or null if value is null
     */
    protected String sanitizeModelPropertyForJSOutput(String value){
    	
    	// Null passes through unchanged, so the model attribute is null rather than empty.
    	if (value == null) {
    		return null;
    	}
    	
    	 // \ ---> \\
    	 // " ---> \"
    	String escapedString = value.replace("\\", "\\\\").replace("\"", "\\\"");
    	return escapedString;
    }

 
    
    /**
     * Get the manifest attributes for this servlet context
     *
     * @param servletContext the servlet context whose manifest will be queried
     * @return the attributes of the default manifest location
     * @throws IOException
     */
    protected Attributes getManifestAttributes(ServletContext servletContext) throws IOException{
        return getManifestAttributes(servletContext, DEFAULT_MANIFEST_PATH);
    }


    /**
     * Get the manifest attributes at the given location from the servlet context
     *
     * @param servletContext the servlet context whose manifest will be queried
     * @param manifestPath the path to the manifest within the servlet context
     * @return  the attributes from the manifest at the input path
     * @throws IOException  if the manifest cannot be read
     */
    protected Attributes getManifestAttributes(ServletContext servletContext, String manifestPath) throws IOException {
        // getResourceAsStream gives null for a missing resource. That case throws a
        // RuntimeException, not an IOException, so it passes through
        // getBuildDateFromManifestAttributes to the caller.
        InputStream manifestStream = servletContext.getResourceAsStream(manifestPath);
        Attributes attributes = null;
        if(null != manifestStream){
            Manifest manifest = null;
            try{
                manifest = new Manifest(manifestStream);
                attributes = manifest.getMainAttributes();
            }finally{
                try{
                    if(null != manifestStream){
                        manifestStream.close();
                    }
                } catch (IOException e){
                    // A close failure is only logged, so it does not replace the parsed attributes
                    // or an exception already in flight.
                    _logger.debug("unable to close manifest stream",e);
                }
            }

        }else{
            throw new RuntimeException("Unable to open stream to manifest");
        }
        return attributes;
    }


    /**
	 * A utility method for getting the build date of the components.
	 * @param servletContext which is the manifest location to inspect.
	 * @return a date for the last time this application was built or the unix timestamp of zero if it can't be found.
	 * @throws IOException
	 */
	protected Date getBuildDateFromManifest(ServletContext servletContext) throws IOException{

		// The fallback order is manifest, then BuildInfo, then the epoch.
		Date buildDate = getBuildDateFromManifestAttributes(servletContext);
		if(null == buildDate){
			// since we couldn't get the value from the manifest, try to grab it from buildinfo.
			BuildInfo info = new BuildInfo();
			buildDate = info.getBuildTimeStamp();
		}
		if(null == buildDate){
			buildDate = new Date(0); // the unix epoch time.
			_logger.error("unable to get build date from manifest or buildinfo.");
		}
		return buildDate;
	}

    /**
     * Looks at the Implementation-Version property if it's in the form
     * x.yyyyMMddkkmmss_... in the manifest file to determine
     * the MANIFEST.MF's build date.
     *
     * @param servletContext
     *            which is the manifest location to inspect.
     * @return a date for the last time this application was built.
     */
    @SuppressWarnings("deprecation")
    private Date getBuildDateFromManifestAttributes(ServletContext servletContext) {
        Date returnValue = null;

        Attributes attributes = null;
        try {
            attributes = getManifestAttributes(servletContext);
        } catch (IOException e) {
            _logger.warn("unable to query manifest attributes", e);
        }

        String implementationVersion = null;
        // Manifest keys are Attributes.Name objects, so the lookup must use a Name and not a plain
        // String.
        if (null != attributes && attributes.containsKey(new Attributes.Name(MANIFEST_IMPLEMENTATION_VERSION))) {
            implementationVersion = attributes.getValue(MANIFEST_IMPLEMENTATION_VERSION);
            if (implementationVersion != null) {

                String implementationVersionDateFormat = "yyyyMMddkkmmss";
                // The greedy ".+" means the digits after the last dot that is followed by digits
                // and "_" are taken. For example, "2.0.<digits>_x" yields <digits>.
                Pattern pattern = Pattern.compile(".+\\.(\\d+)_.*");
                Matcher matcher = pattern.matcher(implementationVersion);

                if (matcher.matches() && matcher.groupCount() > 0) {

                    String dateString = matcher.group(1);
                    if (dateString != null) {
                        try {
                            // In "kk" the hours run from 1 to 24. The parse uses the default time
                            // zone.
                            returnValue = new SimpleDateFormat(implementationVersionDateFormat).parse(dateString);
                        } catch (ParseException e) {
                            // This escapes this method and the build-date lookup, and is caught in
                            // populateModelWithApplicationInfo.
                            throw new RuntimeException("unable to parse date string from manifest", e);
                        }
                    }
                }
            } else {
                String noKeyErrorMessage = "unable to find " + MANIFEST_IMPLEMENTATION_VERSION + " property in manifest";
                _logger.error(noKeyErrorMessage);
            }
        }
        // Null here means no attribute or no pattern match, and makes the caller fall back to
        // BuildInfo.
        return returnValue;

    }
    
}
