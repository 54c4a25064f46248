/*
 * Wraps one workflow-creation call in the command framework. execute stores the definition name,
 * title and issue id in fields, which run reads, before it hands the principal to the inherited
 * execute. It then returns itself so the caller can chain getResults. Any failure from the DAO is
 * logged with its stack trace and rethrown as a CommandException.
 */
package com.ralnoro.dm.commands.workflow;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.workflow.dao.WorkflowDAO;
import com.ralnoro.dm.workflow.model.WorkflowCreateResult;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Command that invokes the DAO to create a workflow instance
 */
public class CreateWorkflowCommand extends AbstractCommand {

	/**
	 * Filled by Spring field injection; there is no setter here to supply it another way.
	 */
	@Autowired
	private WorkflowDAO workflowDAO;

	private WorkflowCreateResult results;
	private String name;
	private String title;
	private Integer issueId;

	public CreateWorkflowCommand execute(DfxPrincipal principal, String name, String title, Integer issueId) throws CommandException {
		this.name = name;
		this.title = title;
		this.issueId = issueId;
		super.execute(principal);
		return this;
	}

	@Override
	protected void run() throws CommandException {
		try {
			results = workflowDAO.createWorkflow(name, title, issueId);
		} catch (Throwable t) {
			Logger.getLogger(getClass()).log(Level.ERROR, t.getMessage(), t);
			throw new CommandException(t.getMessage(), t);
		}
	}

	/**
	 * Stays null until a run completes.
	 */
	public WorkflowCreateResult getResults() {
		return this.results;
	}

}
