/*
 * Answers GET requests by filling the model with application, user and site details through the
 * inherited helper, then naming the "index" view to render.
 */
package com.ralnoro.dm.services.profile.server.rest.controllers;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Controller for the top level index view.
 */
@Controller
public class TopLevelController extends UIRestControllerBase
{
	@RequestMapping(method = RequestMethod.GET)
	public String getIndex(Model model, HttpSession session)
	{
		ServletContext servletContext = session.getServletContext();
		// The servlet context supplies the display name, the application-name init parameter and
		// the manifest that the helper reads.
		populateModelWithApplicationInfo(model, servletContext);
		return "index";
	}
}
