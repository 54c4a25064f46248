/*
 * Fetches audit entries for an entity type, a cluster ID and a day count by passing them with the
 * principal to the audit DAO's list call. Execute stores the arguments before handing the
 * principal to the base command. Run then replaces the result list with whatever the DAO returns.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.AuditDAO;
import com.ralnoro.dm.dms.DMServerException;
import com.ralnoro.dm.mdm.model.AuditEntry;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.ArrayList;
import java.util.List;

/**
 * Command to perform a MDM audit trail query operation.
 *
 */
public class QueryAuditTrailCommand extends AbstractCommand {

  private Integer clusterId;
  private Integer days;
  private EntityTypeDTO entityType;
  /**
   * Starts empty, so getResults is non-null until a successful run replaces it with the DAO's
   * list.
   */
  private List<AuditEntry> result = new ArrayList<>();
  private AuditDAO auditDao;

  public QueryAuditTrailCommand execute(final DfxPrincipal principal, final EntityTypeDTO entityType, final Integer clusterId, final Integer days) throws CommandException {
    this.clusterId = clusterId;
    this.entityType = entityType;
    this.days = days;
    super.execute(principal);
    return this;
  }

  @Override
  protected void run() throws CommandException {
    try {
      result = auditDao.list(getPrincipal(), entityType, clusterId, days);
    } catch (final DMServerException x) {
      // Only DMServerException is wrapped here, with no localized message added. Runtime
      // exceptions pass through unwrapped.
      throw new CommandException(x);
    }
  }

  public List<AuditEntry> getResults() {
    return result;
  }

  /**
   * Must be set before execution, because run calls the DAO without a null check.
   */
  public void setAuditDao(final AuditDAO auditDao) {
    this.auditDao = auditDao;
  }

}
