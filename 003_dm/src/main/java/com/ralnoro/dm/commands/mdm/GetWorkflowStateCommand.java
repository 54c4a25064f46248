/*
 * Fetches the state map of one workflow id from the remediation DAO, which must be injected
 * through setRemediationDAO first. execute records the id and hands off to the inherited execute,
 * and run queries the DAO with the current principal.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.DataRemediationDAO;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Get the workflow state Map for a specific workflowId.
 * 
 */
public class GetWorkflowStateCommand extends AbstractCommand {

    private DataRemediationDAO _remediationDAO;
    private String workflowId;
    private Map<String, String> results;

    public GetWorkflowStateCommand execute(DfxPrincipal principal,
            String workflowId) throws CommandException {
        this.workflowId = workflowId;
        super.execute(principal);
        return this;
    }

    protected void run() throws CommandException {
        try {
            results = getRemediationDAO().getWorkflowState(getPrincipal(),
                    workflowId);
        } catch (Throwable t) {
            // Any failure is logged at ERROR level with the workflow id and then rethrown wrapping
            // the cause, so the id appears only in the log message.
            String msg = "Unable to determine workflow state for '" + workflowId + "'";
            Logger.getLogger(this.getClass()).log(Level.ERROR, msg, t);
            throw new CommandException(t);
        }
    }

    /**
     * Null until run has completed successfully.
     */
    public Map<String, String> getResults() {
        return results;
    }

    public DataRemediationDAO getRemediationDAO() {
        return _remediationDAO;
    }

    public void setRemediationDAO(DataRemediationDAO remediationDAO) {
        _remediationDAO = remediationDAO;
    }

}
