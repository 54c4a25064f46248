package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.DataRemediationDAO;
import com.ralnoro.dm.remediation.model.RemediationApplication;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Command to get the remediation application
 */
public class GetRemediationCommand extends AbstractCommand {

    private DataRemediationDAO _remediationDAO;
    private RemediationApplication _results;

    /**
     * Reads the remediation application; on failure the result is null
     * 
     * @throws CommandException
     */
    @Override
    protected void run() throws CommandException {
        try {
            // Failures are swallowed. Callers see only a null result and never a CommandException.
            _results = _remediationDAO.getApplication(getPrincipal());
        } catch (Throwable t) {
            _results = null;
            Logger.getLogger(getClass()).log(Level.ERROR, "Unable to get remediation application", t);
        }
    }

    /**
     * get the results of the get application action
     * 
     * @return the remediation application, or null on failure
     */
    public RemediationApplication getResults() {
        return _results;
    }

    /**
     * Get the data remediation DAO used to perform remediation actions
     * 
     * @return the remediationDAO
     */
    public DataRemediationDAO getRemediationDAO() {
        return _remediationDAO;
    }

    /**
     * Set the data remediation DAO used to perform remediation actions
     * 
     * @param remediationDAO the remediationDAO
     */
    public void setRemediationDAO(DataRemediationDAO remediationDAO) {
        this._remediationDAO = remediationDAO;
    }
}
