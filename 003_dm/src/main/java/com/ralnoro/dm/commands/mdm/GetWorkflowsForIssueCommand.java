/*
 * Lists workflow names for a subject area and issue type through the remediation DAO, which must
 * be injected first. execute records both keys and hands off to the inherited execute. run queries
 * the DAO with the current principal, and getResults stays null until that query returns.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.DataRemediationDAO;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Get all workflow names for a given subject area and issueType.
 * 
 */
public class GetWorkflowsForIssueCommand extends AbstractCommand {

    private DataRemediationDAO _remediationDAO;
    private String subjectArea;
    private String issueType;
    private List<String> workflowNames;

    public GetWorkflowsForIssueCommand execute(DfxPrincipal principal,
            String subjectArea, String issueType) throws CommandException {
        this.subjectArea = subjectArea;
        this.issueType = issueType;
        super.execute(principal);
        return this;
    }

    protected void run() throws CommandException {
        try {
            workflowNames = getRemediationDAO().getWorkflowsForIssue(
                    getPrincipal(), subjectArea, issueType);
        } catch (Throwable t) {
            // Failures are logged at ERROR level and rethrown wrapping the cause; the log message
            // names neither the subject area nor the issue type.
            String msg = "Unable to enumerate workflow names";
            Logger.getLogger(this.getClass()).log(Level.ERROR, msg, t);
            throw new CommandException(t);
        }
    }

    public List<String> getResults() {
        return workflowNames;
    }

    public DataRemediationDAO getRemediationDAO() {
        return _remediationDAO;
    }

    public void setRemediationDAO(DataRemediationDAO remediationDAO) {
        _remediationDAO = remediationDAO;
    }

}
