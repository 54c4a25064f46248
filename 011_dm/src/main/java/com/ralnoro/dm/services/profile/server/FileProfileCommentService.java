package com.ralnoro.dm.services.profile.server;

import com.ralnoro.dm.services.profile.server.model.ProfileComment;
import com.ralnoro.dm.services.profile.spi.IProfileCommentService;
import com.ralnoro.dm.services.profile.spi.model.IComment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the comments of each profile job in the comments.json file of the job's folder (see
 * {@link AbstractFileProfileService}), as a JSON array of comments.
 */
public class FileProfileCommentService extends AbstractFileProfileService implements IProfileCommentService
{
	private static final String COMMENTS_FILE = "comments.json";

	/**
	 * Each method reads the whole file and writes it back. Synchronizing on this instance keeps
	 * concurrent changes made through it from overwriting each other.
	 */
	@Override
	public synchronized Collection<? extends IComment> find(int jobId)
	{
		return readComments(jobId);
	}

	/**
	 * Gives the comment a new id and stores it.
	 */
	@Override
	public synchronized String create(int jobId, ProfileComment comment)
	{
		List<ProfileComment> comments = readComments(jobId);
		// Any id the caller set is replaced, and the caller's object carries the new id
		// afterwards.
		comment.setId(UUID.randomUUID().toString());
		comments.add(comment);
		writeComments(jobId, comments);
		return comment.getId();
	}

	/**
	 * Changes the text of the stored comment; its author and creation date stay.
	 * 
	 * @throws IllegalArgumentException if the job has no comment with that id
	 */
	@Override
	public synchronized void update(int jobId, ProfileComment comment)
	{
		List<ProfileComment> comments = readComments(jobId);
		for (ProfileComment stored : comments)
		{
			if (stored.getId().equals(comment.getId()))
			{
				// Only the text is copied, so the stored author and creation date stay as they
				// were.
				stored.setText(comment.getText());
				writeComments(jobId, comments);
				return;
			}
		}
		throw new IllegalArgumentException("No comment " + comment.getId() + " on profile job " + jobId);
	}

	/**
	 * An unknown id changes nothing and throws nothing, unlike update.
	 */
	@Override
	public synchronized void delete(int jobId, String commentId)
	{
		List<ProfileComment> comments = readComments(jobId);
		for (ProfileComment stored : comments)
		{
			if (stored.getId().equals(commentId))
			{
				// Returning right after the removal keeps the loop's iterator from seeing the
				// changed list.
				comments.remove(stored);
				writeComments(jobId, comments);
				return;
			}
		}
	}

	private List<ProfileComment> readComments(int jobId)
	{
		File file = new File(getJobFolder(jobId), COMMENTS_FILE);
		// With no comments file, a job has no comments; the first create writes the file.
		if (!file.isFile())
			return new ArrayList<ProfileComment>();
		// Arrays.asList is fixed-size, so it is copied to allow add and remove.
		return new ArrayList<ProfileComment>(Arrays.asList(read(file, ProfileComment[].class)));
	}

	/**
	 * Writes the comments into the job's folder, which must exist.
	 */
	private void writeComments(int jobId, List<ProfileComment> comments)
	{
		File file = new File(getJobFolder(jobId), COMMENTS_FILE);
		try
		{
			_mapper.writeValue(file, comments);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Cannot write " + file, e);
		}
	}
}
