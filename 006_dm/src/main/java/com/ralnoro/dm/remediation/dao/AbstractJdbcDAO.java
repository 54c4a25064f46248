/*
 * Base for JDBC DAOs. It holds a Spring NamedParameterJdbcTemplate and a DataSource set through
 * setters, and offers helpers that run named-parameter SQL through the template.
 */
package com.ralnoro.dm.remediation.dao;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

public abstract class AbstractJdbcDAO {

	private NamedParameterJdbcTemplate jdbcTemplate;
	private DataSource dataSource;

	public void setDatasource(DataSource datasource) {
		this.dataSource = datasource;
	}

	protected DataSource getDatasource() {
		return dataSource;
	}

	public void setJdbcTemplate(NamedParameterJdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	protected NamedParameterJdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	/**
	 * queryForObject expects exactly one row, so zero or several rows raise a Spring data access
	 * exception. A NULL result unboxes to a NullPointerException here.
	 */
	public long executeSqlForLong(String sql, SqlParameterSource parameters) throws Exception {
		return getJdbcTemplate().queryForObject(sql, parameters, Long.class);
	}
	
	public int executeSqlForInt(String sql, SqlParameterSource parameters) throws Exception {
		return getJdbcTemplate().queryForObject(sql, parameters, Integer.class);
	}
	
	/**
	 * Returns the number of rows the statement affected.
	 */
	public int executeSql(String sql, SqlParameterSource parameters) throws Exception {
		return getJdbcTemplate().update(sql, parameters);
	}

}
