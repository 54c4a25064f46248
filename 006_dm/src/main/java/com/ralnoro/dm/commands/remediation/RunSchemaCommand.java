package com.ralnoro.dm.commands.remediation;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.DBServerType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * RunSchemaCommand executes any schema upgrades documented by the scripts
 * provided.
 * 
 * For now, we only allow UPGRADES
 */
public class RunSchemaCommand extends AbstractCommand {

	private NamedParameterJdbcTemplate jdbcTemplate;
	private DataSource datasource;
	private Resource[] schemas;

	// version might be null or 0.0.0
	private String installedVersion;

	// simple delimiter characters for parsing the command file
	private static final String commentDelimiter = "--";
	/**
	 * Statements end at this marker rather than at a bare semicolon, so semicolons inside a
	 * statement body do not split it.
	 */
	private static final String statementDelimiter = ";delim";
	private static final char spacer = ' ';
	
	private static final String versionStart = "-";
	private static final String versionEnd = ".";
	/**
	 * Escaped because split takes a regular expression, where an unescaped dot would match every
	 * character.
	 */
	private static final String versionSplit = "\\" + versionEnd;

	// currently, we only support Postgres, so filter based on name here
	private static final String postgresScriptPattern = "rem\\-postgres\\-.*\\.sql";		 

	/**
	 * execute runs a series of scripts for the specified platform.
	 * 
	 * @param principal
	 * @param installedVersion
	 * @param schemas
	 * @returns RunSchemaCommand or throws CommandException
	 */
	@Transactional(value = "metamodel", readOnly = false, propagation = Propagation.REQUIRED)
	public RunSchemaCommand execute(final DfxPrincipal principal,
			String installedVersion, Resource[] schemas) throws CommandException {

		// make sure parameters are available
		this.schemas = schemas;
		this.installedVersion = installedVersion;

		// Both fields are set before super.execute so that run sees the arguments of this call.
		return (RunSchemaCommand) super.execute(principal);
	}

	/**
	 * run attempts to apply the specified schemas to the database, skipping
	 * those whose version is not newer than the installed version.
	 */
	protected void run() throws CommandException {

		// determine the platform
		DBServerType serverType = getDBServerType();

		// sort those scripts that we should attempt to run for this DBServer type
		// in version order
		SortedSet<Resource> dbSchemas = this.filter(schemas, serverType);

		try {

			// Scripts are applied in ascending version order, so each upgrade runs after the
			// versions it builds on.
			for (Resource filteredResource : dbSchemas) {

				// only run the commands in a filtered resource if we need to
				if (0 > compareVersionString(installedVersion,
						asVersionString(filteredResource))) {

					// apply the filtered resource with a specified semantic version
					Logger.getLogger(getClass()).log(Level.INFO,
							"...Applying " + filteredResource.getFilename());

					String[] ddl = readSchemaFile(filteredResource);
					for (String aSqlStatement : ddl) {
						try {
							// The first failing statement aborts the whole run, and later
							// statements and scripts are not attempted.
							executeStatement(aSqlStatement);
						} catch (DataAccessException dae) {
							Logger.getLogger(getClass()).log(Level.ERROR, dae);
							throw new CommandException(dae);
						}
					}
				}
			}

		} catch (IOException ioe) {
			throw new CommandException(ioe);
		}

	}

	/**
	 * filter sorts resources (based on their filename) in a logical fashion using
	 * semantic versioning.
	 * 
	 * @param allScripts
	 * @param serverType
	 * @return SortedSet of resources based on the version embedded in the name.
	 */
	private SortedSet<Resource> filter(final Resource[] allScripts,
			DBServerType serverType) {

		// sort into a tree set based on the version part of each filename
		SortedSet<Resource> filtered = new TreeSet<Resource>(
				new Comparator<Resource>() {
					@Override
					public int compare(Resource o1, Resource o2) {
						// The set keeps only one resource per version, so two matching files with
						// the same version collapse to one and the second is silently dropped.
						return compareVersionString(asVersionString(o1),
								asVersionString(o2));
					}
				});

		final String matchPattern = postgresScriptPattern;

		if (null != matchPattern) {
			for (Resource aResource : allScripts) {
				// Matching is on the whole filename, for example rem-postgres-1.2.0.sql; scripts
				// for other platforms are ignored whatever serverType was detected.
				if (aResource.getFilename().matches(matchPattern)) {
					filtered.add(aResource);
				}
			}
		}

		return filtered;
	}

	/**
	 * 
	 * @param sql
	 * @return Integer update count
	 */
	private Integer executeStatement(String sql) {

		// Each statement is sent as a prepared statement with no parameters, so the script text is
		// executed as written.
		return jdbcTemplate.execute(sql, new MapSqlParameterSource(),
				new PreparedStatementCallback<Integer>() {
					@Override
					public Integer doInPreparedStatement(PreparedStatement ps)
							throws SQLException, DataAccessException {
						return ps.executeUpdate();
					}
				});

	}
	
	/**
	 * Schema files are an arbitrary number of statements, comments, and blank
	 * lines.
	 */
	private String[] readSchemaFile(Resource schema)
			throws IOException {

		List<String> statements = new ArrayList<String>();

		StringBuilder buff = new StringBuilder();
		String line = null;
		BufferedReader rdr = null;

		rdr = new BufferedReader(new InputStreamReader(schema.getInputStream()));
		line = rdr.readLine();
		while (null != line) {

			// trim the current line
			line = line.trim();

			// get the location of a comment
			final int commentIdx = line.indexOf(commentDelimiter);

			// ignore line if it's a comment
			if (0 != commentIdx) {

				// A comment that starts partway through a line is cut off, and the text before
				// the comment marker is parsed below.
				if (0 < commentIdx) {
					line = line.substring(0, commentIdx).trim();
				}
				{
					
					// parse statements up until a delimiter
					
					// read characters until the ";delim" keyword is present
					final int termIdx = line.indexOf(statementDelimiter);
					
					// append each line until we find a terminator
					if (0 > termIdx) {
						// Lines without the terminator accumulate, joined by a space, so one
						// statement can span many lines.
						buff.append(spacer).append(line);
					} else {
						buff.append(spacer).append(
								line.substring(0, termIdx));
						// The statement text ends just before the marker; text after the marker is
						// carried into the next statement only when the condition below holds.
						statements.add(buff.toString());
						
						buff = new StringBuilder();
						if (1 + termIdx >= line.length()) {
							buff.append(line.substring(1 + termIdx));
						}
					}
				}
			}

			// get the next line
			line = rdr.readLine();
		}

		// A trailing statement with no terminator is never added and so is not executed.
		return statements.toArray(new String[statements.size()]);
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
			// The connection is opened only to read the product name and is always closed in the
			// finally block.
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

	/**
	 * asVersionString gets the version from a resource filename, taken between
	 * the last "-" and the last ".".
	 * 
	 * @param aResource
	 * @return version string
	 */
	private String asVersionString(Resource aResource) {
		String fn = aResource.getFilename();
		// Takes the text between the last hyphen and the last dot, so rem-postgres-1.3.0.sql gives
		// 1.3.0.
		return fn.substring(1 + fn.lastIndexOf(versionStart), fn.lastIndexOf(versionEnd));
	}

	/**
	 * compareVersionString compares two version strings component by component.
	 * 
	 * @param versionString1
	 * @param versionString2
	 * @return -1, 0, 1 based on the version of the current package.
	 */
	private int compareVersionString(String versionString1, String versionString2) {

		String[] comp1 = (null == versionString1 ? "0.0.0" : versionString1).split(versionSplit);
		String[] comp2 = versionString2.split(versionSplit);

		// Exactly three components are compared, so each version must have at least three
		// dot-separated numbers or indexing past the array throws; a fourth component is ignored.
		for (int i = 0; i < 3; i++) {
			// Each component must parse as an integer, so 1.2.0 is below 1.10.0, where a plain
			// string comparison would order them the other way.
			Integer vid1 = null == comp1[i] ? 0 : Integer.parseInt(comp1[i]);
			Integer vid2 = null == comp2[i] ? 0 : Integer.parseInt(comp2[i]);

			if (!vid1.equals(vid2)) {
				return vid1.compareTo(vid2);
			}
		}

		// they're the same version to within 3 digits. Call it a tie.
		return 0;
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
