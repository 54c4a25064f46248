package com.ralnoro.dm.dao;

import com.ralnoro.dm.database.PojoPersistor;
import com.ralnoro.dm.database.QueryBundle;
import com.ralnoro.dm.database.mdm.MDMPersistor;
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

/**
 * Common JDBC DAO implementation.
 *
 * @param <E> is the type of ModelObjectImpl processed by this DAO
 */
public abstract class AbstractJdbcDAO<E extends ModelObjectImpl> {

	private NamedParameterJdbcTemplate jdbcTemplate;
	private DataSource datasource;

	private static DBServerType dbServerType;

	/**
	 * @return the PojoPersistor for the subclass.
	 */
	protected abstract MDMPersistor<E> getPojoPersistor();

	/**
	 * @return an array of property names for the export
	 */
	public abstract String[] getExportProperties();

	/**
	 * @param defaultLocale is the current default locale
	 * @return an array of localization field names for the export
	 */
	public abstract String[] getExportFields(String defaultLocale) 
	throws InvocationTargetException;

	/**
	 * @return the class of pojo handled by this DAO.
	 */
	public abstract Class<E> getPojoClass();

	/**
	 * Returns an array of strings rendered from the provided list of objects,
	 * using the export properties and localized field names.
	 */
	public String[][] asStringArray(List<E> exportList, String type, 
			String defaultLocale, Collection<String> userGroups) 
	throws InvocationTargetException, IllegalArgumentException, IllegalAccessException {
		return asStringArray(getExportProperties(), getExportFields(defaultLocale), exportList, type);
	}

	/**
	 * Returns an array of strings rendered from the provided list of objects,
	 * using the given export properties and localized field names.
	 */
	private String[][] asStringArray(String[] exportProps, String[] localeFields, List<E> exportList, String fileLayout) 
	throws InvocationTargetException, IllegalArgumentException, IllegalAccessException {

		return getPojoPersistor().asStringArray(exportProps, localeFields, exportList);
	}

	public E save(DfxPrincipal principal, E obj, String i18nLocale) 
	throws OptimisticLockException, DataAccessException, IllegalArgumentException, 
	IllegalAccessException, InvocationTargetException, DMServerException
	{
		return doSave(obj, getPojoPersistor(), i18nLocale);
	}

	protected <T extends ModelObjectImpl> T doSave(T obj, PojoPersistor<T> persistor, String i18nLocale) 
	throws InvocationTargetException, IllegalAccessException, OptimisticLockException
	{		
		// A clean object that already has an id needs no write. New objects always go through,
		// even when not dirty, because a null id means no row exists yet.
		if (!obj.isDirty() && null != obj.getId()) {
			return obj;
		}
		persistor.setLocale(i18nLocale);
		// Only a translated persistor can report true here. If the table has no column for this
		// locale, the schema is evolved first. On failure, doTranslation stays false and the save
		// proceeds without locale columns.
		boolean doTranslation = checkTableQuery(persistor, i18nLocale);
		if (persistor.isTranslated() && !doTranslation) {
			// need to evolve schema to accommodate new locale
			doTranslation = addI18NColumns(persistor, i18nLocale);
		}
		
		
		if (null == obj.getId()) {
			QueryBundle query = persistor.getInsertQuery(obj, doTranslation);
			KeyHolder keys = new GeneratedKeyHolder(); 
			// Asks the driver to return only the id column as the generated key. getKey() fails if
			// the insert yields zero keys or more than one.
			getJdbcTemplate().update(query.getSql(), query.getParams(), keys,
					new String[] {persistor.getIdColumn()});
			// The key is parsed through its string form so any numeric key type becomes an
			// Integer.
			obj.setId(Integer.valueOf(keys.getKey().toString()));
			if (obj instanceof MetaModelObject) {
				((MetaModelObject)obj).setOpSeq(0);
			}
			// Values filled in by the database (defaults, triggers) are read back by primary key
			// so the in-memory object matches the row.
			if (query.hasGeneratedValues()) {
				// retrieve the one row given the primary key
				QueryBundle postquery = persistor.getPostInsertQuery(obj, query);
				T updated = getJdbcTemplate().queryForObject(postquery.getSql(), postquery.getParams(), persistor);
				persistor.updateGeneratedValues(obj, updated, postquery.getGeneratedProperties());
			}
		} else {
			QueryBundle query = persistor.getUpdateQuery(obj, doTranslation);
			int count = getJdbcTemplate().update(query.getSql(), query.getParams());
			// Zero rows updated usually means the row's op sequence no longer matches.
			// checkOpSeqError turns that into an OptimisticLockException. Otherwise the missed
			// update passes silently.
			if (0 == count) {
				checkOpSeqError(obj, persistor);
			}
			if (query.hasGeneratedValues()) {
				// retrieve the one row given the primary key
				QueryBundle postquery = persistor.getPostInsertQuery(obj, query);
				T updated = getJdbcTemplate().queryForObject(postquery.getSql(), postquery.getParams(), persistor);
				persistor.updateGeneratedValues(obj, updated, postquery.getGeneratedProperties());
			}
		}
		// Cleared only after every statement succeeded, so a thrown exception leaves the object
		// dirty for a retry.
		obj.setDirty(false);
		return obj;
	}
	
	/**
	 * Attempts to 'schema-evolve' the i18n columns for this table so that the
	 * schema will accept a newly supported locale.
	 * @param <T> is the type parameter of the final table pojo
	 * @param persistor is the persistor to benefit from the schema evolution
	 * @param locale is the locale of the columns to add
	 * @return true if all i18n columns were evolved
	 */
	private <T extends ModelObjectImpl> boolean addI18NColumns(PojoPersistor<T> persistor, String locale) {
		boolean schemaEvolutionComplete = false;
		try {
			PreparedStatementCallback<T> callback = new PreparedStatementCallback<T>() {
				@Override
				public T doInPreparedStatement(PreparedStatement ps) throws SQLException, DataAccessException {
					ps.execute();
					return null;
				}
			};
			
			// Each i18n property gets its own DDL statement. Any failure stops the loop and
			// returns false, even if earlier columns were already added.
			for (String propertyName : persistor.getI18NProperties()) {
				String evolveSQL = persistor.getI18NEvolutionSql(propertyName, getDbServerType(), locale);
				Logger.getLogger(getClass()).log(Level.DEBUG, "Evolving Schema for i18n : '" + persistor.getTablename() + "' for locale '" + locale + "'");
				Logger.getLogger(getClass()).log(Level.TRACE, evolveSQL);
				
				@SuppressWarnings("unchecked")
				Map<String, ?> args = Collections.EMPTY_MAP;
				getJdbcTemplate().execute(evolveSQL, args, callback);
			}
			schemaEvolutionComplete = true;
		} catch (Throwable th) {
			Logger.getLogger(getClass()).log(Level.ERROR, "Unable to schema-evolve table for : '" + persistor.getTablename() + "'", th);
		}
		return schemaEvolutionComplete;
	}

	/**
	 * Sets the effective date of the object. 
	 * @param obj is the object to retire/unretire.
	 * @param effective is the new effective date
	 * @param i18nLocale is the default locale for i18n
	 * @throws OptimisticLockException 
	 */
	public void retire(DfxPrincipal principal, E obj, Date effective, String i18nLocale) 
	throws OptimisticLockException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, DMServerException
	{
		if (!(obj instanceof Retireable)) {
			throw new IllegalArgumentException("Retire invoked on an object that is not retireable");
		}
		MDMPersistor<E> persistor = getPojoPersistor();
		// The database's own date-time function is passed in so the retire query can stamp the
		// current time in the right dialect.
		QueryBundle query = persistor.getRetireQuery(obj, effective, getDbServerType().getDateTimeFunction());
		int count = getJdbcTemplate().update(query.getSql(), query.getParams());
		if (0 == count) {
			checkOpSeqError(obj, persistor);
		}
		// Reads the row back after retiring so validTo and opSeq reflect what the database stored
		// rather than the requested values.
		query = persistor.getPostRetireQuery(obj);
		E returned = getJdbcTemplate().queryForObject(query.getSql(), query.getParams(), persistor);
		((Retireable)obj).setValidTo(((Retireable)returned).getValidTo());
		if (obj instanceof MetaModelObject) {
			((MetaModelObject)obj).setOpSeq(((MetaModelObject)returned).getOpSeq());
		}
	}

	private <T extends ModelObjectImpl> void checkOpSeqError(T obj, PojoPersistor<T> persistor) throws OptimisticLockException {
		// Only MetaModelObjects carry an op sequence. For other types, a zero-row update is not
		// reported at all.
		if (obj instanceof MetaModelObject) {
			QueryBundle query = persistor.getObjectQuery(obj.getId());
			T updated = getJdbcTemplate().queryForObject(query.getSql(), query.getParams(), persistor);
			// A differing op sequence means another writer changed the row. The exception carries
			// that newer row. Equal values fall through without an error.
			if (!((MetaModelObject)obj).getOpSeq().equals(((MetaModelObject)updated).getOpSeq())) {
				throw new OptimisticLockException((MetaModelObject)updated);
			}
		}
	}

	/**
	 * Returns a list of all objects known by the persistor, filtered by activeOnly.
	 * @param activeOnly will filter out retired objects if true
	 * @param startIndex is not used; the whole list is returned
	 * @param count is not used; the whole list is returned
	 * @param sortProperty is the property by which to sort the output
	 * @param isAscending sets the sort direction
	 * @param locale is the default locale for i18n
	 * @return the list of persisted objects
	 * @throws InvocationTargetException 
	 */
	public List<E> list(boolean activeOnly, int startIndex, int count, String sortProperty, 
			boolean isAscending, String locale) throws InvocationTargetException {
		PojoPersistor<E> persistor = getPojoPersistor();
		persistor.setLocale(locale);
		return sort(doList(activeOnly, persistor), sortProperty, isAscending);
	}

	protected <T extends ModelObjectImpl> List<T> doList(boolean activeOnly, PojoPersistor<T> persistor) 
			throws InvocationTargetException {
		return doList(activeOnly, persistor, null);
	}

	protected <T extends ModelObjectImpl> List<T> doList(boolean activeOnly, PojoPersistor<T> persistor, String andClause) 
			throws InvocationTargetException {
		QueryBundle query = persistor.getListQuery(activeOnly);
		String sql = query.getSql();
		// For active-only lists, the query text is a MessageFormat pattern with the date-time
		// function as argument {0}. It already has a WHERE clause, so the extra clause is joined
		// with AND. In the other branch, the plain query gets WHERE.
		if (activeOnly) {
			sql = MessageFormat.format(sql, getDbServerType().getDateTimeFunction()) 
					+ (null != andClause ? " AND " + andClause : "");
		} else if (null != andClause) {
			sql = sql + " WHERE " + andClause;
		}
		@SuppressWarnings("unchecked")
		List<T> result = getJdbcTemplate().query(sql, Collections.EMPTY_MAP, persistor);
		return result;
		}
	
	/**
	 * Sorts the list of POJOs by the given property.
	 */
	public List<E> sort(List<E> values, String sortProperty, boolean isAscending) {
		// A null property, or one without an accessor, leaves the list in its original order. The
		// given list is sorted in place and returned.
		if (sortProperty != null) {
			Comparator<E> comparator = makePropertyComparator(sortProperty, isAscending);
			if (comparator != null) {
				Collections.sort(values, comparator);
			}
		}
		return values;
	}

	/**
	 * @return the DBServerType of the underlying datasource.
	 * @throws InvocationTargetException 
	 */
	public synchronized DBServerType getDbServerType() throws InvocationTargetException {
		if (null == dbServerType) {
			Connection conn = null;
			try {
				conn = getDatasource().getConnection();
				DatabaseMetaData metadata = conn.getMetaData();
				String dbmsProduct = metadata.getDatabaseProductName();
				dbServerType = DBServerType.fromProductName(dbmsProduct);
				// UNKNOWN is still cached and returned, so the metadata is not queried again.
				if (DBServerType.UNKNOWN == dbServerType) {
					Logger.getLogger(getClass()).log(Level.ERROR, "Unrecognized DBMS Product: '" + dbmsProduct + "'");
				}
			} catch (SQLException sqle) {
				throw new InvocationTargetException(sqle);
			} finally {
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException sqle) {
						// no-op
					}
				}
			}
		}
		return dbServerType;
	}

	/**
	 * Sets the datasource for this database processor.
	 * @param datasource is the data source
	 */
	public void setDatasource(DataSource datasource) {
		this.datasource = datasource;
	}

	protected DataSource getDatasource() {
		return this.datasource;
	}

	public void setJdbcTemplate(NamedParameterJdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * @return the jdbcTemplate
	 */
	protected NamedParameterJdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	/**
	 * Makes a comparator for the given property.
	 * @param property is the property by which to sort
	 * @return a comparator to perform the sort
	 */
	protected Comparator<E> makePropertyComparator(String property, boolean isAscending) {
		final Method accessor = findAccessor(property);
		if (accessor == null) {
			return null;
		}
		Function<Comparable, E> fn = new Function<Comparable, E>() {
			@Override
			public Comparable eval(E obj) {
				return getComparableValue(obj, accessor);
			}
		};
		Comparator<E> comparator = ObjectUtils.appliedComparator(fn);
		return isAscending ? comparator : ObjectUtils.negate(comparator);
	}

	private Method findAccessor(String property) {
		// Tried in order. For example, property "Active" finds getActive before isActive. The
		// property must already be capitalised, because the name is concatenated as given.
		String prefixes[] = { "get", "is", "has" };

		Class<?> pojoClass = getPojoClass();
		for (String prefix : prefixes) {
			try {
				Method accessor = pojoClass.getMethod(prefix + property);
				return accessor;
			} catch (NoSuchMethodException x) {
				continue;
			}
		}
		Logger.getLogger(getClass()).log(Level.ERROR, "Cannot sort " + pojoClass.getSimpleName() + " on property \"" + property + "\"");
		return null;
	}

	private Comparable<?> getComparableValue(E obj, Method accessor) {
		try {
			Object value = accessor.invoke(obj);
			// Strings compare upper-cased so sorting ignores case. Values that are not Comparable
			// compare by their string form. Accessor failures yield null.
			if (value instanceof String) {
				value = ((String)value).toUpperCase();
			} else if (!(value instanceof Comparable)) {
				value = ObjectUtils.toString(value);
			}
			return (Comparable<?>)value;
		} catch (InvocationTargetException x) {
			Logger.getLogger(getClass()).log(Level.ERROR, accessor.getName() + ": " + x.getMessage());
		} catch (IllegalAccessException x) {
			// ignore
		}
		return null;
	}
	
	private boolean checkTableQuery(PojoPersistor<?> persistor, String locale) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		if (!persistor.isTranslated()) {
			return false;
		}
		String lc_locale = locale.toLowerCase();
		// "where 1=2" returns no rows but still exposes the column metadata, so the table's
		// columns can be inspected cheaply.
		StringBuffer buff = new StringBuffer("select * from ")
	    	.append(persistor.getTablename())
	    	.append(" where 1=2");
	    Connection conn = null;
	    Statement stmt = null;
		ResultSet rs = null;
		try {
	    	conn = getDatasource().getConnection();
	    	stmt = conn.createStatement();
			rs = stmt.executeQuery(buff.toString());
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				String colName = rs.getMetaData().getColumnName(i).toLowerCase();
				// Matches by suffix only. A column counts for the locale when its lower-cased name
				// ends with an underscore and the lower-cased locale, e.g. "name_fr" for "FR".
				if (colName.endsWith("_" + lc_locale)) {
					return true;
				}
			}
		} catch (SQLException sqle) {
			throw new InvocationTargetException(sqle);
		} finally {
			if (null != rs) try { rs.close(); } catch (SQLException sqle) { /* no-op */ }
			if (null != stmt) try { stmt.close(); } catch (SQLException sqle) { /* no-op */ }
			if (null != conn) try { conn.close(); } catch (SQLException sqle) { /* no-op */ }
		}
		return false;
	}
		
}
