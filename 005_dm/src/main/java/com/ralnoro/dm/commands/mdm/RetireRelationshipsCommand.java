package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.RecordDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.instance.RetireRelationshipDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.Date;
import java.util.List;

/**
 * Command to retire relationships.
 */
public class RetireRelationshipsCommand extends AbstractCommand {

  private RecordDAO recordDao;
  private List<RetireRelationshipDTO> retireRelationshipsDTOs;
  private List<Date> result = null;

  /**
   * Command to retire relationships.
   *
   * @param principal the principal whose context the query is executed in
   * @param retireRelationshipsDTOs the list of dtos.
   * @return this command instance
   * @throws CommandException if command execution fails
   */
  public RetireRelationshipsCommand execute(final DfxPrincipal principal, final List<RetireRelationshipDTO> retireRelationshipsDTOs) throws CommandException {
    this.retireRelationshipsDTOs = retireRelationshipsDTOs;
    super.execute(principal);
    return this;
  }

  @Override
  protected void run() throws CommandException {
    try {
      // Each call replaces result, so only the dates from the last DTO are kept. On an empty list
      // result stays null.
      for (final RetireRelationshipDTO dto : retireRelationshipsDTOs) {
        result = getRecordDao().retireRelationships(getPrincipal(), dto.getRelationship(), dto.getClusterPairs());
      }
    } catch (final Throwable th) {
      throw new CommandException(Messages.msgUnableToRetire(this.getDefaultLocale()), th);
    }
  }

  /**
   * The retired dates
   *
   * @return the retired dates
   */
  public List<Date> getResults() {
    return result;
  }

  private RecordDAO getRecordDao() {
    return recordDao;
  }

  public void setRecordDao(final RecordDAO recordDao) {
    this.recordDao = recordDao;
  }
}
