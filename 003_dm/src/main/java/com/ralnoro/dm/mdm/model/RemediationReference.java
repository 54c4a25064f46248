package com.ralnoro.dm.mdm.model;

/**
 * A reference to an external context for data quality issues encountered in the entity
 * 
 */
public class RemediationReference {

	/**
	 * The URL to the external console/application to remediate the issue.
	 */
	private String consoleURL;

	/**
	 * The short label for the link.
	 */
	private String linkText;

	/**
	 * The unique identifier known both to the caller and the remote application.
	 */
	private String issueId;

	/**
	 * @return the consoleURL
	 */
	public String getConsoleURL() {
		// The link target for remediating the issue; no format is enforced here.
		return consoleURL;
	}

	/**
	 * @param consoleURL
	 *            the consoleURL to set
	 */
	public void setConsoleURL(String consoleURL) {
		this.consoleURL = consoleURL;
	}

	/**
	 * @return the linkText
	 */
	public String getLinkText() {
		// The short text shown for the console link.
		return linkText;
	}

	/**
	 * @param linkText
	 *            the linkText to set
	 */
	public void setLinkText(String linkText) {
		this.linkText = linkText;
	}

	/**
	 * @return the issueId
	 */
	public String getIssueId() {
		// The issue id must match on both sides, since the caller and the remote console look up
		// the same issue with it.
		return issueId;
	}

	/**
	 * @param issueId
	 *            the issueId to set
	 */
	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

}
