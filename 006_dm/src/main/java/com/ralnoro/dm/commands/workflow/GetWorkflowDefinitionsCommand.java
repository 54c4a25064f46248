/*
 * Fetches the workflow definitions, reduced to the latest version per label, through the autowired
 * WorkflowDefinitionDAO and keeps the list for getResults. It defines no execute overload of its
 * own, so it needs no arguments beyond the inherited execute. Any DAO error is logged with its
 * stack trace and rethrown as a CommandException with the same message.
 */
package com.ralnoro.dm.commands.workflow;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.workflow.dao.WorkflowDefinitionDAO;
import com.ralnoro.workflow.framework.client.ProcessDefinitionInfo;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Command that invokes the DAO to return the list of workflow definitions that are available.
 */
public class GetWorkflowDefinitionsCommand extends AbstractCommand {

    @Autowired
    private WorkflowDefinitionDAO workflowDefinitionDAO;

    private List<ProcessDefinitionInfo> results;

    @Override
    protected void run() throws CommandException {
        try {
            results = workflowDefinitionDAO.getWorkflowDefinitions();
        } catch (Throwable t) {
            Logger.getLogger(getClass()).log(Level.ERROR, t.getMessage(), t);
            throw new CommandException(t.getMessage(), t);
        }
    }

    public List<ProcessDefinitionInfo> getResults() {
        return this.results;
    }

}
