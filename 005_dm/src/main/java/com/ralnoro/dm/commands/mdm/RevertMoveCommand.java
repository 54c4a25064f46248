/*
 * Reverts earlier cluster moves for a list of record IDs of one entity type. It passes the IDs,
 * the principal and a comment to the record DAO's revertMove call. Execute stores the arguments,
 * then passes the principal to the base command. Run replaces the result list with the records the
 * DAO returns. Any Throwable is wrapped with the same localized move-failure message that
 * MoveClusterCommand uses.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.RecordDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.Record;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.ArrayList;
import java.util.List;

public class RevertMoveCommand extends AbstractCommand {

  private RecordDAO entityDao;
  private List<Integer> entityIds;
  /**
   * Starts empty, so getResults is null only if the DAO itself returns null.
   */
  private List<Record> result = new ArrayList<>();
  private EntityTypeDTO entityType;
  private String comment;

  public RevertMoveCommand execute(final DfxPrincipal principal, final EntityTypeDTO entityType, final List<Integer> entityIds, final String comment) throws CommandException {
    this.entityIds = entityIds;
    this.entityType = entityType;
    this.comment = comment;

    super.execute(principal);
    return this;
  }

  @Override
  protected void run() throws CommandException {
    try {
      result = getEntityDao().revertMove(getPrincipal(), entityType, entityIds, comment);
    } catch (final Throwable th) {
      throw new CommandException(Messages.msgUnableToCompleteMove(this.getDefaultLocale()), th);
    }
  }

  public List<Record> getResults() {
    return result;
  }

  private RecordDAO getEntityDao() {
    return entityDao;
  }

  /**
   * Required before execution. Run calls the DAO without a null check, and the resulting
   * NullPointerException is wrapped like any other failure.
   */
  public void setEntityDao(final RecordDAO entityDao) {
    this.entityDao = entityDao;
  }
}
