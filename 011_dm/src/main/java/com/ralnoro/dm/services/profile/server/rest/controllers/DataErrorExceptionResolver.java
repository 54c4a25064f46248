package com.ralnoro.dm.services.profile.server.rest.controllers;

import com.ralnoro.svcs.exceptions.MutatedException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.AbstractHandlerExceptionResolver;

/**
 * Catches data errors and removes the information
 *  used by clients to reveal table and column
 *  names.
 */
public class DataErrorExceptionResolver extends AbstractHandlerExceptionResolver {

	private Logger logger = LoggerFactory.getLogger(getClass());

	
	/**
	 * Return HTTP 500 if the error is a data related error
	 */
	@Override
	protected ModelAndView doResolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		
		// A null exception fails every instanceof test, so only the getCause branch needs the
		// explicit null guard. A wrapped DataAccessException is caught one level down only, not
		// deeper.
		try {
			// check if we can see an exception by looking at the class
			if (ex instanceof DataAccessException
						|| ex instanceof MutatedException
						|| (ex != null
								&& ex.getCause() instanceof DataAccessException)) {
				
				logger.debug("Removed content from error {} before returning response. Original message: {}", ex.getClass(), ex.getMessage());
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				// An empty ModelAndView marks the exception as handled. The error status is
				// already written, so no view is rendered.
				return new ModelAndView();
			}
		}
		catch(IOException e) {
			// the error could not be sent; leave the exception unresolved
		}
		
		// Returning null passes the exception on to the next resolver. This also happens when
		// sendError fails.
		return null;
	}

	


}
