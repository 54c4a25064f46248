package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.HierarchyDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.model.impl.DfxPrincipal;

/**
 * Command for renaming a hierarchy
 *
 */
public class RenameHierarchyCommand extends AbstractCommand {

  private HierarchyDAO hierarchyDAO;
  /**
   * Starts as TRUE and is never changed. A failed rename throws instead of returning FALSE.
   */
  private Boolean result = Boolean.TRUE;
  private int clusterId;
  private int hierarchyTypeId;
  private String newName;
  private String newDescription;

  /**
   * Command for renaming a hierarchy
   *
   * @param principal the principal whose context the query is executed in
   * @param clusterId the cluster ID
   * @param hierarchyTypeId the hierarchy type ID
   * @param newName the new name
   * @param newDescription the new description
   * @return this command instance
   * @throws CommandException if command execution fails
   */
  public RenameHierarchyCommand execute(final DfxPrincipal principal, final int clusterId, final int hierarchyTypeId, final String newName, final String newDescription) throws CommandException {
    // The IDs are primitive ints, so unlike the other commands no null can reach the DAO.
    this.clusterId = clusterId;
    this.hierarchyTypeId = hierarchyTypeId;
    this.newName = newName;
    this.newDescription = newDescription;
    super.execute(principal);
    return this;
  }

  @Override
  protected void run() throws CommandException {
    try {
      hierarchyDAO.renameHierarchy(getPrincipal(), clusterId, hierarchyTypeId, newName, newDescription);
    } catch (final Throwable th) {
      // Wraps any failure from the DAO in a CommandException with the localized rename-failure
      // message.
      throw new CommandException(Messages.msgUnableToRenameHierarchy(this.getDefaultLocale()), th);
    }
  }

  /**
   * This always returns TRUE. Success is signalled by execute returning without an exception.
   */
  public Boolean getResults() {
    return result;
  }

  public void setHierarchyDAO(final HierarchyDAO hierarchyDAO) {
    this.hierarchyDAO = hierarchyDAO;
  }
}
