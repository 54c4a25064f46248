package com.ralnoro.dm.commands.workflow;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.dao.RemediationDAO;
import com.ralnoro.dm.workflow.dao.WorkflowDAO;
import com.ralnoro.dm.workflow.model.WorkListDetails;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Command that invokes the DAO to return the work list for the given workflow ids,
 * falling back to the issue workflow ids when none are given.
 */
public class GetWorkListCommand extends AbstractCommand {

    private WorkflowDAO workflowDAO;
    private RemediationDAO remediationDAO;

    private List<WorkListDetails> results;

    private List<String> id;

    public GetWorkListCommand execute(DfxPrincipal principal, List<String> id) throws CommandException {
        // A null or empty list means "use the issue workflow ids" inside run().
        this.id = id;
        super.execute(principal);
        return this;
    }

    @Override
    protected void run() throws CommandException {
        try {
            // When the issue lookup also yields nothing, id stays null or empty; a null id yields an
            // empty work list.
            if (id == null || id.size() == 0) {
                List<String> workflowIds = remediationDAO.getIssueWorkflowIds();

                if (workflowIds != null && workflowIds.size() > 0) {
                    // Copies into a new list so the DAO's returned list is never modified through
                    // id.
                    id = new ArrayList<String>();
                    id.addAll(workflowIds);
                }
            }

            // getUserTaskWorkList iterates id directly, so it is only called with a non-null list.
            if (id == null) {
                results = new ArrayList<WorkListDetails>();
            } else {
                results = workflowDAO.getUserTaskWorkList(id);
            }
          
        } catch (Throwable t) {
            Logger.getLogger(getClass()).error(t);
            throw new CommandException(t.getMessage(), t);
        }
    }

    public List<WorkListDetails> getResults() {
        return this.results;
    }

    public WorkflowDAO getWorkflowDAO() {
        return workflowDAO;
    }

    public void setWorkflowDAO(WorkflowDAO workflowDAO) {
        this.workflowDAO = workflowDAO;
    }

    public RemediationDAO getRemediationDAO() {
        return remediationDAO;
    }

    public void setRemediationDAO(RemediationDAO remediationDAO) {
        this.remediationDAO = remediationDAO;
    }
}
