package com.ralnoro.dm.commands.remediation;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.DBServerType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Collections;

import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * SchemaCheckCommand executes any schema checks and returns the installed schema
 * version or "0.0.0" if it doesn't exist.
 */
public class SchemaCheckCommand extends AbstractCommand {

	private NamedParameterJdbcTemplate jdbcTemplate;
	private DataSource datasource;

	private String installedVersion;

	/**
	 * execute runs an existence test for the the schema.
	 * 
	 * @param principal
	 * @param ta
	 * @returns SchemaCheckCommand or throws CommandException
	 */
	@Transactional(value = "metamodel", readOnly = true, propagation = Propagation.REQUIRED)
	public AbstractCommand execute(final DfxPrincipal principal, int ta)
			throws CommandException {
		// The ta argument is not used; the check runs in a read-only transaction.
		return super.execute(principal);
	}

	/**
	 * run checks to see if the installed schema exists. If it does not exist,
	 * installedVersion is set to zeros.
	 */
	protected void run() throws CommandException {

		// determine the platform
		DBServerType serverType = getDBServerType();

		// attempt to pull the version from the platform
		String computedVersionString = getSchemaVersion(serverType);

		// if we could not determine a version, we must have not been able to find
		// sas_rem_version and therefore it's not installed
		installedVersion = null == computedVersionString ? "0.0.0"
				: computedVersionString;

		// log the version installed
		Logger.getLogger(getClass()).log(Level.INFO,
				"Found installed schema version " + installedVersion);
	}

	/**
	 * 
	 * @param serverType
	 * @return boolean
	 */
	private boolean isSchemaInstalled(DBServerType serverType) {

		String existsQuery;
		Integer exists = null;

		// identify an existence query string
		existsQuery = "SELECT case when exists (select table_name "
				+ "FROM INFORMATION_SCHEMA.TABLES "
				+ "WHERE TABLE_TYPE='BASE TABLE' "
				+ "AND lower(TABLE_NAME)='sas_rem_version') then 1 else 0 end as table_exists";

		if (null != existsQuery) {
			exists = jdbcTemplate.queryForObject(existsQuery, Collections.emptyMap(),
					Integer.class);
		}

		// A null or zero result means the table is absent.
		return null == exists || 0 == exists ? false : true;
	}

	/**
	 * 
	 * @param serverType
	 * @return string representing version of installed schema
	 */
	private String getSchemaVersion(DBServerType serverType) {

		// if we don't have this schema, return null version
		if (!isSchemaInstalled(serverType)) {
			// Returning before the version query avoids querying a table that does not exist.
			return null;
		}

		String versionQuery;
		String version = null;

		// identify a version query string
		versionQuery = "select database_version from sas_rem_version order by created desc limit 1";

		if (null != versionQuery) {
			// queryForObject expects exactly one row; an existing but empty table makes it throw
			// instead of returning null.
			version = jdbcTemplate.queryForObject(versionQuery, Collections.emptyMap(),
					String.class);
		}

		return version;
	}

	/**
	 * getResults returns the installedVersion of the database.
	 */
	public String getResults() {
		return this.installedVersion;
	}

	/**
	 * getDBServerType returns the database server type.
	 * 
	 * @return DBServerType or throws CommandException
	 */
	private DBServerType getDBServerType() throws CommandException {

		// the server type to be determined
		Connection conn = null;

		try {

			// get a connection to grab metadata
			conn = getDatasource().getConnection();
			DatabaseMetaData metadata = conn.getMetaData();
			String dbmsProduct = metadata.getDatabaseProductName();

			// get the DBServerType from the DBMS product
			return DBServerType.fromProductName(dbmsProduct);

		} catch (SQLException sqle) {
			throw new CommandException(sqle);
		} finally {
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException sqle2) {
					/* Just discard */
				}
			}
		}
	}

	public NamedParameterJdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public void setJdbcTemplate(NamedParameterJdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public DataSource getDatasource() {
		return datasource;
	}

	public void setDatasource(DataSource datasource) {
		this.datasource = datasource;
	}
}
