package com.ralnoro.dm.services.session.spi.model;

/**
 * Third-party web link service DTO.
 * 
 */
public class DMThirdPartyLink
{
	/**
	 * Third-party link label.
	 */
	public String label;

	/**
	 * Third-party link url.
	 */
	public String url;

	/**
	 * Constructor.
	 */
	public DMThirdPartyLink()
	{
	}

	/**
	 * Constructor.
	 * 
	 * @param linkUrl
	 *            The link url.
	 */
	public DMThirdPartyLink(String linkUrl) 
	{
		// With only a URL, the URL also serves as the label.
		label = linkUrl;
		url = linkUrl;
	}

	/**
	 * Constructor.
	 * 
	 * @param linkLabel
	 *            The label of the link.
	 * @param linkUrl
	 *            The url of the link.
	 */
	public DMThirdPartyLink(String linkLabel, String linkUrl) 
	{
		// Argument order is label first, then URL; RegisteredApplication relies on this order when
		// parsing.
		label = linkLabel;
		url = linkUrl;
	}
}
