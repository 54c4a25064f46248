package com.ralnoro.dm.services.profile.server.rest.controllers;

import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.dm.services.profile.spi.IProfileExplorerService;
import com.ralnoro.dm.services.profile.spi.model.IProfileObject;
import com.ralnoro.svcs.dm.util.IExceptionDetailsFormatter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller to manage the lifecycle of the profile objects.
 */
@RequestMapping("/profileobjects")
@Controller
public class ProfileExplorerController
{
	private Logger _logger = LoggerFactory.getLogger(ProfileExplorerController.class);

	@Autowired
	private IProfileExplorerService _explorerService;

	@Autowired
	IExceptionDetailsFormatter _errorFormatter;

	/**
	 * Get all profile objects.
	 * 
	 * @return the list of profile objects
	 */
	@RequestMapping(value = "/", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<List<IProfileObject>> getAllProfileObjects()
	{
		// Any failure is logged at debug level and becomes a 500 with an empty body.
		// handleException below never builds the response for this endpoint.
		try
		{
			List<IProfileObject> objects = _explorerService.getProfileObjects();
			return new ResponseEntity<List<IProfileObject>>(objects, HttpStatus.OK);
		} 
		catch (Exception ex)
		{
			_logger.debug("Failed to get profile objects", ex);
			return new ResponseEntity<List<IProfileObject>>((List<IProfileObject>) null, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Delete a profile object.
	 * 
	 * @param jobId
	 *            the id of the profile object
	 * @return the response entity
	 */
	@RequestMapping(value = "/", method = RequestMethod.DELETE)
	public @ResponseBody ResponseEntity<?> deleteProfileObject(@RequestParam(value = "jobid") int jobId)
	{
		// Unlike the list read, a failure here is rethrown wrapped. handleException then builds
		// the 500 response with error details.
		try
		{
			_explorerService.deleteProfileObject(jobId);
			return new ResponseEntity<Void>(HttpStatus.NO_CONTENT);
		} 
		catch (Exception ex)
		{
			_logger.debug("Failed to delete profile object " + jobId, ex);
			throw new RuntimeException(ex);
		}
	}
	
	
	/**
	 * Delete several profile objects.
	 * 
	 * @param jobIds
	 *            the ids of the profile objects
	 * @return the response entity with the ids that were deleted
	 */
	@RequestMapping(value = "/jobs", method = RequestMethod.DELETE)
	public @ResponseBody ResponseEntity<?> deleteProfileObjects(@RequestBody List<Integer> jobIds)
	{
		// Each id is deleted on its own, and a failure only skips that id. The response still has
		// status 200 and lists only the ids that were deleted. For example, [1, 2, 3] with 2
		// failing returns [1, 3].
		List<Integer> results = new ArrayList<>();
		// Each element is unboxed outside the try, so a null element ends the loop and goes to
		// handleException.
		for (int jobId : jobIds)
		{
			try
			{
				_explorerService.deleteProfileObject(jobId);
				results.add(jobId);
			} 
			catch (Exception ex)
			{
				_logger.debug("Failed to delete profile object " + jobId, ex);
			}
		}

		return new ResponseEntity<List<Integer>>(results, HttpStatus.OK);
	}

	/**
	 * Handle the error and create an error response.
	 * 
	 * @param e
	 *            the exception to handle
	 * @return the created ResponseEntity
	 */
	@ExceptionHandler(Exception.class)
	private ResponseEntity<?> handleException(Exception e)
	{
		// Every exception thrown by this controller's handlers maps to HTTP 500 with error code
		// 500, message key "serverError_txt" and a fallback text.
		ResponseEntity<?> entity = createErrorResponse(e, HttpStatus.INTERNAL_SERVER_ERROR, 500, "serverError_txt", "Unable to process input");
		return entity;
	}

	/**
	 * Utility method to create an error response.
	 * 
	 * @param e
	 *            the exception
	 * @param httpStatus
	 *            the HTTP status for the response
	 * @param errorCode
	 *            the error code
	 * @param message
	 *            the message
	 * @param defaultMessage
	 *            the default message
	 * @return the created ResponseEntity
	 */
	private ResponseEntity<?> createErrorResponse(Exception e, HttpStatus httpStatus, int errorCode, String message, String defaultMessage)
	{
		// The formatter's output becomes the only entry in the details list.
		String stackTrace = _errorFormatter.getErrorDetails(e);
		List<String> details = new ArrayList<String>();
		details.add(stackTrace);
		return ErrorResponseFactory.newResponseEntity(httpStatus, errorCode, message, details, defaultMessage, null, null);
	}
}
