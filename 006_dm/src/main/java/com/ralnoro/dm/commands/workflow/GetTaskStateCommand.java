/*
 * Reads the state of one workflow task through WorkflowDAO.getTaskState and holds the text for
 * getResults. The DAO comes in through setWorkflowDAO. The task id comes from execute, which
 * stores it before passing the principal on. A task the service does not know comes back as
 * "NOT_FOUND". Any error is logged and rethrown as a CommandException.
 */
package com.ralnoro.dm.commands.workflow;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.workflow.dao.WorkflowDAO;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Command that invokes the DAO to return the state of a particular workflow task.
 */
public class GetTaskStateCommand extends AbstractCommand {

    private WorkflowDAO workflowDAO;

    private String results;
    private String taskId;

    public void execute(DfxPrincipal principal, String taskId) throws CommandException {
        this.taskId = taskId;
        execute(principal);
    }

    @Override
    protected void run() throws CommandException {
        try {
            results = workflowDAO.getTaskState(taskId);
        } catch (Throwable t) {
            Logger.getLogger(getClass()).log(Level.ERROR, t);
            throw new CommandException(t.getMessage(), t);
        }
    }

    /**
     * Null until a run has completed.
     */
    public String getResults() {
        return this.results;
    }

    public WorkflowDAO getWorkflowDAO() {
        return workflowDAO;
    }

    public void setWorkflowDAO(WorkflowDAO workflowDAO) {
        this.workflowDAO = workflowDAO;
    }

}
