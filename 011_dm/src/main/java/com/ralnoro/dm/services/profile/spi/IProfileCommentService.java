package com.ralnoro.dm.services.profile.spi;

import com.ralnoro.dm.services.profile.server.model.ProfileComment;
import com.ralnoro.dm.services.profile.spi.model.IComment;

import java.util.Collection;

/**
 * Keeps the comments of each profile job.
 */
public interface IProfileCommentService
{
	/**
	 * @param jobId the id of the job
	 * @return the comments of the job, oldest first
	 */
	Collection<? extends IComment> find(int jobId);

	/**
	 * Adds a comment to a job.
	 * 
	 * @param jobId the id of the job
	 * @param comment the comment
	 * @return the id given to the comment
	 */
	String create(int jobId, ProfileComment comment);

	/**
	 * Changes the text of the comment with the id of the given one.
	 * 
	 * @param jobId the id of the job
	 * @param comment the comment with its id and new text
	 */
	void update(int jobId, ProfileComment comment);

	/**
	 * Deletes a comment.
	 * 
	 * @param jobId the id of the job
	 * @param commentId the id of the comment
	 */
	void delete(int jobId, String commentId);
}
