package com.ralnoro.dm.services.profile.server.rest.controllers;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 *  Controller for the main view, i.e. profile.
 */
@Controller
public class ProfileController extends UIRestControllerBase
{
	/**
	 * Returns the root view for the application.
	 * 
	 * @param model
	 *            the model
	 * @param session
	 *            the session
	 * @return the page to render
	 */
	@RequestMapping(method = RequestMethod.GET)
	public String getIndex(Model model, HttpSession session)
	{
		// The servlet context is reached through the session. The model setup matches
		// TopLevelController; only the view name differs.
		ServletContext servletContext = session.getServletContext();
		populateModelWithApplicationInfo(model, servletContext);
		// This is a view name for the view resolver, not response text.
		return "profile";
	}
}
