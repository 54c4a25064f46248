/*
 * Gives the shared JDBC base class what it needs for source systems: one persistor bound to
 * SourceSystem, the model class, and an export list of three property names with three matching
 * localized column headers.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.database.PojoPersistor;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.SourceSystem;

/**
 * JDBC-based data access object for source systems.
 */
public class SourceSystemDAO extends AbstractJdbcDAO<SourceSystem> {

  /** The persistor that this dao uses. */
  private final PojoPersistor<SourceSystem> sourceSystemPersistor = 
    new PojoPersistor<SourceSystem>(SourceSystem.class);
  
  /** 
   * Constructor
   */
  public SourceSystemDAO() {
    super();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected PojoPersistor<SourceSystem> getPojoPersistor() {
    return this.sourceSystemPersistor;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getExportProperties() {
    // The order matches the headers from getExportFields, so Label goes with the name header and
    // Path with the source system path header.
    return new String[] {
      "Label", 
      "Description", 
      "Path"
    };
  }
   
  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getExportFields(String defaultLocale) {
    // The header text depends on the locale passed in.
    return new String[] {
        Messages.colName(defaultLocale),
        Messages.colDescription(defaultLocale),
        Messages.colSourceSystemPath(defaultLocale)
      };
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Class<SourceSystem> getPojoClass() {
    return SourceSystem.class;
  }
}
