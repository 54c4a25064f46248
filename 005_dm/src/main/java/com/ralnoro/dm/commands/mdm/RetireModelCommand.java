/*
 * Retires a single model object as of an effective date. It chooses the DAO that matches the
 * object's runtime type, then calls that DAO's retire method with the principal and the default
 * locale. Six DAOs are injected through setters, one for each supported category: records, entity
 * types, source systems, languages, relationship types and hierarchy types. Execute stores the
 * object and the date, then passes the principal to the base command. GetResult returns the same
 * reference that was passed in.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.dao.mdm.EntityTypeDAO;
import com.ralnoro.dm.dao.mdm.HierarchyTypeDAO;
import com.ralnoro.dm.dao.mdm.LanguageDAO;
import com.ralnoro.dm.dao.mdm.RecordDAO;
import com.ralnoro.dm.dao.mdm.RelationshipTypeDAO;
import com.ralnoro.dm.dao.mdm.SourceSystemDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.HierarchyType;
import com.ralnoro.dm.mdm.model.Language;
import com.ralnoro.dm.mdm.model.Record;
import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.mdm.model.SourceSystem;
import com.ralnoro.dm.mdm.model.impl.RetireableModelObjectImpl;
import com.ralnoro.dm.model.ModelObject;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.Date;

/**
 * Command for retiring model objects of various categories.
 */
public class RetireModelCommand extends AbstractJdbcDAOCommand<RetireableModelObjectImpl> {

  private RetireableModelObjectImpl retireObject = null;
  private Date effective;
  private RecordDAO entityDao;
  private EntityTypeDAO entityTypeDao;
  private SourceSystemDAO sourceSystemDao;
  private LanguageDAO languageDao;
  private RelationshipTypeDAO relationshipTypeDao;
  private HierarchyTypeDAO hierarchyTypeDao;

  public RetireModelCommand execute(final DfxPrincipal principal, final RetireableModelObjectImpl retireObject, final Date effective) throws CommandException {
    this.retireObject = retireObject;
    this.effective = effective;
    super.execute(principal);

    return this;
  }

  @Override
  protected void run() throws CommandException {
    try {
      final AbstractJdbcDAO dao = getDaoFor(retireObject);
      dao.retire(getPrincipal(), retireObject, effective, getDefaultLocale());
    } catch (final CommandException ce) {
      throw ce;
    } catch (final Throwable th) {
      // Every other failure becomes a CommandException with the localized retire message. This
      // includes a NullPointerException from an unset DAO, and one from a null object reaching
      // getClass in getDaoFor.
      throw new CommandException(Messages.msgUnableToRetire(getDefaultLocale()), th);
    }
  }

  /**
   * The checks run in order and the first instanceof match wins. For example, an object that is
   * both a Record and an EntityType is sent to the record DAO.
   */
  private AbstractJdbcDAO getDaoFor(final ModelObject aModel) throws CommandException {
    if (aModel instanceof Record) {
      return entityDao;
    } else if (aModel instanceof EntityType) {
      return entityTypeDao;
    } else if (aModel instanceof SourceSystem) {
      return sourceSystemDao;
    } else if (aModel instanceof Language) {
      return languageDao;
    } else if (aModel instanceof RelationshipType) {
      return relationshipTypeDao;
    } else if (aModel instanceof HierarchyType) {
      return hierarchyTypeDao;
    } else {
      // Any retireable object that matches none of the six types ends up here and is reported by
      // its class name.
      throw new CommandException(Messages.msgUnsupportedModelType(aModel.getClass().getName(), this.getDefaultLocale()));
    }
  }

  /**
   * Returns the object given to execute, not a value produced by the DAO.
   */
  public RetireableModelObjectImpl getResult() {
    return retireObject;
  }

  public void setEntityDao(final RecordDAO entityDao) {
    this.entityDao = entityDao;
  }

  public void setEntityTypeDao(final EntityTypeDAO entityTypeDao) {
    this.entityTypeDao = entityTypeDao;
  }

  public void setSourceSystemDao(final SourceSystemDAO sourceSystemDao) {
    this.sourceSystemDao = sourceSystemDao;
  }

  public void setLanguageDao(final LanguageDAO languageDao) {
    this.languageDao = languageDao;
  }

  public void setRelationshipTypeDao(final RelationshipTypeDAO relationshipTypeDao) {
    this.relationshipTypeDao = relationshipTypeDao;
  }

  public void setHierarchyTypeDao(final HierarchyTypeDAO hierarchyTypeDao) {
    this.hierarchyTypeDao = hierarchyTypeDao;
  }
}
