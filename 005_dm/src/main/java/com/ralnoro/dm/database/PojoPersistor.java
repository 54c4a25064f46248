package com.ralnoro.dm.database;

import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.MetaModelObject;
import com.ralnoro.dm.mdm.model.Retireable;
import com.ralnoro.dm.model.impl.ModelObjectImpl;
import com.ralnoro.dm.model.util.DBServerType;
import com.ralnoro.dm.model.util.StringUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobHandler;

/**
 * A <code>PojoPersistor</code> object contains most of the logic used to serialize/deserialize
 * a POJO to SQL. (Deserialization is handled via the RowMapper interface in this class.)
 *
 *
 * @param <T> the type of the POJO being persisted
 */
public class PojoPersistor<T extends ModelObjectImpl> implements RowMapper<T> {

    /**
     * Constant representing the SQL type for the TIMESTAMP WITH LOCAL TIME ZONE column available in
     * Oracle.
     */
    private static final int TIMESTAMP_LTZ = -102;
    /**
     * All of these maps are filled once in the constructor and only read afterwards, except
     * locale.
     */
    protected Class<T> clazz;
    private String tableName;
    protected String idProperty;
    protected String lockProperty;
    /**
     * Property name "ValidTo" is fixed, so getRetireColumn returns null unless the class maps a
     * getValidTo getter.
     */
    protected String retireProperty = "ValidTo";
    private Set<String> finders = new HashSet<String>();
    private Set<String> generated = new HashSet<String>();
    private Set<String> fixedProperties = new HashSet<String>();
    private Set<String> clobs = new HashSet<String>();
    protected Map<String,String> propColMap = new HashMap<String,String>();
    private Map<String,Integer> propTypeMap = new HashMap<String,Integer>();
    /**
     * Getters are keyed by property name, while setters are keyed by the lower-cased column name
     * so mapRow can match result set columns.
     */
    protected Map<String,Method> getters = new HashMap<String,Method>();
    private Map<String,Method> setters = new HashMap<String,Method>();
    protected Map<String,Method> transients = new HashMap<String,Method>();
    private String locale;
    private Map<String,Integer> i18nProperties = new HashMap<String,Integer>();


    /**
     * Throws IllegalArgumentException unless the class has both Entity and Table, and at least one
     * Column getter of a supported type.
     */
    public PojoPersistor(Class<T> clazz) {
        this.clazz = clazz;
        Annotation[] clsAnnotations = clazz.getAnnotations();
        boolean isEntity = false;
        for (Annotation anAnno : clsAnnotations) {
            if (anAnno instanceof Table) {
                tableName = ((Table)anAnno).name();
            } else if (anAnno instanceof Entity) {
                isEntity = true;
            }
        }
        // Reaching this point with Entity but no Table still gives the "missing a Table" message.
        if (isEntity && null != tableName) {
            getPersistentProperties();
            if (propColMap.isEmpty()) {
                throw new IllegalArgumentException(
                        "Pojo does not have any mapped columns");
            }
        } else {
            throw new IllegalArgumentException("Pojo is missing a Table annotation");
        }
    }

    /**
     * Scans public getters, including inherited ones. The property name is the getter name without
     * "get", so getName gives "Name". If Id or Version appears twice, the last getter seen wins,
     * in no fixed order.
     */
    private void getPersistentProperties() {
        Method[] methods = clazz.getMethods();
        for (Method aMethod : methods) {
            String methodName = aMethod.getName();
            if (methodName.startsWith("get")) {
                Column colAnnotation = aMethod.getAnnotation(Column.class);
                if (null != colAnnotation) {
                    String propertyName = methodName.substring(3);
                    propColMap.put(propertyName,colAnnotation.name());
                    getters.put(propertyName, aMethod);
                    Class<?> retType = aMethod.getReturnType();
                    propTypeMap.put(propertyName,getSQLTypeFor(retType));
                    try {
                        // A missing setter is not fatal; the column stays writable to SQL, but
                        // mapRow and updateGeneratedValues skip it.
                        setters.put(colAnnotation.name().toLowerCase(), clazz.getMethod("set" + propertyName, retType));
                    } catch (NoSuchMethodException nsme) {
                        Logger.getLogger(getClass()).log(Level.DEBUG, "No set method found for " + propertyName);
                    }
                    //Check for Annotations
                    I18N i18nAnnotation = aMethod.getAnnotation(I18N.class);
                    if (null != i18nAnnotation) {
                        i18nProperties.put(propertyName, i18nAnnotation.length());
                    }
                    Id idAnnotation = aMethod.getAnnotation(Id.class);
                    if (null != idAnnotation) {
                        idProperty = propertyName;
                    }
                    Version versAnnotation = aMethod.getAnnotation(Version.class);
                    if (null != versAnnotation) {
                        lockProperty = propertyName;
                    }
                    CreateOnly createOnlyAnnotation = aMethod.getAnnotation(CreateOnly.class);
                    if (null != createOnlyAnnotation) {
                        fixedProperties.add(propertyName);
                    }
                    Lob lobAnnotation = aMethod.getAnnotation(Lob.class);
                    if (null != lobAnnotation) {
                        clobs.add(propertyName);
                        // This overrides the type from the return type. The type check above still
                        // runs first, so a Lob getter must still return a supported type.
                        propTypeMap.put(propertyName,Types.CLOB);
                    }
                    Finder finderAnnotation = aMethod.getAnnotation(Finder.class);
                    if (null != finderAnnotation) {
                        finders.add(propertyName);
                    }
                    Generated generatorAnnotation = aMethod.getAnnotation(Generated.class);
                    if (null != generatorAnnotation) {
                        generated.add(propertyName);
                    }
                }

                // Transient getters need no Column and serve only for export in asStringArray.
                Transient transAnnotation = aMethod.getAnnotation(Transient.class);
                if (null != transAnnotation) {
                    String propertyName = methodName.substring(3);
                    transients.put(propertyName, aMethod);
                }
            }
        }
    }

    /**
     * Only String, char, int and Date are accepted, with their wrappers. Any other type, such as
     * long, aborts construction.
     */
    private Integer getSQLTypeFor(Class<?> retType) {
        if (retType.equals(String.class)) {
            return Types.VARCHAR;
        }
        if (retType.equals(Character.class) || retType.equals(char.class)) {
            return Types.VARCHAR;
        }
        if (retType.equals(Integer.class) || retType.equals(int.class)) {
            return Types.INTEGER;
        }
        if (retType.equals(Date.class)) {
            return Types.TIMESTAMP;
        }
        Logger.getLogger(getClass()).log(Level.ERROR, "Unrecognized type: " + retType.getName());
        throw new IllegalArgumentException("Unrecognized type: " + retType.getName());
    }

    public String getTablename() {
        return tableName;
    }

    public String getIdColumn() {
        return propColMap.get(idProperty);
    }

    public String getLockColumn() {
        return propColMap.get(lockProperty);
    }

    public String getRetireColumn() {
        return propColMap.get(retireProperty);
    }

    public boolean isTranslated() {
        return !i18nProperties.isEmpty();
    }

    public Collection<String> getI18NProperties() {
        return Collections.unmodifiableSet(i18nProperties.keySet());
    }

    /**
     * Returns null for an unmapped property. For example, column NAME, locale fr and length 50
     * give "alter table T add (NAME_fr nvarchar2(50))" on Oracle.
     */
    public String getI18NEvolutionSql(String propertyName, DBServerType dbms, String locale) {
        String columnName = propColMap.get(propertyName);
        if (null == columnName) {
            return null;
        }
        columnName += '_' + locale;
        Integer colLength = i18nProperties.get(propertyName);
        String sql;
        switch(dbms) {
            case ORACLE:
                sql = "alter table " + tableName + " add (" + columnName + " nvarchar2(" + colLength +"))";
                break;
            case SQLSERVER:
                sql = "alter table " + tableName + " add " + columnName + " nvarchar(" + colLength +")";
                break;
            case POSTGRES:
                sql = "alter table " + tableName + " add column " + columnName + " varchar(" + colLength +")";
                break;
            default:
                throw new IllegalArgumentException("Unsupported DBMS provided to evolveI18nColumns");
        }
        return sql;
    }

    public QueryBundle getListQuery() {
        return getListQuery(false);
    }

    /**
     * The {0} placeholder is left for the caller to fill with the current date value. The filter
     * applies only to Retireable classes.
     */
    public QueryBundle getListQuery(boolean showActiveOnly) {
        QueryBundle q = new QueryBundle();
        StringBuffer buff = new StringBuffer("select *");
        buff.append(" from ").append(getTablename());
        if (showActiveOnly && Retireable.class.isAssignableFrom(clazz)) {
            buff.append(" where MDM_VALID_FROM_DTTM<{0} and (MDM_VALID_TO_DTTM IS NULL OR MDM_VALID_TO_DTTM > {0})");
        }        
        q.setSql(buff.toString());
        return q;
    }

    public QueryBundle getObjectQuery(Integer id) {
        QueryBundle q = new QueryBundle();
        StringBuffer buff = new StringBuffer("select *");
        buff.append(" from ").append(getTablename());
        buff.append(" where ").append(propColMap.get(idProperty));
        buff.append("=:").append(idProperty);
        q.addParam(idProperty, id, propTypeMap.get(idProperty));
        q.setSql(buff.toString());
        return q;
    }

    /**
     * Construct the SQL to insert this instance into the database. The SQL includes placeholders for
     * inserting values from the POJO into the Query object.
     *
     * @param anObj      an instance of the POJO
     * @param doTranslation a flag indicating if the translated columns should be inserted
     *                      or the properties should be removed from the SQL.
     * @return a QueryBundle for this operation
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public QueryBundle getInsertQuery(T anObj, boolean doTranslation) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // Exact class match is required, so subclasses of T are rejected too.
        if ( ! anObj.getClass().equals(clazz)) {
            throw new IllegalArgumentException("Wrong pojo provided to query");
        }
        QueryBundle q = new QueryBundle();
        StringBuffer buff = new StringBuffer("insert into ");
        buff.append(getTablename()).append(" (");
        StringBuffer valueBuff = new StringBuffer(" values (");
        boolean isFirst = true;
        // Order follows the HashMap and can vary. Column and value lists stay aligned only because
        // both are appended in the same step.
        for (String propertyName : propColMap.keySet()) {
            Method m = getters.get(propertyName);
            Object value = m.invoke(anObj);
            boolean dropValue = false;
            // The lock column is always left out of inserts. A generated column is left out only
            // when its value is null; any value set on it is inserted.
            if ((null == value && generated.contains(propertyName)) || propertyName.equals(lockProperty)) {
                q.addGeneratedProperty(propertyName);
                continue;
            }
            // The id column is never inserted; its name is recorded so the caller can read back
            // the automatic key.
            if (propertyName.equals(idProperty)) {
                q.addKeyName(propColMap.get(propertyName));  // Add the name of the field with an automatic key
                continue;
            } else {
                // The parameter is registered even when the column is then dropped from the SQL.
                q.addParam(propertyName, value, propTypeMap.get(propertyName));
                if (i18nProperties.keySet().contains(propertyName)) {
                    if (doTranslation) {
                        if ( ! isFirst) {
                            buff.append(',');
                            valueBuff.append(',');
                        }
                        isFirst = false;
                        // Translated columns get a locale suffix, e.g. NAME becomes NAME_fr. If
                        // locale was never set, this writes NAME_null.
                        buff.append(propColMap.get(propertyName)).append("_").append(locale);
                    } else {
                        dropValue = true;
                        Method setM = setters.get(propColMap.get(propertyName).toLowerCase());
                        setM.invoke(anObj, (Object)null); // Cast is required for reflection by the way
                        Logger.getLogger(getClass()).log(Level.DEBUG, "No translatable column found for " + propertyName + " for " + locale);
                    }
                } else {
                    if ( ! isFirst) {
                        buff.append(',');
                        valueBuff.append(',');
                    }
                    isFirst = false;
                    buff.append(propColMap.get(propertyName));
                }
                if ( ! dropValue) {
                    valueBuff.append(':').append(propertyName);
                }
            }
        }
        buff.append(") ").append(valueBuff.toString()).append(')');
        q.setSql(buff.toString());
        return q;
    }

    /**
     * Construct the SQL from a Post-insert query. The query should use the Object in parameter layout. The
     * InsertQuery generated by this object has both the 'getGeneratedProperties' and 'getKeyName' values
     * set from the POJO properties.
     *
     * @param anObj an instance of the POJO used to generate the query.
     * @param q     an InsertQuery object
     * @return Return the QueryObject with its SQL field value populated
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public QueryBundle getPostInsertQuery(T anObj, QueryBundle q)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if ( ! anObj.getClass().equals(clazz)) {
            throw new IllegalArgumentException("Wrong pojo provided to query");
        }
        q.resetParams();

        StringBuffer buff = new StringBuffer("select ");
        boolean isFirst = true;
        for (String propertyName : q.getGeneratedProperties()) {
            if (!isFirst) {
                buff.append(',');
            }
            isFirst = false;
            buff.append(propColMap.get(propertyName));
        }
        buff.append(" from ").append(getTablename());
        buff.append(" where ");
        buff.append(propColMap.get(idProperty)).append("=:").append(idProperty);
        Method m = getters.get(idProperty);
        q.addParam(idProperty, m.invoke(anObj), Types.INTEGER);
        q.setSql(buff.toString());
        return q;
    }

    /**
     * Construct the SQL to update the record corresponding to the value of anObj
     *
     * @param anObj      the POJO instance
     * @param doTranslation a flag indicating if the translated columns should be inserted
     *                      or the properties should be removed from the SQL.
     * @return a QueryBundle for this operation
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public QueryBundle getUpdateQuery(T anObj, boolean doTranslation)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if ( ! anObj.getClass().equals(clazz)) {
            throw new IllegalArgumentException("Wrong pojo provided to query");
        }
        Integer opSeqValue = null;
        QueryBundle q = new QueryBundle();
        StringBuffer buff = new StringBuffer("update ");
        buff.append(getTablename()).append(" set ");
        boolean isFirst = true;
        // The id is skipped, so it is never in the set list.
        for (String propertyName : propColMap.keySet()) {
            if (idProperty.equalsIgnoreCase(propertyName)) {
                continue;
            }
            if (generated.contains(propertyName) || propertyName.equals(lockProperty)) {
                q.addGeneratedProperty(propertyName);
            }
            Method m = getters.get(propertyName);
            Object value = m.invoke(anObj);
            boolean dropValue = false;
            // The lock column is written as the old value plus 1, and the old value is put into
            // the where clause. If 0 rows are updated, the row changed concurrently. A null lock
            // value throws a NullPointerException here.
            if (propertyName.equalsIgnoreCase(lockProperty)) {
                opSeqValue = (Integer) value;
                value = 1 + opSeqValue;
            }
            if (i18nProperties.keySet().contains(propertyName)) {
                if (doTranslation) {
                    if ( ! isFirst) {
                        buff.append(',');
                    }
                    isFirst = false;
                    buff.append(propColMap.get(propertyName)).append("_").append(locale);
                } else {
                    // Dropped properties still appear in the generated list if they are marked as
                    // generated.
                    dropValue = true;
                    Method setM = setters.get(propColMap.get(propertyName).toLowerCase());
                    setM.invoke(anObj, (Object)null); // Cast is required for reflection by the way
                    Logger.getLogger(getClass()).log(Level.DEBUG, "No translatable column found for " + propertyName + " for " + locale);
                }
            } else {
                if (!isFirst) {
                    buff.append(',');
                }
                isFirst = false;
                buff.append(propColMap.get(propertyName));
            }
            if ( ! dropValue) {
                buff.append("=:").append(propertyName);
                q.addParam(propertyName, value, propTypeMap.get(propertyName));
            }
        }
        buff.append(" where ").append(propColMap.get(idProperty));
        buff.append("=:").append(idProperty);
        q.addParam(idProperty, getters.get(idProperty).invoke(anObj), propTypeMap.get(idProperty));
        if (null != opSeqValue) {
            buff.append(" and ").append(propColMap.get(lockProperty));
            // The old lock value is written into the SQL as a literal, not as a bound parameter.
            buff.append('=').append(Integer.toString(opSeqValue));
        }
        q.setSql(buff.toString());
        return q;
    }

    /**
     * Construct the SQL to retire the instance corresponding to 'anObj'
     *
     * @param anObj the POJO
     * @return a QueryBundle for this operation
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public QueryBundle getRetireQuery(T anObj, Date effectiveDate, String dateFunction)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if ( ! anObj.getClass().equals(clazz)) {
            throw new IllegalArgumentException("Wrong pojo provided to query");
        }
        Integer opSeqValue = null;
        // Optimistic locking applies only to MetaModelObject instances; others are retired without
        // a version check.
        if (anObj instanceof MetaModelObject) {
            opSeqValue = ((MetaModelObject)anObj).getOpSeq();
        }
        QueryBundle q = new QueryBundle();
        StringBuffer buff = new StringBuffer("update ");
        if (null == effectiveDate) {
            buff.append(getTablename()).append(" set MDM_VALID_TO_DTTM=" + dateFunction);
        } else {
            buff.append(getTablename()).append(" set MDM_VALID_TO_DTTM=:").append(retireProperty);
        }
        if (null != opSeqValue) {
            buff.append(',').append(propColMap.get(lockProperty));
            buff.append('=').append( Integer.toString(1 + opSeqValue));
        }
        buff.append(" where ");
        buff.append(propColMap.get(idProperty)).append("=:").append(idProperty);
        if (null != opSeqValue) {
            buff.append(" and ").append(propColMap.get(lockProperty));
            buff.append('=').append(Integer.toString(opSeqValue));
        }
        Method m = getters.get(idProperty);
        if (null != effectiveDate) {
            q.addParam(retireProperty, effectiveDate, Types.TIMESTAMP);
        }
        q.addParam(idProperty, m.invoke(anObj), Types.INTEGER);
        q.setSql(buff.toString());
        return q;
    }

    /**
     * Construct a SQL query to pick up any changes to the POJO instance 'anObj' that might
     * have been made by a database trigger.
     *
     * @param anObj the POJO
     * @return a QueryBundle for this operation
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public QueryBundle getPostRetireQuery(T anObj)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if ( ! anObj.getClass().equals(clazz)) {
            throw new IllegalArgumentException("Wrong pojo provided to query");
        }
        QueryBundle q = new QueryBundle();
        StringBuffer buff = new StringBuffer("select ");
        buff.append(propColMap.get(lockProperty)).append(',').append(propColMap.get(retireProperty));
        buff.append(" from ").append(getTablename());
        buff.append(" where ");
        buff.append(propColMap.get(idProperty)).append("=:").append(idProperty);
        Method m = getters.get(idProperty);
        q.addParam(idProperty,m.invoke(anObj), Types.INTEGER);
        q.setSql(buff.toString());
        return q;
    }

    /**
     * Update the 'obj' instance with any generated values from the updated instance
     *
     * @param obj                 the POJO to be updated
     * @param updated             a POJO instance retrieved from the database after an update operation
     *                            and which reflects generated values (sequence, etc.)
     * @param generatedProperties a list of field names which have generated values
     * @return the POJO updated with any generated values
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public T updateGeneratedValues(T obj, T updated, List<String> generatedProperties)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        for (String propertyName : generatedProperties) {
            Method getter = getters.get(propertyName);
            Object value = getter.invoke(updated);
            Method setter = setters.get(propColMap.get(propertyName).toLowerCase());
            if (null != setter) {
                setter.invoke(obj, value);
            }
        }
        return obj;
    }

    /**
     *
     * @param aTableName the table name for the secondary table
     * @param columnName the column name for the foreign key of the parent record
     * @param id the ID of the parent record
     * @return the SQL statement retiring the associated records
     */
    public String getRetireAssociationsQuery(String aTableName, String columnName, Integer id) {
        StringBuffer buff = new StringBuffer("update ");
        buff.append(aTableName).append(" set mdm_valid_to_dttm={0} where ");
        buff.append(columnName).append('=').append(id);
        return buff.toString();
    }

    /**
     * Converts the pojos from <code>exportList</code> to a string array.
     *
     * @param properties an array of Pojo property names which will be included in the converted Strings
     *
     * @param fields an array of column labels for use with the properties
     *
     * @param exportList the pojos to convert
     * @return the column labels followed by one row of strings per pojo
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public String[][] asStringArray(String[] properties, String[] fields, List<T> exportList) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        List<String[]> rows = new ArrayList<String[]>();
        rows.add(fields);
        // Use transients Map if getters doesn't have the getter
        Method[] getterMethods = new Method[properties.length];
        for (int idx = 0; idx < properties.length; idx++) {
            getterMethods[idx] = getters.get(properties[idx]);
            if (null == getterMethods[idx]) {
                getterMethods[idx] = transients.get(properties[idx]);
            }
        }
        for (T anObj : exportList) {
            String[] objFields = new String[properties.length];
            for (int idx = 0; idx < properties.length; idx++) {
                if (null == getterMethods[idx]) {
                    objFields[idx] = "";
                } else {
                    Object value = getterMethods[idx].invoke(anObj);
                    objFields[idx] = null == value ? "" : value instanceof EntityType ? ((EntityType)value).getType() : value.toString();
                }
            }
            rows.add(objFields);
        }
        return rows.toArray(new String[rows.size()][]);
    }

    @Override
    public T mapRow(ResultSet rs, int rowNum) throws SQLException {
        DefaultLobHandler handler = new DefaultLobHandler();
        T impl = null;
        // With no locale the extension is empty, so every unmatched column "ends with" it and its
        // base name is itself, which still finds no setter.
        String localeExtension = null == locale ? "" : "_"+locale.toLowerCase();
        Map<Method,Object> localeOverrides = new HashMap<Method, Object>();
        try {
            impl = clazz.newInstance();
            ResultSetMetaData rsmd = rs.getMetaData();
            int colCount = rsmd.getColumnCount();
            for (int i = 1; i <= colCount; i++) {
                String colName = rsmd.getColumnName(i).toLowerCase();
                Method m = setters.get(colName);
                boolean isOverride = false;
                if (null == m) {
                    if (colName.endsWith(localeExtension)) {
                        String baseName = colName.substring(0, Math.max(0 , colName.length() - localeExtension.length()));
                        m = setters.get(baseName);
                        if (null != m) {
                            isOverride = true;
                        }
                    }
                    if (null == m) {
                        Logger.getLogger(getClass()).log(Level.DEBUG, "No set method found for " + colName);
                        continue;
                    }
                }
                int sqlType = rsmd.getColumnType(i);
                // A VARCHAR column bound to a Character setter is read as CHAR so that only its
                // first character is kept.
                if (Types.VARCHAR == sqlType) {
                    Class<?> paramType = m.getParameterTypes()[0];
                    if (Character.class.equals(paramType) || char.class.equals(paramType)) {
                        sqlType = Types.CHAR;
                    }
                }
                Object colValue = null;
                switch (sqlType) {
                    case TIMESTAMP_LTZ:
                    case Types.TIMESTAMP:
                    case Types.DATE:
                        colValue = rs.getTimestamp(i);
                        break;
                    case Types.CHAR:
                        colValue = rs.getString(i);
                        if ( ! rs.wasNull() && ((String)colValue).length() > 0 && ! String.class.equals(m.getParameterTypes()[0])) {
                            colValue = new Character(((String) colValue).charAt(0));
                        }
                        break;
                    case Types.CLOB:
                    case Types.LONGVARCHAR:
                        colValue = ((LobHandler) handler).getClobAsString(rs, rsmd.getColumnName(i));
                        break;
                    case Types.VARCHAR:
                    case Types.NVARCHAR:
                        colValue = rs.getString(i);
                        break;
                    // INTEGER falls through to NUMERIC, which reads the same value again; the
                    // result is identical.
                    case Types.INTEGER:
                        colValue = rs.getInt(i);
                    case Types.NUMERIC:
                        colValue = rs.getInt(i);
                        break;
                    // Unknown types set null, so the setter is called with null, which fails for
                    // primitive parameters.
                    default:
                        Logger.getLogger(getClass()).log(Level.WARN,"Unrecognized column type " + sqlType);
                }
                // For unknown types wasNull reflects the last column read; colValue is null
                // anyway.
                if (rs.wasNull()) {
                    colValue = null;
                }
                // An override value replaces the base only if it is a non-blank String; blank or
                // non-String overrides are dropped.
                if (!isOverride) {
                    m.invoke(impl, colValue);
                } else {
                    localeOverrides.put(m, colValue);
                }
            }
            // Do overrides if any here
            for (Map.Entry<Method, Object> anOverride : localeOverrides.entrySet()) {
                Object value = anOverride.getValue();
                if (value instanceof String) {
                    if (!StringUtils.isBlank((String)value)) {
                        anOverride.getKey().invoke(impl, anOverride.getValue());
                    }
                }
            }
        } catch (SQLException e) {
            Logger.getLogger(getClass()).log(Level.ERROR, e);
            // This is bad and we should zero in on the problem
            throw e;
        } catch (Throwable e) {
            Logger.getLogger(getClass()).log(Level.ERROR, e);
            // This is bad and we should zero in on the problem
            throw new SQLException(e);
        }
        return impl;
    }

    public void setLocale(String aLocale) {
        locale = aLocale;
    }
}
