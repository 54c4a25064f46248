/*
 * Builds SQL for one pojo class whose rows carry an MDM_VALID_FROM_DTTM/MDM_VALID_TO_DTTM validity
 * window. Records are retired by setting the end date, not by deleting them. The retire update and
 * the follow-up select both key on the id property read through its getter. When the pojo is a
 * MetaModelObject, the update also checks and bumps its op seq. The class can also flatten pojos
 * into a string grid for export.
 */
package com.ralnoro.dm.database.mdm;

import com.ralnoro.dm.database.PojoPersistor;
import com.ralnoro.dm.database.QueryBundle;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.MetaModelObject;
import com.ralnoro.dm.mdm.model.Retireable;
import com.ralnoro.dm.model.impl.ModelObjectImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MDMPersistor<T extends ModelObjectImpl> extends PojoPersistor<T>
{


	public MDMPersistor(Class<T> clazz)
	{
		super(clazz);
	}

	/**
	 * @param showActiveOnly
	 * @return QueryBundle handle to the list query.
	 * 
	 *         Notes: This overriden method accounts for retireable interface
	 *         when AVO
	 */
	@Override
	public QueryBundle getListQuery(boolean showActiveOnly)
	{
		// Always asks the base for the unfiltered list. The validity filter is appended only when
		// active rows are wanted and the class is Retireable.
		QueryBundle q = super.getListQuery(false);
		if (showActiveOnly && Retireable.class.isAssignableFrom(clazz))
		{
			// A row is active when it starts before {0} and has no end date or ends after {0}. The
			// {0} placeholder appears twice and is left in the SQL for the caller to fill.
			q.setSql(q.getSql()
					+ " where MDM_VALID_FROM_DTTM<{0} and (MDM_VALID_TO_DTTM IS NULL OR MDM_VALID_TO_DTTM > {0})");
		}
		return q;
	}

	public QueryBundle getRetireQuery(T anObj, Date effectiveDate,
			String dateFunction) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException
	{

		// An exact class match is required, so subclass instances are rejected too.
		if (!anObj.getClass().equals(clazz))
		{
			throw new IllegalArgumentException("Wrong pojo provided to query");
		}

		// get the opseq
		Integer opSeqValue = null;
		if (anObj instanceof MetaModelObject)
		{
			opSeqValue = ((MetaModelObject) anObj).getOpSeq();
		}
		QueryBundle q = new QueryBundle();
		StringBuffer buff = new StringBuffer("update ");
		// Without an effective date, dateFunction is inserted as raw SQL text. Otherwise the date
		// is bound as a named timestamp parameter under the retireProperty name.
		if (null == effectiveDate)
		{
			buff.append(getTablename()).append(
					" set MDM_VALID_TO_DTTM=" + dateFunction);
		}
		else
		{
			buff.append(getTablename()).append(" set MDM_VALID_TO_DTTM=:")
					.append(retireProperty);
		}
		// This is an optimistic lock. With op seq 4 the SQL sets the lock column to 5 where the id
		// matches and the lock column is 4, so a row changed by another writer is not updated.
		if (null != opSeqValue)
		{
			buff.append(',').append(propColMap.get(lockProperty));
			buff.append('=').append(Integer.toString(1 + opSeqValue));
		}
		buff.append(" where ");
		buff.append(propColMap.get(idProperty)).append("=:").append(idProperty);
		if (null != opSeqValue)
		{
			buff.append(" and ").append(propColMap.get(lockProperty));
			buff.append('=').append(Integer.toString(opSeqValue));
		}

		Method m = getters.get(idProperty);
		if (null != effectiveDate)
		{
			q.addParam(retireProperty, effectiveDate, Types.TIMESTAMP);
		}
		// The id is read through its getter and bound as INTEGER, whatever type the getter
		// returns.
		q.addParam(idProperty, m.invoke(anObj), Types.INTEGER);
		q.setSql(buff.toString());
		return q;
	}

	public QueryBundle getPostRetireQuery(T anObj)
			throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException
	{

		if (!anObj.getClass().equals(clazz))
		{
			throw new IllegalArgumentException("Wrong pojo provided to query");
		}

		QueryBundle q = new QueryBundle();

		StringBuffer buff = new StringBuffer("select ");
		// Reads back the lock and retire columns for the same id, such as the new op seq and end
		// date after a retire.
		buff.append(propColMap.get(lockProperty)).append(',').append(
				propColMap.get(retireProperty));
		buff.append(" from ").append(getTablename());
		buff.append(" where ");
		buff.append(propColMap.get(idProperty)).append("=:").append(idProperty);

		Method m = getters.get(idProperty);
		q.addParam(idProperty, m.invoke(anObj), Types.INTEGER);
		q.setSql(buff.toString());
		return q;
	}

	public String getRetireAssociationsQuery(String aTableName,
			String columnName, Integer id)
	{
		StringBuffer buff = new StringBuffer("update ");
		// The id is concatenated into the SQL rather than bound, and {0} is left for the retire
		// date.
		buff.append(aTableName).append(" set mdm_valid_to_dttm={0} where ");
		buff.append(columnName).append('=').append(id);
		return buff.toString();
	}

	/**
	 * Converts list of passed pojos to a string array, with the field names
	 * as the first row
	 * 
	 * @param properties
	 * @param fields
	 * @param exportList
	 * @return String[][] export
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public String[][] asStringArray(String[] properties, String[] fields,
			List<T> exportList) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException
	{
		List<String[]> rows = new ArrayList<String[]>();
		// The header row comes first, so the result has exportList.size() + 1 rows. Column i of
		// fields labels properties[i].
		rows.add(fields);
		Method[] getterMethods = new Method[properties.length];
		for (int idx = 0; idx < properties.length; idx++)
		{
			// Each getter is looked up once, falling back to transients. A property found in
			// neither exports as an empty string.
			getterMethods[idx] = getters.get(properties[idx]);
			if (null == getterMethods[idx])
			{
				getterMethods[idx] = transients.get(properties[idx]);
			}
		}

		for (T anObj : exportList)
		{
			String[] objFields = new String[properties.length];
			for (int idx = 0; idx < properties.length; idx++)
			{
				if (null == getterMethods[idx])
				{
					objFields[idx] = "";
				}
				else
				{
					Object value = getterMethods[idx].invoke(anObj);
					// A null value becomes an empty string. An EntityType exports as its getType()
					// value, and anything else uses toString().
					objFields[idx] = null == value ? "" : value instanceof EntityType ? ((EntityType) value)
							.getType()
							: value.toString();
				}
			}
			rows.add(objFields);
		}

		return rows.toArray(new String[rows.size()][]);
	}

}
