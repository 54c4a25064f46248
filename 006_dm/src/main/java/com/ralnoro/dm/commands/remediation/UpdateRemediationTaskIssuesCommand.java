/*
 * Applies one element change to the issues of a remediation task. It passes the task id, element
 * name, new value, modifier and list of issue ids straight to the injected DAO along with the
 * default locale. execute stores every argument in fields before calling the inherited execute and
 * returns this command so the caller can read the resulting RemediationMetadata.
 */
package com.ralnoro.dm.commands.remediation;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.dao.RemediationDAO;
import com.ralnoro.dm.remediation.model.RemediationMetadata;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class UpdateRemediationTaskIssuesCommand extends AbstractCommand {

	private RemediationDAO remediationDAO;
		
	private RemediationMetadata results;	
	private int taskId;
	private String element;
	private String newValue;
	private String modifiedBy;
	private List<Integer> issuesIds;

	public UpdateRemediationTaskIssuesCommand execute(final DfxPrincipal principal,
			final int taskId, final String element, final String newValue, final String modifiedBy, final List<Integer> issuesIds) throws CommandException {
    		
    	this.taskId = taskId;
    	this.element = element;
    	this.newValue = newValue;
    	this.modifiedBy = modifiedBy;
    	this.issuesIds = issuesIds;
    	
		// Run the command
        super.execute(principal);

        // Return the command
        return this;
    }

	@Override
	protected void run() throws CommandException {
		try {
			// The DAO call takes its arguments by position, so order matters, and the issue id
			// list is passed through as given, including when it is null. Failures are logged and
			// rethrown with a localized message.
			this.results = this.remediationDAO.updateRemediationTaskIssues(taskId, element, newValue, modifiedBy, issuesIds, getDefaultLocale());
		} 
		catch (Throwable t) {
			String msg = Messages.msgUnableToUpdateRemediationPackageIssues(getDefaultLocale());
			
			Logger.getLogger(getClass()).log(Level.ERROR, msg, t);
			throw new CommandException(msg, t);
		}
		
	}
	
	public RemediationMetadata getResults() {
		return results;
	}

	public RemediationDAO getRemediationDAO() {
		return remediationDAO;
	}

	public void setRemediationDAO(RemediationDAO remediationDAO) {
		this.remediationDAO = remediationDAO;
	}

	
}
