/*
 * Publishes each given entity type through the entity type DAO in the principal's default locale
 * and collects one ModelResult per input. Each type runs in its own try, so one failure is logged
 * and recorded without stopping the rest.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.EntityTypeDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.ModelResult;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PublishEntityTypeCommand extends AbstractCommand {
  private EntityTypeDAO entityTypeDao;
  private List<EntityType> entityTypes;
  /**
   * This list is never cleared, so running the same instance twice appends the second batch after
   * the first.
   */
  private List<ModelResult> result = new ArrayList<ModelResult>();

  public PublishEntityTypeCommand execute(final DfxPrincipal principal, final List<EntityType> entityTypes) throws CommandException {
    this.entityTypes = entityTypes;
    super.execute(principal);

    return this;
  }

  @Override
  protected void run() throws CommandException {
    // The list must not be null, because iterating it happens outside any catch.
    for (final EntityType entityType : entityTypes) {
      EntityType resultType = null;

      try {
        resultType = entityTypeDao.publish(getPrincipal(), entityType, getDefaultLocale());
        // On success, the result pairs the published type returned by the DAO with a null message.
        result.add(new ModelResult(resultType, null));
      } catch (final Throwable th) {
        // On failure, the original input type is kept together with the exception's localized
        // message. For inputs A, B and C where B fails, the results are A-published,
        // B-with-message and C-published, in input order.
        result.add(new ModelResult(entityType, th.getLocalizedMessage()));
        Logger.getLogger(getClass()).log(Level.ERROR, Messages.msgUnableToPublishEntityType(getDefaultLocale()), th);
      }
    }
  }

  public List<ModelResult> getResults() {
    return result;
  }

  public void setEntityTypeDao(final EntityTypeDAO entityTypeDao) {
    this.entityTypeDao = entityTypeDao;
  }

}
