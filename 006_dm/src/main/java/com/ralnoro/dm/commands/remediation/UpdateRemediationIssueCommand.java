/*
 * Updates a remediation issue from a caller-built map of named inputs, hands the map to the
 * injected DAO and keeps the map the DAO returns. execute stores the inputs and returns this
 * command for chaining.
 */
package com.ralnoro.dm.commands.remediation;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.dao.RemediationDAO;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class UpdateRemediationIssueCommand extends AbstractCommand {

	private RemediationDAO remediationDAO;
		
	private Map<String, Object> results;	
	private Map<String, Object> inputs;

	public UpdateRemediationIssueCommand execute(final DfxPrincipal principal,
			final Map<String, Object> inputs) throws CommandException {
    		
    	this.inputs = inputs;
    	
		// Run the command
        super.execute(principal);

        // Return the command
        return this;
    }

	@Override
	protected void run() throws CommandException {
		try {
			// This adds the default locale to the caller's own map under the key "locale" and
			// overwrites any value already there. A null or unmodifiable map fails here and is
			// reported as CommandException.
			inputs.put("locale", getDefaultLocale());
			this.results = this.remediationDAO.updateRemediationIssue(inputs);
		} 
		catch (Throwable t) {
			String msg = Messages.msgUnableToUpdateRemediationIssue(getDefaultLocale());
			
			Logger.getLogger(getClass()).log(Level.ERROR, msg, t);
			throw new CommandException(msg, t);
		}
		
	}
	
	public Map<String, Object> getResults() {
		return results;
	}

	public RemediationDAO getRemediationDAO() {
		return remediationDAO;
	}

	public void setRemediationDAO(RemediationDAO remediationDAO) {
		this.remediationDAO = remediationDAO;
	}

	
}
