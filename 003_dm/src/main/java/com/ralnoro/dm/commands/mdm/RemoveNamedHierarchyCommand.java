/*
 * Removes the named hierarchy identified by a cluster id, a hierarchy type id and a name, through
 * the DAO on behalf of the principal. execute stores the three arguments and then delegates to the
 * inherited execute. A failure surfaces as a CommandException.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.HierarchyDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.model.impl.DfxPrincipal;

public class RemoveNamedHierarchyCommand extends AbstractCommand {
    private HierarchyDAO hierarchyDAO;
    /**
     * Starts as true and run never changes it, so the outcome of the removal is shown by whether
     * execute throws.
     */
    private Boolean result = true;
    private int clusterId;
    private int hierarchyTypeId;
    private String name;

    public RemoveNamedHierarchyCommand execute(DfxPrincipal principal, int clusterId, int hierarchyTypeId, String name)
            throws CommandException {
        // All three identifiers are stored before delegating, because run passes them to the DAO.
        this.clusterId = clusterId;
        this.hierarchyTypeId = hierarchyTypeId;
        this.name = name;
        super.execute(principal);
        return this;
    }

    protected void run() throws CommandException {
        try {
            hierarchyDAO.removeNamedHierarchy(getPrincipal(), clusterId, hierarchyTypeId, name);
        } catch (Throwable th) {
            // Any failure is wrapped with the localized unable-to-remove-named-hierarchy message.
            throw new CommandException(Messages.msgUnableToRemoveNamedHierarchy(getDefaultLocale()), th);
        }
    }

    public Boolean getResults() {
        return result;
    }

    public void setHierarchyDAO(HierarchyDAO hierarchyDAO) {
        this.hierarchyDAO = hierarchyDAO;
    }

}
