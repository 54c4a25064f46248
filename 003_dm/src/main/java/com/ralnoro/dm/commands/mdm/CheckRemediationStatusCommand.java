/*
 * Reports whether a record is under remediation. It loads the remediation items for an entity type
 * and key, counts the issues that are neither closed nor rejected, and builds a
 * RemediationReference from the console URL, the first open issue's id and a localized link text.
 * Failures are logged at error level and swallowed rather than thrown.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.DataRemediationDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.RemediationReference;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.model.RemediationIssue;
import com.ralnoro.dm.remediation.model.RemediationItem;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CheckRemediationStatusCommand extends AbstractCommand {
	private DataRemediationDAO _remediationDAO;
	
	private EntityTypeDTO entityType;
	private String key;
	
	private RemediationReference ref;
	
	private String message;
	private String issueId;

	public CheckRemediationStatusCommand execute(DfxPrincipal principal, EntityTypeDTO type, String key) throws CommandException {
		this.entityType = type;
		this.key = key;
		
		super.execute(principal);
		
		return this;
	}

	@Override
	protected void run() throws CommandException {
		try {
			List<RemediationItem> items = getRemediationDAO().getItem(getPrincipal(), entityType.getType(), key);
			String issueName = null;
			
			int openIssueCount = 0;
			// Status checks ignore case, so CLOSED or Rejected also count as finished. The first
			// open issue found supplies the name and id; for statuses open, closed and review the
			// count is 2 and the name comes from the open one.
			if (null != items && 0 < items.size()) {
				for (RemediationItem item: items) {
					for (RemediationIssue i: item.getIssues()) {
						if (!"closed".equalsIgnoreCase(i.getStatus()) && !"rejected".equalsIgnoreCase(i.getStatus())) {
							openIssueCount++;
							if (null == issueName) {
								issueName = i.getName();
								issueId = Integer.toString(i.getId());
							}
						}
					}
				}
			}
			
			// The text is null when nothing is open; one open issue gives the single-issue
			// message, and more give the multiple-issue message with the count.
			message = (null == issueName || 0 == openIssueCount ? null : 
				(1 == openIssueCount ? Messages.msgItemInRemediationSingleIssue(issueName, getDefaultLocale()) 
										: Messages.msgItemInRemediationMultipleIssue(issueName, openIssueCount, getDefaultLocale())));
			
			ref = new RemediationReference();
			ref.setConsoleURL(this.getRemediationDAO().getConsoleUrl());
			ref.setIssueId(issueId);
			ref.setLinkText(message);
		} catch (Throwable t) {
			message = null;
			String msg = "Unable to check status of record";
			Logger.getLogger(getClass()).log(Level.ERROR, msg, t);
		}
	}
	
	/**
	 * On a fresh instance, a failure before the reference is built leaves this null.
	 */
	public RemediationReference getResults() {
		return this.ref;
	}

	// Getters and Setters
	public DataRemediationDAO getRemediationDAO() {
		return _remediationDAO;
	}

	public void setRemediationDAO(DataRemediationDAO remediationDAO) {
		this._remediationDAO = remediationDAO;
	}
}
