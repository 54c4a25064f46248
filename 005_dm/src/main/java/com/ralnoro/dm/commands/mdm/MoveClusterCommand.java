/*
 * Hands a list of record IDs, a target cluster ID and a comment to the record DAO's move call for
 * one entity type, acting as the given principal. The execute overload stores its arguments in
 * fields before passing the principal to the base command, because run reads only those fields.
 * Run then replaces the result list with the records the DAO returns. Any Throwable from the DAO
 * becomes a CommandException that carries a localized move-failure message and keeps the cause.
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

/**
 * Command to move a list of records to a new cluster
 * within a particular entity type
 */
public class MoveClusterCommand extends AbstractCommand {

  private RecordDAO entityDao;
  private List<Integer> entityIds;
  /**
   * Starts as an empty list, so getResults returns a non-null list before a successful run or
   * after a failed one.
   */
  private List<Record> result = new ArrayList<>();
  private EntityTypeDTO entityType;
  private Integer clusterId;
  private String comment;

  public MoveClusterCommand execute(final DfxPrincipal principal, final EntityTypeDTO entityType, final List<Integer> entityIds, final Integer clusterId, final String comment) throws CommandException {
    this.entityIds = entityIds;
    this.clusterId = clusterId;
    this.entityType = entityType;
    this.comment = comment;

    super.execute(principal);
    return this;
  }

  @Override
  protected void run() throws CommandException {
    try {
      result = getEntityDao().move(getPrincipal(), entityType, entityIds, clusterId, comment);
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
   * Must be called before execution. Run calls the DAO without a null check, so a missing DAO
   * raises a NullPointerException, which the catch wraps like any other failure.
   */
  public void setEntityDao(final RecordDAO entityDao) {
    this.entityDao = entityDao;
  }
}
