/*
 * Saves an issue interface definition, made of a URL plus a map of string settings, through the
 * injected DAO. execute stores both values in fields before calling the inherited execute, so they
 * are in place when run passes them on.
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

public class SaveRemediationIssueInterfaceCommand extends AbstractCommand {

	private RemediationDAO remediationDAO;

	private String url;
	private Map<String, String> map;

	private boolean results;

	public SaveRemediationIssueInterfaceCommand execute(final DfxPrincipal principal, final String url,
    		final Map<String, String> map) throws CommandException {
    	
    	this.url = url;
    	this.map = map;
    	       
		// run the command
        super.execute(principal);
        return this;
    }
	
	/**
	 * Unlike the other update commands here, a failure is not rethrown: the error is logged and
	 * results becomes false. Callers must therefore check getResults rather than catch
	 * CommandException.
	 */
	@Override
	protected void run() throws CommandException {
		try {
			results = remediationDAO.saveIssueInterface(url, map);
		} 
		catch (Throwable t) {
			String msg = Messages.msgUnableToSaveIssue(getDefaultLocale());
			Logger.getLogger(getClass()).log(Level.ERROR, msg, t);
			results = false;
		}
	}

	public Boolean getResults() { 
		return results;
	}
	
	public RemediationDAO getRemediationDAO() {
		return remediationDAO;
	}
 	
	public void setRemediationDAO(RemediationDAO remediationDAO) {
		this.remediationDAO = remediationDAO;
	}
	
}
