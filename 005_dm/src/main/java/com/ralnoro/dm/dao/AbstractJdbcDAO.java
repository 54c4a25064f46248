/*
 * Runs the JDBC persistence shared by model-object DAOs: a subclass supplies a PojoPersistor that
 * builds SQL and maps rows, and this class executes that SQL through a NamedParameterJdbcTemplate.
 * Saving inserts objects without an id and updates the rest, first adding locale columns to
 * translated tables that lack them. An update or retire that changes no row is checked against the
 * stored opSeq to detect a concurrent write. Lists are read whole and sorted in memory through a
 * reflected accessor. The database type is read once from the datasource and kept in a static
 * field shared by all DAOs.
 */
package com.ralnoro.dm.dao;

import com.ralnoro.dm.database.PojoPersistor;
import com.ralnoro.dm.database.QueryBundle;
import com.ralnoro.dm.dms.DMServerException;
import com.ralnoro.dm.mdm.model.MetaModelObject;
import com.ralnoro.dm.mdm.model.Retireable;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.impl.ModelObjectImpl;
import com.ralnoro.dm.model.util.DBServerType;
import com.ralnoro.dm.model.util.Function;
import com.ralnoro.dm.model.util.ObjectUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public abstract class AbstractJdbcDAO<E extends ModelObjectImpl> {

	/** The spring jdbc template used to execute the queries */
	private NamedParameterJdbcTemplate jdbcTemplate;

	/** The datasource used to instantiate the database connection */
	private DataSource datasource;

	/** Keeps a cache of the <code>DBServerType</code> that is determined */
	private static DBServerType dbServerType;
	
	/**
	 * Returns the instance of the <code>PojoPersistor</code> that is tied to this 
	 * DAO implementation.
	 * 
	 * @return the persistor object
	 */
	protected abstract PojoPersistor<E> getPojoPersistor();
	
	/**
	 * Returns an array of <code>String</code> objects representing model object 
	 * properties (GET methods) that should be exported to a file.
	 * 
	 * @return the properties to export
	 */
	public abstract String[] getExportProperties();
	
	/**
	 * Returns an array of fields (column headers) of the export file. This array
	 * should match the array returned by {@link #getExportProperties()}.
	 * 
	 * @return the column headers
	 */
	public abstract String[] getExportFields(String locale) throws InvocationTargetException;
	
	/**
	 * Returns the <code>Class</code> instance for the Pojo associated with 
	 * this DAO.
	 * 
	 * @return the Class instance
	 */
	public abstract Class<E> getPojoClass();
	
	
	public String[][] asStringArray(List<E> exportList, String type, String defaultLocale, Collection<String> userGroups) throws InvocationTargetException,
        IllegalArgumentException, IllegalAccessException {
        
		// Column headers come from the subclass for the given locale and must line up index for
		// index with getExportProperties; the persistor turns each object into one row of strings.
		return asStringArray(getExportProperties(), getExportFields(defaultLocale), exportList, type);
	}

	
    private String[][] asStringArray(String[] properties, String[] fields, List<E> exportList, String type) throws InvocationTargetException,
        IllegalArgumentException, IllegalAccessException {
        
        return getPojoPersistor().asStringArray(properties, fields, exportList);
    }	
	
	public E save(DfxPrincipal principal, E obj, String locale) throws OptimisticLockException, DataAccessException, IllegalArgumentException, 
		IllegalAccessException, InvocationTargetException, DMServerException 
	{
		// Uses this DAO's own persistor; doSave is generic so subclasses can also save related
		// objects of other types with their own persistors.
		return doSave(obj, getPojoPersistor(), locale);
	}
	
	protected <T extends ModelObjectImpl> T doSave(T obj, PojoPersistor<T> persistor, String locale) throws 
    	InvocationTargetException, IllegalAccessException, OptimisticLockException {

		// A clean object that already has an id is returned unchanged without touching the
		// database; a new object with a null id is always written, even if not dirty.
		if (!obj.isDirty() && null != obj.getId()) return obj;
		
		// Set before any query is built from the persistor below.
		persistor.setLocale(locale);
		
		// True only when the table already has a column for this locale; a non-translated
		// persistor always gives false here.
		boolean doTranslation = checkTableQuery(persistor, locale);
		
		// We need to make sure the i18n columns are added if the model object
		//  is translated, otherwise we get a SQL error.
		if (persistor.isTranslated() && !doTranslation) {
			// If evolution fails, false is kept and the save goes on without the translated
			// columns.
			doTranslation = addI18NColumns(persistor, locale);
		}

		if (null == obj.getId()) {
			QueryBundle query = persistor.getInsertQuery(obj, doTranslation);
			KeyHolder keys = new GeneratedKeyHolder();
			// The id column name is passed so the driver returns the generated key for it; getKey
			// expects exactly one key back.
			getJdbcTemplate().update(query.getSql(), query.getParams(), keys, new String[] { persistor.getIdColumn() });
			// The key is parsed through its string form, so any numeric key type becomes an
			// Integer; a key beyond the Integer range fails with NumberFormatException.
			obj.setId(Integer.valueOf(keys.getKey().toString()));
			// A new MetaModelObject starts at opSeq 0, the value checkOpSeqError later compares
			// with the stored one.
			if (obj instanceof MetaModelObject) ((MetaModelObject) obj).setOpSeq(0);
			// Values the database fills in itself are read back by a follow-up query and copied
			// onto obj, so the caller sees them without reloading.
			if (query.hasGeneratedValues()) {
				QueryBundle postquery = persistor.getPostInsertQuery(obj, query);
				T updated = getJdbcTemplate().queryForObject(postquery.getSql(),
						postquery.getParams(), persistor);
				persistor.updateGeneratedValues(obj, updated, postquery.getGeneratedProperties());
			}
		} 
		else {
			QueryBundle query = persistor.getUpdateQuery(obj, doTranslation);
			int count = getJdbcTemplate().update(query.getSql(), query.getParams());
			// Zero rows updated: for a MetaModelObject whose stored opSeq differs this throws
			// OptimisticLockException; otherwise the save carries on and obj is still marked
			// clean.
			if (0 == count) checkOpSeqError(obj, persistor);
			if (query.hasGeneratedValues()) {
				QueryBundle postquery = persistor.getPostInsertQuery(obj, query);
				T updated = getJdbcTemplate().queryForObject(postquery.getSql(),
						postquery.getParams(), persistor);
				persistor.updateGeneratedValues(obj, updated, postquery.getGeneratedProperties());
			}
		}
		// Cleared only after every statement succeeded, so an exception leaves obj dirty and a
		// retry writes it again.
		obj.setDirty(false);
		return obj;
	}

	/**
	 * Runs one schema-evolution statement per translated property to add columns for the locale
	 * and reports whether all of them ran; any failure is logged and swallowed, returning false.
	 */
	private <T extends ModelObjectImpl> boolean addI18NColumns(PojoPersistor<T> persistor, String locale) {
		boolean schemaEvolutionComplete = false;
		
		try {
			// The callback only executes the statement; there is no result to map, so it returns
			// null.
			PreparedStatementCallback<T> callback = new PreparedStatementCallback<T>() {
				@Override
				public T doInPreparedStatement(PreparedStatement ps) throws SQLException, DataAccessException {
					ps.execute();
					return null;
				}
			};
			
			// Loop through each property
			for(String propertyName : persistor.getI18NProperties()) 
			{
				// Get SQL Statement
				String evolveSQL = persistor.getI18NEvolutionSql(propertyName, getDbServerType(), locale);
				
				// Prepare the statement
				Logger.getLogger(getClass()).log(Level.DEBUG, "Evolving Schema for i18n : '" + persistor.getTablename() + "' for locale '" + locale + "'");
				Logger.getLogger(getClass()).log(Level.TRACE, evolveSQL);
				
				// The evolution SQL takes no named parameters, so an empty map is passed.
				Map<String, ?> args = Collections.emptyMap();
				this.getJdbcTemplate().execute(evolveSQL, args, callback);
			}
			
			// If we make it to the end, then we can assume that we were successful
			schemaEvolutionComplete = true;
		}
		catch(Throwable th) {
			// Catching Throwable keeps a failure here from aborting the save; the caller continues
			// without translation.
			Logger.getLogger(getClass()).log(Level.ERROR, "Unable to schema-evolve table for : '" + persistor.getTablename() + "'", th);
		}
		
		return schemaEvolutionComplete;
	}

	public void retire(DfxPrincipal principal, E obj, Date effective, String locale)
			throws OptimisticLockException, IllegalArgumentException, 
				IllegalAccessException, InvocationTargetException, DMServerException { 
		
		// Only Retireable objects can be retired; anything else fails before any SQL runs.
		if (!(obj instanceof Retireable)) throw new IllegalArgumentException(
				"Retire invoked on an object that is not retireable");
		
		PojoPersistor<E> persistor = getPojoPersistor();
		
		// do the retire
		QueryBundle query = persistor.getRetireQuery(obj, effective, getDbServerType().getDateTimeFunction());
		int count = getJdbcTemplate().update(query.getSql(), query.getParams());
		// Same zero-row handling as an update: an opSeq mismatch on a MetaModelObject throws,
		// other cases fall through.
		if (0 == count) checkOpSeqError(obj, persistor);
		// set the object to indicate the values we updated
		query = persistor.getPostRetireQuery(obj);
		E returned = getJdbcTemplate().queryForObject(query.getSql(), 
			    query.getParams(), persistor);
		((Retireable) obj).setValidTo(((Retireable) returned).getValidTo());
		if (obj instanceof MetaModelObject) ((MetaModelObject) obj).setOpSeq(
				((MetaModelObject) returned).getOpSeq());

	}

	private <T extends ModelObjectImpl> void checkOpSeqError(T obj,
		PojoPersistor<T> persistor) throws OptimisticLockException {
		if (obj instanceof MetaModelObject) {
			// Re-reads the current row by id; if its opSeq differs from the one obj was loaded
			// with, another writer changed it, and the exception carries the fresh copy.
			QueryBundle query = persistor.getObjectQuery(obj.getId());
			T updated = getJdbcTemplate().queryForObject(query.getSql(), 
				    query.getParams(), persistor);
			if (((MetaModelObject) obj).getOpSeq() != ((MetaModelObject) updated).getOpSeq())
				throw new OptimisticLockException((MetaModelObject) updated);
		}
		// if the object is not a metamodelobject, what else could have
		// happened? do we need to differentiate whether this was caused 
		// by an update of an associated object or another object in the 
		// version of the object being updated?
	}
	
	public List<E> list(boolean activeOnly, int startIndex, int count, String sortProperty, 
			boolean isAscending, String locale) throws InvocationTargetException {
		PojoPersistor<E> persistor = getPojoPersistor();
		persistor.setLocale(locale);
		// All matching rows are loaded, then sorted in memory by the named property.
		return sort(doList(activeOnly, persistor), sortProperty, isAscending);
	}

	protected <T extends ModelObjectImpl> List<T> doList(boolean activeOnly, 
			PojoPersistor<T> persistor) throws InvocationTargetException {
		return doList(activeOnly, persistor, null);
	}

	protected <T extends ModelObjectImpl> List<T> doList(boolean activeOnly, 
			PojoPersistor<T> persistor, String andClause) throws InvocationTargetException {
		QueryBundle query = persistor.getListQuery(activeOnly);
		String sql = query.getSql();
		// Active-only list SQL is a MessageFormat pattern whose {0} receives the date-time
		// function, so literal single quotes in it must be doubled, and it must already contain a
		// WHERE since the extra clause is joined with AND.
		if (activeOnly) {
			sql = MessageFormat.format(sql, getDbServerType().getDateTimeFunction())
			+ (null != andClause ? " AND " + andClause : "");
		} else if (null != andClause) {
			// The extra clause starts a WHERE here, so the unfiltered list SQL must not already
			// have one.
			sql += " WHERE " + andClause;
		}
		// The persistor acts as the row mapper, one object per row.
		return getJdbcTemplate().query(sql, Collections.EMPTY_MAP, persistor);
	}

	public List<E> sort(List<E> values, String sortProperty, boolean isAscending) {
		// Sorts the given list in place and returns it; a null property or one with no accessor
		// leaves the order as read.
		if (sortProperty != null) {
			Comparator<E> comparator = makePropertyComparator(sortProperty, isAscending);
			if (comparator != null) Collections.sort(values, comparator);
		}
		return values;
	}
	
	public synchronized DBServerType getDbServerType() throws InvocationTargetException {
        // The static cache is filled by the first caller of any DAO and never refreshed; an
        // UNKNOWN result is logged but still cached.
        if (null == dbServerType) {
            Connection conn = null;
            try {
                conn = getDatasource().getConnection();
                DatabaseMetaData metadata = conn.getMetaData();
                String dbmsProduct = metadata.getDatabaseProductName();
                dbServerType = DBServerType.fromProductName(dbmsProduct);
                if (DBServerType.UNKNOWN == dbServerType) {
                	Logger.getLogger(getClass()).log(Level.ERROR, "Unrecognized DBMS Product: '" + dbmsProduct + "'");
                }
            } catch (SQLException sqle) {
                // On failure nothing is cached, so the next call tries again.
                throw new InvocationTargetException(sqle);
            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (SQLException sqle) {
                    }
                }
            }
        }
        return dbServerType;
    }

	/**
	 * Generates a comparator for the given named property.
	 * 
	 * @param property the property to compare on
	 * @return the comparator, or null if the property has no accessor
	 */
	protected Comparator<E> makePropertyComparator(String property, boolean isAscending) {

		// The property name is appended to the prefix unchanged: "Name" finds getName, while
		// "name" looks for getname and fails.
		final Method accessor = findAccessor(property);
		if (accessor == null) return null;
		Function<Comparable, E> fn = new Function<Comparable, E>() {
			@Override
			public Comparable eval(E obj) {
				return getComparableValue(obj, accessor);
			}
		};
		Comparator<E> comparator = ObjectUtils.appliedComparator(fn); 
		// Descending order is the negated ascending comparator.
		return isAscending ? comparator : ObjectUtils.negate(comparator);
	}
	
	private Method findAccessor(String property) {
		String[] prefixes = new String[] { "get", "is", "has" };
		Class<?> pojoClass = getPojoClass();
		for (String prefix : prefixes) {
			try {
				// getMethod only returns public methods
				Method accessor = pojoClass.getMethod(prefix + property);
				return accessor;
			} catch (NoSuchMethodException x) {
			}
		}
		Logger.getLogger(getClass()).log(Level.ERROR, "Cannot sort " 
				+ pojoClass.getSimpleName() + " on property \"" + property + "\"");
		return null;
	}
	
	private Comparable<?> getComparableValue(E obj, Method accessor) {
		try {
			Object value = accessor.invoke(obj);
			if (value instanceof String) {
				// Strings are upper-cased so sorting ignores case: "apple" and "Apple" both become
				// "APPLE", compare equal and sort before "BANANA".
				value = ((String) value).toUpperCase();
			} else if (!(value instanceof Comparable)) {
				// Non-comparable values, null included, are handed to ObjectUtils.toString so the
				// comparator gets a string.
				value = ObjectUtils.toString(value);
			}
			return (Comparable<?>) value;
		} catch (InvocationTargetException x) {
			Logger.getLogger(getClass()).log(Level.ERROR, accessor.getName() + ": " 
					+ x.getMessage());
		} catch (IllegalAccessException x){
			// do nothing
		}
		// A property that cannot be read yields null as its sort key.
		return null;
	}

	private boolean checkTableQuery(PojoPersistor<?> persistor, String locale) throws 
		IllegalArgumentException, IllegalAccessException, InvocationTargetException {

		// Non-translated tables never need locale columns, so no connection is opened.
		if (!persistor.isTranslated()) return false;

		// Callers must pass a non-null locale for translated persistors.
		String lc_locale = locale.toLowerCase();

        StringBuffer buff = new StringBuffer("select * from ");
        // The 1=2 condition returns no rows; the query runs only for its column metadata.
        buff.append(persistor.getTablename()).append(" where 1=2");

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = getDatasource().getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(buff.toString());
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            	String colName = rs.getMetaData().getColumnName(i).toLowerCase();
            	// Matches by suffix, ignoring case: locale "FR" and column "DESC_fr" give
            	// "desc_fr", which ends in "fr", so true.
            	if (colName.endsWith(lc_locale)) {
            		return true;
            	}
            }
            return false;
        } catch (SQLException sqle) {
            // SQL errors are wrapped in InvocationTargetException, which doSave declares.
            throw new InvocationTargetException(sqle);
        } 
        finally
        {
            // Result set, statement and connection are closed in reverse order of opening, and
            // close errors are ignored so one failure doesn't stop the rest.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqle) {
                    // Do nothing
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException sqle) {
                    // Do nothing
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException sqle) {
                    // Do nothing
                }
            }
        }
    }	
	
	public void setDatasource(DataSource datasource) {
		// The datasource is used directly only for the server type lookup and the locale column
		// check; all other SQL goes through the template, so both must be set before use.
		this.datasource = datasource;
	}

	protected DataSource getDatasource() {
		return datasource;
	}
	
    /**
     * Sets the jdbcTemplate for this DAO.
     * 
     * @param jdbcTemplate
     */
    public void setJdbcTemplate(NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Returns the jdbc template for this DAO.
     * 
     * @return the spring jdbc template
     */
    protected NamedParameterJdbcTemplate getJdbcTemplate() {
        return this.jdbcTemplate;
    }	
}
