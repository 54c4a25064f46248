/*
 * Applies one element change to the issues of a remediation item. It passes the item id, element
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

public class UpdateRemediationItemIssuesCommand extends AbstractCommand {

	private RemediationDAO remediationDAO;
		
	private RemediationMetadata results;	
	private int itemId;
	private String element;
	private String newValue;
	private String modifiedBy;
	private List<Integer> issueIds;

	public UpdateRemediationItemIssuesCommand execute(final DfxPrincipal principal,
			final int itemId, final String element, final String newValue, final String modifiedBy, final List<Integer> issueIds) throws CommandException {
    		
    	this.itemId = itemId;
    	this.element = element;
    	this.newValue = newValue;
    	this.modifiedBy = modifiedBy;
    	this.issueIds = issueIds;
    	
		// Run the command
        super.execute(principal);

        // Return the command
        return this;
    }

	@Override
	protected void run() throws CommandException {
		// Arguments are passed by position, so their order must match the DAO method's parameter
		// order. Any Throwable, including a missing DAO, is logged at ERROR and rethrown as
		// CommandException with a localized message.
		try {
			this.results = this.remediationDAO.updateRemediationItemIssues(itemId, element, newValue, modifiedBy, issueIds, getDefaultLocale());
		} 
		catch (Throwable t) {
			String msg = Messages.msgUnableToUpdateRemediationItemIssues(getDefaultLocale());
			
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
