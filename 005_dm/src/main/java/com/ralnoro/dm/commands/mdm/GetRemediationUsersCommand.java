/*
 * Fetches the list of remediation owners through the remediation DAO. Errors are logged at error
 * level instead of thrown, and the result is left null. getResults therefore returns null after
 * any failure.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.CreateRemediationDAO;
import com.ralnoro.dm.remediation.model.RemediationUser;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GetRemediationUsersCommand extends AbstractCommand {

    // collaborators
    private CreateRemediationDAO _remediationDAO = null;

    // results
    private List<RemediationUser> _results;


    //
    // Lifecycle Management
    //

    public GetRemediationUsersCommand() {}

    //
    // AbstractCommand API
    //

    protected void run() throws CommandException {

        try {
            // Unlike GetRemediationCommand, no principal is passed to the DAO here.
            _results = _remediationDAO.getRemediationOwners();

        } catch (Throwable t) {
            // The result is reset so that a list from an earlier run is not returned after a
            // failure.
            _results = null;
            Logger.getLogger(getClass()).log( Level.ERROR,  "Unable to get remediation users", t);
        }

    }

    /**
     * Return the result of execution.
     *
     * @return the result of execution.
     */
    public List<RemediationUser> getResults() {
        return _results;
    }


    //
    // Accessors and mutators
    //

    public CreateRemediationDAO getRemediationDAO(){
        return _remediationDAO;
    }
    /**
     * run calls this DAO directly, so it is set before the command runs.
     */
    public void setRemediationDAO( CreateRemediationDAO remediationDAO){
        _remediationDAO = remediationDAO;
    }

}
