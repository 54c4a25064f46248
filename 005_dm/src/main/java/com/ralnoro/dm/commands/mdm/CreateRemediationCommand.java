/*
 * Builds a remediation package from a task. run first puts the DAO's console URL in front of the
 * URL of each item whose key starts with the entity prefix. It then hands the whole task to the
 * DAO and keeps the Integer the DAO returns for getResults. The DAO has to be set before execute.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.CreateRemediationDAO;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.model.RemediationItem;
import com.ralnoro.dm.remediation.model.RemediationTask;

public class CreateRemediationCommand extends AbstractCommand
{
    public CreateRemediationCommand execute(DfxPrincipal principal, RemediationTask task) throws CommandException {
        _task = task;

        super.execute(principal);

        return this;
    }


    protected void run() throws CommandException {
        try {
            String base = _remediationDAO.getConsoleUrl();
            for (RemediationItem item : _task.getItems()) {
                // only the ones that need updating!
                if (item.getKey().startsWith("entity:///")) {
                    // The task's own items are changed in place: with base "B" and URL "/x", the
                    // item ends up with "B/x". Items with other keys keep their URL.
                    item.setUrl(base+item.getUrl());
                }
            }

            _results = _remediationDAO.createRemediationPackage(getPrincipal(), _task);
        }
        catch (Throwable t) {
            String msg = "Unable to create remediation";
            throw new CommandException(msg, t);
        }
    }

    public Integer getResults() {
        return _results;
    }

    public CreateRemediationDAO getRemediationDAO() {
        return _remediationDAO;
    }

    public void setRemediationDAO(CreateRemediationDAO remediationDAO) {
        _remediationDAO = remediationDAO;
    }

    private CreateRemediationDAO _remediationDAO;
    private Integer _results;
    private RemediationTask _task;

}
