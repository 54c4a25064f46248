/*
 * Starts an existing workflow through WorkflowDAO.startWorkflow with the id, title and task data
 * given to execute, and keeps the returned id for getResults. The arguments are stored in fields
 * before the principal goes to the inherited execute. Any failure is logged and rethrown as a
 * CommandException carrying the same message.
 */
package com.ralnoro.dm.commands.workflow;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.workflow.dao.WorkflowDAO;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Command that invokes the DAO to start a workflow.
 */
public class StartWorkflowCommand extends AbstractCommand {

    private WorkflowDAO workflowDAO;

    private String results;
    private String id;
    private String newWorkflowTitle;
    private Map<String, Object> taskData;

    public void execute(DfxPrincipal principal, String id, String newWorkflowTitle, Map<String, Object> taskData) throws CommandException {
        this.id = id;
        this.newWorkflowTitle = newWorkflowTitle;
        this.taskData = taskData;
        execute(principal);
    }

    @Override
    protected void run() throws CommandException {
        try {
            // The DAO returns the id it was given, so on success results equals id. A null
            // taskData starts the workflow with an empty data map.
            results = workflowDAO.startWorkflow(id, newWorkflowTitle, taskData);
        } catch (Throwable t) {
            Logger.getLogger(getClass()).log(Level.ERROR, t);
            throw new CommandException(t.getMessage(), t);
        }
    }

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
