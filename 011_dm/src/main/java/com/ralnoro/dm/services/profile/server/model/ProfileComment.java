/*
 * A comment on a profile job as a Jackson bean: FileProfileCommentService reads and writes it
 * through these getters and setters in comments.json, sets its id on create and copies only its
 * text on update.
 */
package com.ralnoro.dm.services.profile.server.model;

import com.ralnoro.dm.services.profile.spi.model.IComment;

import java.util.Date;

/**
 * A comment on a profile job.
 */
public class ProfileComment implements IComment
{
	/**
	 * A random UUID string given by create; update and delete find comments by it.
	 */
	private String _id;
	private String _author;
	private Date _createdOn;
	private String _text;

	public String getId()
	{
		return _id;
	}

	public void setId(String id)
	{
		_id = id;
	}

	public String getAuthor()
	{
		return _author;
	}

	public void setAuthor(String author)
	{
		_author = author;
	}

	public Date getCreatedOn()
	{
		return _createdOn;
	}

	public void setCreatedOn(Date createdOn)
	{
		_createdOn = createdOn;
	}

	public String getText()
	{
		return _text;
	}

	public void setText(String text)
	{
		_text = text;
	}
}
