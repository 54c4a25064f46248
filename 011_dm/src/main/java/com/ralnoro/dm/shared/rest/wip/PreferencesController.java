/*
 * Serves one user's preferences over REST. A PUT stores a single key and value from the request
 * body, and a GET with one or more name parameters returns the stored values for those names. Each
 * handler first calls the inherited checkUser with the path's user id, so a missing authentication
 * or a different user ends in the parent's 401 or 403 handler before the preferences service is
 * called. Both handlers hand storage and lookup to the injected admin service.
 */
package com.ralnoro.dm.shared.rest.wip;

import com.ralnoro.svcs.prefs.client.SASPreferencesAdmin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value = "/users/{userId}/preferences")
/**
 * This class represents the preferences subresource REST service
 */
public class PreferencesController extends AbstractUserController {
	
	/**
	 * Set by Spring through the qualified setter below; neither handler checks it for null.
	 */
	private SASPreferencesAdmin preferenceAdminService;
	
	@Autowired
	@Qualifier("dmPropBackPreferencesService")
	public void setPreferenceAdminService(
			SASPreferencesAdmin preferenceAdminService) {
		this.preferenceAdminService = preferenceAdminService;
	}

	/**
	 * This method creates or edits an existing preference. This assumes there is only one preference value.
	 * 
	 * @param userId
	 * @param preferenceData
	 * @return
	 */
	@RequestMapping(method = RequestMethod.PUT)
	public ResponseEntity<String> updateUserPreferences(@PathVariable String userId, @RequestBody PreferenceData preferenceData) {
		
		// Must come first, so that an unauthenticated or mismatched caller throws before anything
		// is written.
		checkUser(userId);
		
		// The single body item is wrapped in a list so the shared conversion yields a one-entry
		// map for the service.
		List<PreferenceData> myList = new ArrayList<PreferenceData>();
		myList.add(preferenceData);
		Map<String, String> prefMap = fromPrefList(myList);
		preferenceAdminService.setPreferences(userId, prefMap);
		
		// On success the response is 204 with an empty body.
		return new ResponseEntity<String>(HttpStatus.NO_CONTENT);
	}
	
	private Map<String, String> fromPrefList(Collection<PreferenceData> prefs) {
		
		// If two entries share a key, HashMap.put keeps the later value.
		Map<String, String> prefMap = new HashMap<>(prefs.size());
		
		for (PreferenceData pref : prefs) {
			
			prefMap.put(pref.getKey(), pref.getValue());
		}
		
		return prefMap;
	}
	
	/**
	 * This method gets a list of requested preferences.
	 * 
	 * @param userId
	 * @param names
	 * @return
	 */
	@RequestMapping(method = RequestMethod.GET, params={"name"})
	public ResponseEntity<List<PreferenceData>> getSelectedUserPreferences(@PathVariable String userId, @RequestParam("name") Set<String> names) {
		
		checkUser(userId);
		
		Map<String, String> prefs = preferenceAdminService.getPreferences(userId, names, Collections.<String, String>emptyMap());
		
		List<PreferenceData> prefList = new ArrayList<>(names.size());
		
		// The loop runs over the requested names, so names with no stored value are dropped:
		// asking for a and b when only a is set returns one entry.
		for (String name : names) {
			
			String val = prefs.get(name);
			
			if (null != val) {
				
				prefList.add(new PreferenceData(name, val));
			}
		}
		
		return new ResponseEntity<List<PreferenceData>>(prefList, HttpStatus.OK);
	}
}
