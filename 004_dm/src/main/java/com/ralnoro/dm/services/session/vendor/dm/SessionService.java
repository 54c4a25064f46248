/*
 * Serves per-session data to Flex clients: the current user, their authorities and details, the
 * session timeout, and the module descriptions that a console shell shows. created() must run
 * first. It binds the service to the current Flex session, wraps that session as the ISessionData
 * that module caching and event fan-out share, and fires onSessionCreated to each listener in the
 * proxy. When Flex later destroys the session, sessionDestroyed relays to onSessionDestroyed.
 * Module descriptions come from a modules.xml resource when it parses; otherwise they are built
 * from application configuration, user grants and the navigation tree, and cached in the session.
 * User, timeout and user-context lookups read the live HTTP request through FlexContext and return
 * null or 0 when there is no request or no existing session.
 */
package com.ralnoro.dm.services.session.vendor.dm;

import com.ralnoro.dm.common.server.util.CommonHelperUtil;
import com.ralnoro.dm.common.server.util.ModuleDescriptionParser;
import com.ralnoro.dm.common.spring.annotations.Log;
import com.ralnoro.dm.services.session.spi.ISessionService;
import com.ralnoro.dm.services.session.spi.exception.NotLoggedInException;
import com.ralnoro.dm.services.session.spi.model.DMAuthority;
import com.ralnoro.dm.services.session.spi.model.DMSessionDetails;
import com.ralnoro.dm.services.session.spi.model.DMThirdPartyLink;
import com.ralnoro.dm.services.session.spi.model.DMUserDetails;
import com.ralnoro.dm.services.session.spi.model.ISessionData;
import com.ralnoro.dm.services.session.spi.model.ISessionEventListener;
import com.ralnoro.dm.services.session.spi.model.ModuleDescription;
import com.ralnoro.dm.services.session.spi.model.RegisteredApplication;
import com.ralnoro.dm.services.session.spi.model.User;
import com.ralnoro.dm.services.session.util.FlexSessionWrapper;
import com.ralnoro.dm.services.session.util.SessionServiceListenerProxy;
import com.ralnoro.services.security.ApplicationAuthorization;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.authentication.helper.UserSessionFactory;
import com.ralnoro.svcs.authorization.client.AuthorityType;
import com.ralnoro.svcs.authorization.client.AuthorizationService;
import com.ralnoro.svcs.authorization.client.GroupGrantedAuthority;
import com.ralnoro.svcs.authorization.client.TypedGrantedAuthority;
import com.ralnoro.svcs.config.client.Application;
import com.ralnoro.svcs.config.client.ApplicationConfiguration;
import com.ralnoro.svcs.config.client.ApplicationRegistration;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.content.framework.client.ObjectNotFoundException;
import com.ralnoro.svcs.content.navigation.client.ContainerNode;
import com.ralnoro.svcs.content.navigation.client.NavigationNode;
import com.ralnoro.svcs.content.navigation.client.NavigationService;

import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.FlexSessionListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

/*****
 * Implementation of the ISessionService on top of the Flex session
 *
 *@see ISessionService
 */
public class

SessionService
    implements ISessionService, FlexSessionListener
{
    //-- Servlet context and session data captured when the service is created
    protected ServletContext _context;
    /**
     * Set by created() from the current Flex session and set to null by destroy(); module
     * description caching and the destroyed-session relay both read it, so they need created() to
     * have run.
     */
    protected ISessionData _sessionData;
    
    //-- Logger
    @Log protected Logger _logger;
    
    //-- Session Event listener proxy, will allow session events to fan out to listeners
    @Autowired
    protected SessionServiceListenerProxy _listenerProxy;

    boolean _sessionOK = false;
    
    //Pattern for parsing an application name containing "^SAS " followed by the app name then " Mid-Tier N.N"
     private Pattern descriptionAppNamePattern =
         Pattern.compile("^SAS (.*) Mid\\-Tier [0-9]+\\.[0-9]+$");
    /**
     * Authorization service used to read the user details and authorities
     */
    
    @Autowired
    private AuthorizationService _authService;
   
    /**
     * Navigation service for DM Components
     */
    @Autowired
    private NavigationService _navigationService;
    
    /**
     * Config service used to access app configuration props
     */
    @Autowired
    private ConfigurationServiceInterface _configService;
    
    /**
     * Builds the UserContextInterface in getUserContext from the thread's security context; that
     * context supplies the ViewApplication and other action grants used when building modules.
     */
    @Autowired
    private UserSessionFactory _userFactory; 
    /**
     * Session data token used to place a module descriptions object within the session data 
     */
    static public final String MODULEDESCRIPTIONS = "MODULE_DESCRIPTIONS";    
    /**
     * Session key for a map from console application name to its cached module descriptions, used
     * when getModuleDescriptions is given a name; the no-name case uses MODULEDESCRIPTIONS
     * instead.
     */
    static public final String MODULEDESCRIPTIONSMAP = "MODULE_DESCRIPTIONS_MAP";    

    /**
     * Prefix to be prepended to the property names when loading as modules
     */
    public static final String APPLICATIONPROPERTYPREFIX = "sasdm.";
    private static final String APP_NAME_PATTERN = "^SAS (.*) Mid\\-Tier [0-9]+\\.[0-9]+$";

	/*****
	 * Returns the current user if there is a valid user principal
	 */
	public User
	validateUserPrincipal()
	    throws NotLoggedInException
	{
	    // Delegates to getUser, so it returns null instead of throwing when there is no HTTP
	    // request or no existing session.
	    return getUser();
	}
	
	/*****
	 * Returns the current user if there is an active session
	 */
	public User
	hasActiveSession()
	{
	    return getUser();
	}
	
	/*****
	 * Returns the name of the default WebStudio module to open
	 */@Deprecated
	public String
	getDefaultWebStudioModule()
	{
	    // Takes the first name from getActiveWebStudioModules; when no modules are found the empty
	    // array makes this index throw ArrayIndexOutOfBoundsException.
	    String[] arr = getActiveWebStudioModules();
	    return arr[0];
	}
	
	/*****
	 * Returns an array of strings representing the WebStudio modules active
	 * for the current user
	 */
    @Deprecated
	public String[]
	getActiveWebStudioModules()
	{
	    // Uses the no-argument getModuleDescriptions, so the session-wide cache and the legacy
	    // plugin rules apply; names keep the order of the descriptions.
	    ModuleDescription[] modules = getModuleDescriptions();
	    List<String> arr = new ArrayList<String>();
	    for (ModuleDescription md : modules) {
	        arr.add(md.name);
	    }
	    return arr.toArray(new String[arr.size()]);
	}
	
	/*****
	 * Getter method to return the module description objects
	 * 
	 * This method will look for a serialized version of the
	 * object to exist within the serverside session; if it 
	 * is found it returns it.  otherwise it will parse a 
	 * modules.xml file that contains the descriptions.
	 * 
	 * If there is no modules.xml file, it will provide a virtual
	 * description
	 */
	public ModuleDescription[]
	getModuleDescriptions()
	{	    
	    return this.getModuleDescriptions(null);
	}
	
	   /*****
     * Getter method to return the module description objects
     * 
     * This method will look for a serialized version of the
     * object to exist within the serverside session; if it 
     * is found it returns it.  otherwise it will parse a 
     * modules.xml file that contains the descriptions.
     * 
     * If there is no modules.xml file, it will provide a virtual
     * description
     */
    public ModuleDescription[]
    getModuleDescriptions(String consoleApplicationName)
    {       
        // Held in a local variable; any reuse across calls goes through the session attributes
        // below.
        ModuleDescription[] _moduleDescriptions = null;
        
        // Look for cached list of ModuleDescriptions from last time
        if (consoleApplicationName == null) {
            // A null name uses the single session-wide entry, while a name selects that console's
            // entry from the map, so the two caches never mix.
            _moduleDescriptions = (ModuleDescription[]) _sessionData.getAttribute(MODULEDESCRIPTIONS);
        } else {        
            @SuppressWarnings("unchecked")
            Map<String, ModuleDescription[]> descriptionsByApplication = (Map<String, ModuleDescription[]>) _sessionData
                    .getAttribute(MODULEDESCRIPTIONSMAP);
            if (descriptionsByApplication != null) {
                _moduleDescriptions = descriptionsByApplication.get(consoleApplicationName);
            }
        }
        // Any non-null cached array, including an empty one, is returned without rereading
        // configuration.
        if (_moduleDescriptions != null) return _moduleDescriptions;
        
        try {
            // Any exception while opening or parsing the resource is caught and logged at debug
            // level, leaving the result null so the configuration fallback below runs.
            InputStream is = FlexContext.getServletContext().getResourceAsStream("/WEB-INF/conf/modules.xml");
            _moduleDescriptions = ModuleDescriptionParser.Parse(is);
        } catch (Exception e) {
            _logger.debug("Tried to parse modules.xml and hit exception: " + e.getMessage());
        }
        // Descriptions parsed from modules.xml skip this block, so they are not cached and the
        // file is read again on every call.
        if (_moduleDescriptions == null) {
            // This case means that there is no WEB-INF/conf/modules.xml file
            _logger.debug("No modules.xml defined so we will pull the list of "
                    + "modules from the registered applications metadata.");

            // The console name decides which applications count as plugins; see
            // getRegisteredApplicationsAsModules.
            _moduleDescriptions = getRegisteredApplicationsAsModules(consoleApplicationName);
            if (consoleApplicationName == null) {
                // Cache value for later calls to getModuleDescriptions()
                _sessionData.setAttribute(MODULEDESCRIPTIONS, _moduleDescriptions);
            } else {
                @SuppressWarnings("unchecked")
                // Cache value for later calls to getModuleDescriptions(consoleApplicationName)
                Map<String, ModuleDescription[]> descriptionsByApplication = (Map<String, ModuleDescription[]>) _sessionData
                        .getAttribute(MODULEDESCRIPTIONSMAP);
                // Check for null in case it hasn't been created before
                if (descriptionsByApplication == null) {
                    descriptionsByApplication = new HashMap<String, ModuleDescription[]>();
                    // The new map is stored in the session before it gets its first entry, so
                    // later calls find it under MODULEDESCRIPTIONSMAP.
                    _sessionData.setAttribute(MODULEDESCRIPTIONSMAP, descriptionsByApplication);
                }
                // A repeat put for the same console name replaces the earlier array.
                descriptionsByApplication.put(consoleApplicationName, _moduleDescriptions);

            }

        }
        return _moduleDescriptions;
    }

	/*****
	 * Getter for the Servlet Context
	 */
	public ServletContext
	getServletContext()
	{
		return _context;
	}

	public ISessionData
	getSessionData()
	{
		return _sessionData;
	}

	/*****
	 * Invoked by other session events to fan them out to the
	 * listener proxy
	 */
	public void
	onSessionCreated(ISessionData sessionData)
	{
	    // Listeners are called in the order the proxy returns them; an exception from one stops
	    // the loop and reaches the caller of created().
	    _logger.debug("Created session: " + sessionData.getId());
	    for (ISessionEventListener listener : _listenerProxy.getListeners()) {
	        listener.onSessionCreated(sessionData);
	    }
	}
	
	public void
	onSessionDestroyed(ISessionData sessionData)
	{
	    // Called from sessionDestroyed with the wrapper captured by created(), not with the
	    // FlexSession that Flex passed in.
	    _logger.debug("Destroying session: " + sessionData.getId());
	    // Clean up cached 'module descriptions'
	    sessionData.removeAttribute(MODULEDESCRIPTIONS);                
	    // The cached array is removed before listeners run, so they see the session without it;
	    // the per-console map under MODULEDESCRIPTIONSMAP is left in the session.
	    for (ISessionEventListener listener : _listenerProxy.getListeners()) {
            listener.onSessionDestroyed(sessionData);
        }
	}
    
    /*****
     * Check to see if user has authority
     */
    @Override
	public boolean
    checkAuthority(String authName, AuthorityType authType)
    {
        // Reads the authorities of the user the authorization service resolves, then tests
        // membership of a new TypedGrantedAuthority built from the name and type, so the answer
        // rests on that class's equality and the collection's contains.
        UserDetails userDetails = _authService.getUserDetails();
        TypedGrantedAuthority tga = new TypedGrantedAuthority(authName,authType);
        
        return userDetails.getAuthorities().contains(tga);
    }
  
	/* 
	 * Reads registered applications and 'fabricates' moduledescriptions objects
	 * for those that are plugins of the given console application.
	 * Plugin container applications the user may view are collected as
	 * third party links and prepended to the links of every module.
	 */
    private ModuleDescription[]
    getRegisteredApplicationsAsModules(String consoleApplicationName)
    {
        // May be null when there is no request or session; each later grant lookup on it then
        // throws inside its try block, is logged at debug, and that application is skipped, so the
        // result is an empty array.
        UserContextInterface userCtx = getUserContext();
        ArrayList<RegisteredApplication> retval = new ArrayList<RegisteredApplication>();
        
        // List of *all* third party links
        ArrayList<DMThirdPartyLink> appLinksToRegisterAsThirdPartyLinks =
          new ArrayList<DMThirdPartyLink>();

        // Holds the last non-empty WebStudio URL found on any plugin; it is later given to plugins
        // that set none.
        String webstudioURL = null;
        
        /*
         * Retrieve the current application name to use for determining module list contents
         */
        String thisAppName = consoleApplicationName; 
        
        /*
         * This determines if the current application is a plugin container
         * Starts by assuming that it is /not/
         */
        boolean thisAppIsPluggable = false; 
        // Only a named console can be a plugin container; with no name the legacy isPlugin flag
        // decides for every application.
        if (thisAppName != null) {
            Properties thisAppProperties = _configService.getSettings(consoleApplicationName);
            String isPluggableString = (String) thisAppProperties.getProperty(APPLICATIONPROPERTYPREFIX + "app.isPluginContainer");
            // Flag values are matched case-insensitively against TRUE, YES or 1; a missing
            // property becomes the empty string and so means false. For example 'yes' becomes YES
            // and counts, while 'on' does not.
            isPluggableString = (isPluggableString != null)?isPluggableString.toUpperCase():""; // be safe
            thisAppIsPluggable = isPluggableString.equals("TRUE") || isPluggableString.equals("YES") || isPluggableString.equals("1");            
        }        
        
        
        /*
         * Step through all the applications and identify pluggables
         */
        List<String> appNames = _configService.getApplicationNames();
        // Applications are visited in the order the configuration service returns them, which sets
        // the order of both the modules and the third-party links.
        for (String appName : appNames) {
            
            
            // Blank or null names are skipped before any settings lookup.
            if (StringUtils.isEmpty(appName)) {
                continue;
            }
            
            Properties props = _configService.getSettings(appName);
            
            /* 
             * These identify the pluggability; there are two cases we need to
             * worry about: describing the app as being a plugin, and describing
             * the app as being a pluggable container
             */
            boolean isPlugin = false;
                        
            // In container mode an application is a plugin when the console name appears in its
            // comma-separated pluginTargets list; the legacy flag and the link collection below
            // are not consulted then.
            if (thisAppIsPluggable) {
                String pluginTargets = (String) props.getProperty(APPLICATIONPROPERTYPREFIX + "subapp.module.pluginTargets");
                isPlugin = CommonHelperUtil.isStringInDelimitedList(thisAppName,pluginTargets,",");
            }
            else { // current application is not a plugin container, use legacy isPlugin flag
                // Without container mode an application is a plugin only by its own isPlugin flag,
                // parsed with the same TRUE, YES or 1 rule.
                String isPluginStr = (String) props.getProperty(APPLICATIONPROPERTYPREFIX + "subapp.module.isPlugin");
                isPluginStr = (isPluginStr != null)?isPluginStr.toUpperCase():""; // be safe
                isPlugin = isPluginStr.equals("TRUE") || isPluginStr.equals("YES") || isPluginStr.equals("1");
                if (!isPlugin) {
                    // A non-plugin that is itself a plugin container becomes a third-party link
                    // instead of a module, provided the user may view it and it has an external
                    // URL.
                    String isPluggableString = (String) props.getProperty(APPLICATIONPROPERTYPREFIX + "app.isPluginContainer");
                    isPluggableString = (isPluggableString != null)?isPluggableString.toUpperCase():""; // be safe
                    boolean isPluggable = isPluggableString.equals("TRUE") || isPluggableString.equals("YES") || isPluggableString.equals("1");     
                    if (isPluggable) {
                        //
                        // Extract app name and URL
                        //
                        try {
                            // The returned map is keyed by action name; only a granted
                            // ViewApplication entry lets the link through.
                            Map<String, ApplicationAuthorization> capMap = userCtx.getGrantedApplicationActions(new String[] { appName });
                            ApplicationAuthorization appAuth = capMap.get("ViewApplication");
                            
                            if (appAuth == null || ! appAuth.isGranted()) {
                                // do nothing. Only applications the user is able
                                // to view are added as links.
                            }
                            else {
                                String displayName = (String)props.getProperty(
                                        APPLICATIONPROPERTYPREFIX + "app.displayName");
                                Application app = _configService.getApplication(appName);
                                ApplicationConfiguration appConfig = null;
                                ApplicationRegistration appReg = null;
                                String appUrl = null;
                                // Each step needs the one before: configuration is read only for a
                                // known application and the registration only once configuration
                                // exists, so a non-empty URL implies appConfig is not null when
                                // its description is read below.
                                if (app != null) {
                                    appConfig = _configService.getConfiguration(appName);
                                }
                                if (appConfig != null) {
                                    appReg = app.getRegistration();
                                }
                                if (appReg != null) {
                                    appUrl = appReg.getExternalUrl();
                                }  
                                // The display name falls back from the displayName property, to
                                // the name pulled from the configuration description, to the URL
                                // itself.
                                if (!StringUtils.isEmpty(appUrl)) {
                                    if (StringUtils.isEmpty(displayName)) {
                                        displayName = appConfig.getDescription();
                                        if (StringUtils.isNotEmpty(displayName)) {                                            
                                            //Check for a single capturing group pattern that matches the app name from the description pattern
                                            Matcher matcher = this.descriptionAppNamePattern.matcher(displayName);
                                            // descriptionAppNamePattern needs the whole
                                            // description to be a fixed leading word, the
                                            // application name, then ' Mid-Tier ' and a dotted
                                            // numeric version; a description ending in ' Mid-Tier
                                            // 9.4' yields just the middle part as group 1, while a
                                            // description of any other shape is used whole.
                                            if (matcher.find() && (matcher.groupCount() > 0) ){
                                                //Extract the matched pattern
                                                String extractedAppName = matcher.group(1);
                                                if (StringUtils.isNotEmpty(extractedAppName) ) {
                                                    displayName = extractedAppName ;
                                                }                                                
                                            }                                       
                                        }
                                    }                            
                                    if (StringUtils.isEmpty(displayName)) {
                                        displayName = appUrl;
                                    }

                                    DMThirdPartyLink linkToAdd = new DMThirdPartyLink(displayName, appUrl);
                                    appLinksToRegisterAsThirdPartyLinks.add(linkToAdd);
                                }
                            }
                        }
                        catch (Exception ex) {
                            // A failure here drops only this link; the scan of the remaining
                            // applications continues.
                            _logger.debug("Unable to get granted application actions for application: "
                                    + appName, ex);
                        }
                    }

                }
            }
            
            
            // Plugins become modules only when the user holds a granted ViewApplication action for
            // them; otherwise the user name is logged at info and the application is skipped.
            if (isPlugin) {
                try {
                    _logger.info("Found " + consoleApplicationName + " registered module, " + appName + ".  Acquiring configuration information...");
                    Map<String, ApplicationAuthorization> capMap = userCtx
                            .getGrantedApplicationActions(new String[] { appName });
                    ApplicationAuthorization appAuth = capMap.get("ViewApplication");
                    if (appAuth == null || ! appAuth.isGranted()) {
                        String username = "";
                        if (userCtx != null) {
                            username = userCtx.getName();
                        }
                        // getName may return null; the empty string keeps the log message
                        // readable.
                        if (username == null) {
                            username = "";
                        }
                        _logger.info("User, " + username + ", lacks the ViewApplication capability for module: " + appName);
                        continue;
                    }
                    // Added to the result before its fields are filled, so an exception later in
                    // this block leaves a partly filled module in the output.
                    RegisteredApplication regApp = new RegisteredApplication();
                    regApp.name = appName;
                    regApp.capabilitiesGranted = new HashMap<String, DMAuthority>();
                    retval.add(regApp);
                    // Recognised keys must match the prefixed name exactly; every key that starts
                    // with the prefix, compared after lowercasing, is also copied into
                    // applicationConfigurationProperties, the recognised ones included.
                    for (Map.Entry<Object, Object> propEntry : props.entrySet()) {
                        String prop = propEntry.getKey().toString();
                        Object value = propEntry.getValue();

                        if (prop.equals(APPLICATIONPROPERTYPREFIX
                                + "subapp.module.isFixedTab")) {
                            String isFixedTabStr = null;
                            if (value != null) {
                                isFixedTabStr = value.toString();
                            }
                            // A null value gives the empty string and so false; otherwise the
                            // TRUE, YES or 1 rule applies.
                            isFixedTabStr = (isFixedTabStr != null) ? isFixedTabStr.toUpperCase() : "";
                            // be safe
                            regApp.isFixedTab = isFixedTabStr.equals("TRUE") || isFixedTabStr.equals("YES")
                                    || isFixedTabStr.equals("1");
                        } else if (prop.equals(APPLICATIONPROPERTYPREFIX
                                + "subapp.module.path")) {
                            if (value != null) {
                                regApp.modulePath = value.toString();
                            }
                        } else if (prop.equals(APPLICATIONPROPERTYPREFIX
                                + "homepage.rssFeed")) {
                            if (value != null) {
                                regApp.rssURL = value.toString();
                            }
                        } else if (prop.equals(APPLICATIONPROPERTYPREFIX
                                + "homepage.webstudio.url")) {
                            if (value != null) {
                                regApp.webStudioURL = value.toString();
                            }
                            // Because applications are scanned in order, a later plugin's
                            // non-empty URL replaces an earlier one here.
                            if (!StringUtils.isEmpty(regApp.webStudioURL)) {
                                webstudioURL = regApp.webStudioURL;
                            }
                        } else if (prop.equals(APPLICATIONPROPERTYPREFIX
                                + "homepage.thirdpartylinks")) {
                            // Parsing of the property string is left to RegisteredApplication; a
                            // null value is passed through as null.
                            regApp.setThirdPartyLinksFromProperty(value != null ? value.toString() : null);
                        } 
                        if (prop.toLowerCase().startsWith(APPLICATIONPROPERTYPREFIX)) {
                            regApp.applicationConfigurationProperties.put(prop, value);
                        }                        
                    }
                    
                    // A missing application leaves path, id, context and URL unset but keeps the
                    // module.
                    Application app = _configService.getApplication(appName);
                    
                    if (app != null) {
                        // The path comes from a depth-first search under the /System folder for an
                        // object whose name equals the application name.
                        String appPath = getFullApplicationPath(appName);
                        regApp.applicationSystemPath = appPath;
                        _logger.info("Found application system path {}", appPath);
                        regApp.applicationID = app.getId();
                        _logger.info("Found application system id {}", regApp.applicationID);
                        ApplicationRegistration appReg = app.getRegistration();
                        if (appReg != null) {
                            regApp.context = appReg.getContext();
                            regApp.URL = appReg.getUrl();
                        }
                    }
                    // Every granted action, ViewApplication included, is recorded under its map
                    // key with type 2, the same privilege code getDMUserDetails uses.
                    for (String key : capMap.keySet()) {
                        appAuth = capMap.get(key);
                        if (appAuth != null && appAuth.isGranted()) {
                            DMAuthority dmAuth = new DMAuthority();
                            dmAuth.setName(appAuth.getName());
                            dmAuth.setAuthority(appAuth.getActionIdentifier());
                            // privilege authority type
                            dmAuth.setAuthorityType(2);
                            regApp.capabilitiesGranted.put(key, dmAuth);
                        }
                    }
                }
                catch (Exception ex) {
                    _logger.debug("Unable to get granted application actions for application: "
                            + appName, ex);
                }
            }
        }
        
        // Second pass, run once all plugins are known, so the shared WebStudio URL and the
        // collected links reach every module whatever the scan order.
        for (RegisteredApplication regApp : retval) {
            if (StringUtils.isEmpty(regApp.webStudioURL)) {
                regApp.webStudioURL = webstudioURL;
            }
            if ((regApp.thirdPartyLinks != null) && (appLinksToRegisterAsThirdPartyLinks.size() > 0) ) {
                // Walking the links backwards while inserting at index 0 keeps their order ahead
                // of the module's own links: with links [A, B] and own links [X], B gives [B, X]
                // and A then gives [A, B, X]. Modules whose link list is null get none.
                for (int i = appLinksToRegisterAsThirdPartyLinks.size(); i > 0; i--) {
                    int index = i - 1;
                    DMThirdPartyLink linkToAdd = appLinksToRegisterAsThirdPartyLinks.get(index);
                    regApp.thirdPartyLinks.add(0, linkToAdd);
                }
            }
        }

        // Module order matches the order in which plugins were accepted during the scan.
        ModuleDescription[] modules = new ModuleDescription[retval.size()];
        for (int i = 0; i < retval.size(); i++) {
            RegisteredApplication app = retval.get(i);
            _logger.debug("REGISTERED APPLICATION");
            _logger.debug("    Name:              " + app.name);
            _logger.debug("    Module Path:       " + app.modulePath);
            _logger.debug("    IsFixedTab:        " + app.isFixedTab);
            modules[i] = ModuleDescription.copyFromRegisteredApplication(app);
        }
        return modules;
    }

	@Override
	public DMUserDetails
	getDMUserDetails() 
	{
		// Builds a flat copy of the authorization service's user details for the client, mapping
		// each non-null authority to a DMAuthority.
		DMUserDetails retval = new DMUserDetails();
        ArrayList<DMAuthority> authorityList = new ArrayList<DMAuthority>();
        UserDetails userDetails = _authService.getUserDetails();
        retval.setAccountNonExpired(userDetails.isAccountNonExpired());
        retval.setAccountNonLocked(userDetails.isAccountNonLocked());
        retval.setCredentialsNonExpired(userDetails.isCredentialsNonExpired());
        retval.setUserEnabled(userDetails.isEnabled());
        retval.setUsername(userDetails.getUsername());
        retval.setAuthorities(authorityList);
        
        for (GrantedAuthority auth : userDetails.getAuthorities()) {
            if (auth != null) {
                DMAuthority dmAuth = new DMAuthority();
                dmAuth.setAuthority(auth.getAuthority());
                dmAuth.setName(auth.getAuthority());
                // Type code -1 marks an authority with no known type; typed ones are recoded below
                // as 1 for role, 2 for privilege and 3 for group.
                dmAuth.setAuthorityType((new Integer(-1)).intValue());

                if (auth instanceof TypedGrantedAuthority) {
                    TypedGrantedAuthority typedAuth = (TypedGrantedAuthority) auth;
                    AuthorityType authType = typedAuth.getAuthorityType();
                    if (authType == AuthorityType.PRIVILEGE) {
                        dmAuth.setAuthorityType(2);
                    }
                    else if (authType == AuthorityType.ROLE) {
                        dmAuth.setAuthorityType(1);
                    }
                    else if (authType == AuthorityType.GROUP) {
                        dmAuth.setAuthorityType(3);
                        // Group authorities that carry a group name show that name rather than the
                        // authority string; the authority field keeps the original string.
                        if (auth instanceof GroupGrantedAuthority) {
                            GroupGrantedAuthority groupAuth = (GroupGrantedAuthority) auth;
                            dmAuth.setName(groupAuth.getGroupName());
                        }
                    }
                    
                }
                authorityList.add(dmAuth);
            }
        }
		return retval;
	}

	@Override
	public DMSessionDetails
	getDMSessionDetails() 
	{
		DMSessionDetails sessionDetails = new DMSessionDetails();
		// Uses the existing HTTP session only; getSession(false) never creates one, so with no
		// session the timeout keeps the DMSessionDetails default.
		HttpServletRequest request = FlexContext.getHttpRequest();
		if ( request != null ) {
			HttpSession session = request.getSession(false);
			if ( session != null ) {
				sessionDetails.setTimeoutInSeconds(session.getMaxInactiveInterval());
			}
		}
		// Development mode is set only when the system property exists, and is true only for
		// 'true' in any letter case; any other value sets false.
		String devMode = System.getProperty("sas.development.mode");
		if ( devMode != null ) {
			sessionDetails.setIsDevelopmentMode(devMode.equalsIgnoreCase("true"));
		}
		return sessionDetails;
	}
	
	public void
	created()
	{
	    _logger.info("SessionService Created: ");
	    // Order matters: the listener registration lets Flex call sessionDestroyed later, and
	    // _sessionData must be set before onSessionCreated passes it to listeners and before any
	    // module lookup reads it.
	    final FlexSession sess = FlexContext.getFlexSession();
		sess.addSessionDestroyedListener(this);
		_context = FlexContext.getServletContext();
		_sessionData = new FlexSessionWrapper(sess);
		
		_logger.info("Creating session: " + _sessionData.getId());
		onSessionCreated(_sessionData);
	}

	public void
	destroy()
	{
	    // After this, methods that read _sessionData, the destroyed-session relay included, find
	    // it null.
	    _logger.info("Destroying SessionService: " + _sessionData.getId());
	    _sessionData = null;
	}
	
	public User
	getUser()
	{
		// Returns null with no request or session. On the first call in a session it builds a User
		// from the authenticated name and caches it under the 'currentUser' attribute, so later
		// calls reuse it even if the security context changes.
		HttpServletRequest request = FlexContext.getHttpRequest();
		if ( request != null ) {
			HttpSession session = request.getSession(false);
			if ( session != null ) {
				_logger.info("hasActiveSession: {}",session.getId());
				User activeUser = (User) session.getAttribute("currentUser");
				if (activeUser == null) {
					  final SecurityContext sc = SecurityContextHolder.getContext();
					  // The principal is cast to UserDetails, so another principal type throws
					  // ClassCastException; both User constructor arguments are the authentication
					  // name.
					  final UserDetails user = (UserDetails)sc.getAuthentication().getPrincipal();
					  _logger.info("User username:"+ user.getUsername());
					  _logger.info("User name:"+ sc.getAuthentication().getName());
					  activeUser = new User(sc.getAuthentication().getName(),sc.getAuthentication().getName());
					  session.setAttribute("currentUser", activeUser);
				}
				_logger.info("activeUser: {}",activeUser.getName());
				return activeUser;
			}
		}
		return null;
	}
	
	public UserContextInterface getUserContext () {
	  HttpServletRequest request = FlexContext.getHttpRequest();
	  if ( request != null ) {
          HttpSession session = request.getSession(false);
          // The session is only checked for existence; the user context itself comes from the
          // thread's security context through _userFactory.
          if ( session != null ) {
                    final SecurityContext sc = SecurityContextHolder.getContext();

                    UserContextInterface uc = this._userFactory.getLocalUser(sc);
                    return uc;
              }
       }
      return null;
	}
	
	public void
	sessionCreated(FlexSession flexSession)
	{
		_logger.info("session Created: " + flexSession.getId());
	}

	public void
	sessionDestroyed(FlexSession flexSession)
	{	    
		_logger.info("session Destroyed: " + flexSession.getId());
		// Passes the wrapper stored by created() rather than wrapping the given FlexSession.
		onSessionDestroyed(_sessionData);
	}
	
	public boolean 
	registerSessionListener(ISessionEventListener listener) 
	{
		// A null listener is rejected here without reaching the proxy; otherwise the proxy's
		// result is returned as is.
		if ( listener == null ) {
			return false;
		}
		return _listenerProxy.registerListener(listener);
	}

	public boolean 
	unregisterSessionListener(ISessionEventListener listener) 
	{
		if ( listener == null ) {
			return false;
		}
		return _listenerProxy.unregisterListener(listener);

	}

	@Override
	public int 
	getMaxInactiveInterval()
	{
		// 0 is returned when there is no request or no existing session.
		int retval = 0;
		HttpServletRequest request = FlexContext.getHttpRequest();
		if ( request != null ) {
			HttpSession session = request.getSession(false);
			if ( session != null ) {
				retval = session.getMaxInactiveInterval();
			}
		}
		return retval;
	}

	@Override
	public void 
	setMaxInactiveInterval(int interval) 
	{
		// Without a request or an existing session the call does nothing and reports nothing.
		HttpServletRequest request = FlexContext.getHttpRequest();
		if ( request != null ) {
			HttpSession session = request.getSession(false);
			if ( session != null ) {
				session.setMaxInactiveInterval(interval);
			}
		}
	}
	  /**
	   * Depth-first search: containers are searched recursively in child order, and the first
	   * non-container child whose content object name equals the given name returns its navigation
	   * path. Containers are never matched by their own name. For /System holding folder F with
	   * child App, a search for App returns App's path after descending into F.
	   */
	  protected String findObjectWithNameInFolder(ContainerNode folder, String name) {
	        String containerObject = null;
	        List<NavigationNode> childNodes;
	        try {
	            childNodes = this._navigationService.getChildren(folder);
	            for (NavigationNode node : childNodes) {
	            	if ( node == null ) {
	            		continue;
	            	}
	                // 28 is the container (folder) object type
	                if (node.getObjectType() == 28L) {
	                    // A null result from a subfolder moves on to the next sibling rather than
	                    // ending the search.
	                    containerObject = findObjectWithNameInFolder((ContainerNode) (Object) node, name);
	                    if (containerObject != null) {
	                        return containerObject;
	                    }
	                    // continue to next container child
	                    continue;
	                }
	                else if (node.getContentObject().getName().equals(name)) {
	                    return node.getNavigationPath();
	                }
	            }
	        }
	        catch (ObjectNotFoundException e) {
	           // A missing folder ends the search at this level with null; at an inner level the
	           // caller then moves on to the next sibling.
	           this._logger.debug("unable to locate specified folder object", e);
	        }
	        return containerObject;
	    }
	    
	    private String getFullApplicationPath(String applicationName) {
	        String name = applicationName ;
	        //Get the system folder context
	        ContainerNode systemFolder = (ContainerNode) (Object) this._navigationService.getObjectByPath("/System", 28L);
	        // The search starts at the /System container, fetched with the same container type;
	        // null means no object with that name was found.
	        String containerObject = findObjectWithNameInFolder(systemFolder, name);
	        return containerObject;
	    }	    

}
