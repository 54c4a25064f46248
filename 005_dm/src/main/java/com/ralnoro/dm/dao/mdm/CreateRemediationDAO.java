/*
 * Talks to the remediation application's REST service and to the configuration and user info
 * services. Each REST call builds a fresh RestTemplate for the calling user. The REST base URL is
 * resolved on every call by finding the registered application whose name starts with the
 * remediation prefix. getRemediationOwners turns users holding the remediation capabilities into
 * RemediationUser objects. getConsoleUrl finds the console application's registered URL in the
 * same way.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.model.RemediationApplication;
import com.ralnoro.dm.remediation.model.RemediationTask;
import com.ralnoro.dm.remediation.model.RemediationUser;
import com.ralnoro.framework.commons.holders.ClientApplicationNameHolder;
import com.ralnoro.svcs.config.client.ApplicationRegistration;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.userinfo.client.UserInfoServiceInterface;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.HttpRequestWrapper;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class CreateRemediationDAO {

	private static final String SAS_DATA_REMEDIATION_PREFIX = "Data Remediation";

	private static final String SAS_MDM_PREFIX = "MDM";

    /**
     * Filled by Spring autowiring; used by the user lookups and by every URL resolution.
     */
    @Autowired
    private UserInfoServiceInterface userInfoService;

    @Autowired
    private ConfigurationServiceInterface configurationService;
	
	public RemediationApplication getApplication(final DfxPrincipal user) throws RestClientException {
	
		RestTemplate restTemplate = configureRestTemplate(user);
		
		// Fetches the application entry by its name under the REST base URL.
		RemediationApplication result = restTemplate.getForObject(getRemediationRestUrl() + "/applications/SAS MDM", RemediationApplication.class);
		
		return result;
	}

	public Integer createRemediationPackage(final DfxPrincipal user, final RemediationTask task) throws RestClientException {
	
		RestTemplate restTemplate = configureRestTemplate(user);
		
		// Posts the task to the groups resource and returns only the id of the task the service
		// sends back.
		RemediationTask result = restTemplate.postForObject(getRemediationRestUrl() + "/groups", task, RemediationTask.class);
		
		return result.getId();
	}
	
	/**
	 * Builds a new template on every call with one interceptor. For each request it joins the
	 * user's id and password with a colon, Base64-encodes them as UTF-8 into a Basic credential on
	 * a wrapper of the request, and then passes the request and body on.
	 */
	private RestTemplate configureRestTemplate(final DfxPrincipal user) {
		RestTemplate restTemplate = new RestTemplate();
		
		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
        interceptors.add(new ClientHttpRequestInterceptor() {
           
        	@Override
        	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
                    throws IOException {
                HttpRequestWrapper requestWrapper = new HttpRequestWrapper(request);
                
                String credentials = user.getUserId() + ":" + user.getPassword();
                credentials = Base64.encodeBase64String(credentials.getBytes(Charset.forName("UTF-8")));
                
                requestWrapper.getHeaders().set("Authorization", "Basic " + credentials);

                return execution.execute(request, body);
            }
        });
        restTemplate.setInterceptors(interceptors);
        
        return restTemplate;
	}
	
    private List<String> getCapabilities() throws Exception {
       
    	// A new list on each call holding the three capabilities that owners are looked up by.
    	List<String> capabilities = new ArrayList<String>();
        capabilities.add("IssueAdministration");
        capabilities.add("IssueManagement");
        capabilities.add("ViewApplication");
        
        return capabilities;
    }

    private Map<String, String> getRemedationUsers() throws Exception {
        // if we have more than one app with the prefix, we'll need to figure out a different way to do this
    	ClientApplicationNameHolder.set(getAppName(SAS_DATA_REMEDIATION_PREFIX));
        // Sets the client application name holder to the remediation application's name before
        // calling the user info service. In the returned map, keys become owner names and values
        // become display names.
        return userInfoService.getCapableUsers(getCapabilities());

    }

    public List<RemediationUser> getRemediationOwners() throws Exception {
    	List<RemediationUser> owners = new ArrayList<RemediationUser>();
        
    	for (Map.Entry<String, String> user : getRemedationUsers().entrySet()) {
    		RemediationUser owner = new RemediationUser();
        	owner.displayName = user.getValue();
        	owner.name = user.getKey();
        	
        	owners.add(owner);
    	}
    	
        return owners;
    }
	
	
	protected String getRemediationRestUrl() {
        // if we have more than one app with the prefix, we'll need to figure out a different way to do this
        String remediationAppName = getAppName(SAS_DATA_REMEDIATION_PREFIX);
        ApplicationRegistration remediationReg = this.configurationService.getRegistration(remediationAppName);

        String remediationUrl = remediationReg.getUrl();
        // Adds a slash only when it is missing, so the result is the registered URL, exactly one
        // slash, then rest.
        if (!remediationUrl.endsWith("/")) {
        	remediationUrl += "/";
        }
        
    	return remediationUrl + "rest";
	}
	
    public String getConsoleUrl() {
    	List<String> appNames = this.configurationService.getApplicationNames();

        // We want the console application itself, not its home page
        for (String app : appNames) {
            // Takes the first name with the console prefix whose lower-case form does not contain
            // home page. The URL is returned with a trailing slash.
            if (app.startsWith("Data Management Cnsle") && !app.toLowerCase().contains("home page")) {
                ApplicationRegistration consoleReg = this.configurationService
                        .getRegistration(app);
                String consoleUrl = consoleReg.getUrl();

                if (!consoleUrl.endsWith("/")) {
                    consoleUrl += "/";
                }

                return consoleUrl;
            }
        }

        // Reached only when no registered name passes the test above.
        throw new IllegalStateException(
                "This SAS Installation does not have a DM Console application installed.");
    }

    /*
     * Given a prefix, return the app name
     * Prefix must be unique.
     */
    protected String getAppName(final String prefix) {
        List<String> appNames = this.configurationService.getApplicationNames();

        // We want prefix + any number of characters.
        for (String app : appNames) {
            // The first match wins, in the order the configuration service lists names. Names
            // containing rest in any case are skipped even when they carry the prefix. If nothing
            // matches, an IllegalStateException is thrown.
            if (app.startsWith(prefix) && !app.toLowerCase().contains("rest")) {
                return app;
            }
        }

        throw new IllegalStateException("This SAS Installation does not have an application with prefix='" + prefix
                + "' installed.");
    }

}
