/*
 * Applies a list of task transitions through WorkflowDAO.performTask, one call per
 * TransitionOperation, passing each operation's task, transition and task data. execute stores the
 * list before handing the principal to the inherited execute.
 */
package com.ralnoro.dm.commands.workflow;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.workflow.dao.WorkflowDAO;
import com.ralnoro.dm.workflow.model.TransitionOperation;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Command that invokes the DAO to perform a transition on a workflow task.
 */
public class PerformTaskTransitionCommand extends AbstractCommand {

    private WorkflowDAO workflowDAO;

    private List<TransitionOperation> transitionOps;

    public void execute(DfxPrincipal principal, List<TransitionOperation> transitionOps) throws CommandException {
        this.transitionOps = transitionOps;
        execute(principal);
    }

    @Override
    protected void run() throws CommandException {
        try {
            // Operations run in list order with no rollback. If one throws, those before it stay
            // performed and the rest are skipped. A null list fails here with a
            // NullPointerException, which is wrapped like any other error.
            for (TransitionOperation transitionOp : transitionOps) {
                workflowDAO.performTask(transitionOp.getTask(), transitionOp.getTransition(), transitionOp.getTaskData());
            }
        } catch (Throwable t) {
            Logger.getLogger(getClass()).log(Level.ERROR, t);
            throw new CommandException(t);
        }
    }

    public WorkflowDAO getWorkflowDAO() {
        return workflowDAO;
    }

    public void setWorkflowDAO(WorkflowDAO workflowDAO) {
        this.workflowDAO = workflowDAO;
    }

}
