/*
 * Fetches the remediation application for the current principal through the remediation DAO.
 * Failures are not thrown: run logs them at error level and leaves the result null. A null from
 * getResults can therefore mean either a failure or a null returned by the DAO.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.CreateRemediationDAO;
import com.ralnoro.dm.remediation.model.RemediationApplication;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GetRemediationCommand extends AbstractCommand {

    // collaborators
    private CreateRemediationDAO _remediationDAO = null;

    // results
    private RemediationApplication _results;


    //
    // Lifecycle Management
    //

    public GetRemediationCommand() {}

    //
    // AbstractCommand API
    //

    protected void run() throws CommandException {

        try {

            // The principal is the only input. The class defines no execute of its own, so the
            // command is started through the inherited one.
            _results = _remediationDAO.getApplication(getPrincipal());

        } catch (Throwable t) {
            // The result is reset so that a value from an earlier run is not returned after a
            // failure.
            _results = null;
            Logger.getLogger(getClass()).log( Level.ERROR,  "Unable to get remediation application", t);
        }
    }

    /**
     * Return the result of execution.
     *
     * @return the result of execution.
     */
    public RemediationApplication getResults() {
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
