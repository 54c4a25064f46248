package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.DataRemediationDAO;
import com.ralnoro.dm.remediation.model.RemediationUser;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Command to obtain remediation users
 */
public class GetRemediationUsersCommand extends AbstractCommand {

    private DataRemediationDAO _remediationDAO;
    private List<RemediationUser> _results;

    /**
     * Reads the remediation owners; on failure the result is null
     * 
     * @throws CommandException
     */
    @Override
    protected void run() throws CommandException {
        try {
            // Failures are swallowed. A null result means the owners could not be read, and no
            // exception is raised.
            _results = _remediationDAO.getRemediationOwners();
        } catch (Throwable t) {
            _results = null;
            Logger.getLogger(getClass()).log(Level.ERROR, "Unable to get remediation users", t);
        }
    }

    /**
     * get the results of the get users action
     * 
     * @return the remediation users, or null on failure
     */
    public List<RemediationUser> getResults() {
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
