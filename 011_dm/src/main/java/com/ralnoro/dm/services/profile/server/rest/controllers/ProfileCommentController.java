package com.ralnoro.dm.services.profile.server.rest.controllers;

import com.ralnoro.dm.services.profile.server.model.ProfileComment;
import com.ralnoro.dm.services.profile.spi.IProfileCommentService;
import com.ralnoro.dm.services.profile.spi.model.IComment;
import com.ralnoro.svcs.authentication.helper.UserSessionFactory;
import com.ralnoro.svcs.dm.shared.util.IdentityUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for handling the comments associated with a job.
 * 
 */
@RequestMapping("/comments")
@Controller
public class ProfileCommentController
{
	private Logger _logger = LoggerFactory.getLogger(ProfileCommentController.class);

	@Autowired
	private IProfileCommentService _profileCommentService;

	@Autowired
	private UserSessionFactory usf;

	@Resource(name = "dmIdentityUtils")
	private IdentityUtils identityUtils;

	/**
	 * Get all the comments for the job.
	 * 
	 * @param jobId
	 *            the id of the job
	 * @return list of comments
	 */
	@RequestMapping(value = "/{jobId}", method = RequestMethod.GET)
	public @ResponseBody
	List<IComment> getComments(@PathVariable int jobId)
	{
		// The service result is copied into a new list, so the returned list is separate from the
		// collection the service returned.
		List<IComment> comments = new ArrayList<>();
		comments.addAll(_profileCommentService.find(jobId));
		return comments;
	}

	/**
	 * Create a new comment.
	 * 
	 * @param jobId
	 *            the id of the job
	 * @param comment
	 *            the comment
	 * @return the newly created comment
	 */
	@RequestMapping(value = "/{jobId}", method = RequestMethod.POST)
	public @ResponseBody
	ResponseEntity<IComment> createComment(@PathVariable int jobId, @RequestBody ProfileComment comment)
	{
		// Only a missing context is rejected here. The author name below comes from identityUtils,
		// not from this context.
		SecurityContext sc = SecurityContextHolder.getContext();
		if (null == sc)
		{
			_logger.debug("User not authorized.");
			return new ResponseEntity<IComment>((IComment) null, HttpStatus.UNAUTHORIZED);
		}

		String username = identityUtils.getUsername(usf, null, null);
		
		_logger.debug("Adding comment for user {}", username);
		// Author and creation time are always set on the server, overwriting any values sent in
		// the request body.
		comment.setAuthor(username);
		comment.setCreatedOn(new Date());

		// The service assigns the id. It is copied back so the 201 response carries the stored
		// comment's id.
		String id = _profileCommentService.create(jobId, comment);
		comment.setId(id);
		return new ResponseEntity<IComment>(comment, HttpStatus.CREATED);
	}

	/**
	 * Update an existing comment
	 * 
	 * @param jobId
	 *            the id of the job
	 * @param comment
	 *            the comment to update
	 * @return the updated comment
	 */
	@RequestMapping(value = "/{jobId}", method = RequestMethod.PUT)
	public @ResponseBody
	ResponseEntity<IComment> updateComment(@PathVariable int jobId, @RequestBody ProfileComment comment)
	{
		// The response echoes the request body as sent. Nothing is reloaded from the service after
		// the update.
		_profileCommentService.update(jobId, comment);
		return new ResponseEntity<IComment>(comment, HttpStatus.OK);
	}

	/**
	 * Delete a comment.
	 * 
	 * @param jobId
	 *            the id of the job
	 * @param commentId
	 *            the id of the comment to be deleted
	 * @return the response entity
	 */
	@RequestMapping(value = "/{jobId}/{commentId}", method = RequestMethod.DELETE)
	public @ResponseBody ResponseEntity<String> deleteComment(@PathVariable int jobId, @PathVariable String commentId)
	{
		// The 204 response has no body, so the client gets only the status.
		_profileCommentService.delete(jobId, commentId);
		return new ResponseEntity<String>(HttpStatus.NO_CONTENT);
	}
}
