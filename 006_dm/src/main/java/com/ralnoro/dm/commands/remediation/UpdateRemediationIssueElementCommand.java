/*
 * Updates a single named element of one remediation issue by packing the issue id, element name,
 * new value and modifier into a map for the injected DAO. execute stores the arguments in fields,
 * then calls the inherited execute and returns this command so getResults can be read.
 */
package com.ralnoro.dm.commands.remediation;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.dao.RemediationDAO;
import com.ralnoro.dm.remediation.model.RemediationMetadata;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class UpdateRemediationIssueElementCommand extends AbstractCommand {

	private RemediationDAO remediationDAO;
		
	private RemediationMetadata results;	
	private int issueId;
	private String element;
	private String newValue;
	private String modifiedBy;
	/**
	 * Created once per command instance and reused. Each run overwrites the same six keys, so
	 * repeated runs do not pile up stale entries.
	 */
	private Map<String, Object> inputs = new HashMap<String, Object>();

	public UpdateRemediationIssueElementCommand execute(final DfxPrincipal principal,
			final int issueId, final String element, final String newValue, final String modifiedBy) throws CommandException {
    		
    	this.issueId = issueId;
    	this.element = element;
    	this.newValue = newValue;
    	this.modifiedBy = modifiedBy;
    	
		// Run the command
        super.execute(principal);

        // Return the command
        return this;
    }

	@Override
	protected void run() throws CommandException {
		try {
			
			inputs.put("issueId", issueId);
			inputs.put("element", element);
			inputs.put("newValue", newValue);
			inputs.put("modifiedBy", modifiedBy);
			// apiUpdate is fixed at false in this command, and issueId was autoboxed to an Integer
			// when it was put above.
			inputs.put("apiUpdate", false);
			inputs.put("locale", getDefaultLocale());
			this.results = this.remediationDAO.updateRemediationIssueElement(inputs);
		} 
		catch (Throwable t) {
			String msg = Messages.msgUnableToUpdateRemediationIssue(getDefaultLocale());
			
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
