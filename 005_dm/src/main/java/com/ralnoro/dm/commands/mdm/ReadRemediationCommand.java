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
 * Command to get read data for a remediation process.
 */
public class ReadRemediationCommand extends AbstractCommand {

  private RecordDAO entityDao;
  private List<Record> result = new ArrayList<>();
  private EntityTypeDTO entityType;
  private String fileName;
  private String lineNo;
  private boolean isWorkflow = false;

  /**
   * Command to get read data for a remediation process.
   *
   * @param principal the principal whose context the query is executed in
   * @param entityType the entity type
   * @param fileName the name of the file to read
   * @param lineNo the line number to read
   * @return this command instance
   * @throws CommandException if command execution fails
   */
  public ReadRemediationCommand execute(final DfxPrincipal principal, final EntityTypeDTO entityType, final String fileName, final String lineNo) throws CommandException {
    this.entityType = entityType;
    this.fileName = fileName;
    this.lineNo = lineNo;

    super.execute(principal);
    return this;
  }

  /**
   * Command to get read data for a workflow.
   *
   * @param principal the principal whose context the query is executed in
   * @param entityType the entity type
   * @param fileName the name of the file to read
   * @return this command instance
   * @throws CommandException if command execution fails
   */
  public ReadRemediationCommand execute(final DfxPrincipal principal, final EntityTypeDTO entityType, final String fileName) throws CommandException {
    this.entityType = entityType;
    this.fileName = fileName;
    this.lineNo = "2";
    this.isWorkflow = true;

    super.execute(principal);
    return this;
  }

  @Override
  protected void run() throws CommandException {
    try {
      // The flag is only ever set to true and never reset. After the workflow form has been used
      // once, later four-argument calls on the same instance also go to readWorkflow.
      if (isWorkflow)
        result = getEntityDao().readWorkflow(getPrincipal(), entityType, fileName, lineNo);
      else
        result = getEntityDao().readRemediation(getPrincipal(), entityType, fileName, lineNo);
    } catch (final Throwable th) {
      // Both read paths report failure with the same remediation message.
      throw new CommandException(Messages.msgUnableToReadRemediationData(this.getDefaultLocale()), th);
    }
  }

  public List<Record> getResults() {
    return result;
  }

  private RecordDAO getEntityDao() {
    return entityDao;
  }

  public void setEntityDao(final RecordDAO entityDao) {
    this.entityDao = entityDao;
  }
}
