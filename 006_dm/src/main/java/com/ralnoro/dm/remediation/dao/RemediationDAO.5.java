package com.ralnoro.dm.remediation.dao;

import com.ralnoro.dm.remediation.model.RemediationApplication;
import com.ralnoro.dm.remediation.model.RemediationIssueType;
import com.ralnoro.dm.remediation.model.RemediationPermission;
import com.ralnoro.dm.remediation.model.RemediationSubjectArea;
import com.ralnoro.dm.remediation.model.RemediationWorkflow;
import java.util.List;
import java.util.Map;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Data access for remediation applications and the issue types, subject areas, workflows and
 * permissions that belong to them.
 */
public class RemediationDAO extends AbstractJdbcDAO {

	/**
	 * Saves an application by name. An id of -1 deletes it, and 0 looks it up by name and creates
	 * it if absent. After saving the children, the application row is updated and the result of
	 * that update function is returned.
	 */
	public Long updateRemediationApplication(RemediationApplication app, String username) throws Exception {
		long id = 0;

		// A delete needs only the name, and the method returns 0 for it.
		if (app.id == -1) {
			String sql = "SELECT sas_rem_deleteRemediationApplication(:applicationName)";
			MapSqlParameterSource namedParameters = new MapSqlParameterSource();
			namedParameters.addValue("applicationName", app.name);
			executeSqlForInt(sql, namedParameters);
			id = 0;
		} else {
			String updateRemediationApplicationSql = "SELECT sas_rem_updateRemediationApplication(:appName,:displayName,:appDescription,:modifiedBy,:interfaceType,:interfaceGETUrl,:interfacePUTUrl,:interfaceStatusUrl,:customInterfaceName,:customInterfaceType,:allowDynamicChildren)";
			MapSqlParameterSource namedParameters = new MapSqlParameterSource();
			namedParameters.addValue("displayName", app.displayName);
			namedParameters.addValue("appDescription", app.description);
			namedParameters.addValue("modifiedBy",username);
			namedParameters.addValue("interfaceType", app.issueInterfaceType);
			namedParameters.addValue("interfaceGETUrl", app.issueInterfaceGETUrl);
			namedParameters.addValue("interfacePUTUrl", app.issueInterfacePUTUrl);
			namedParameters.addValue("interfaceStatusUrl", app.issueInterfaceStatusUrl);
			namedParameters.addValue("customInterfaceName", app.customInterfaceName);
			namedParameters.addValue("customInterfaceType", app.customInterfaceType);
			namedParameters.addValue("appName", app.name);
			namedParameters.addValue("allowDynamicChildren", app.allowDyanmicCreatedChildren);

			// With no id given, the name decides whether the application already exists, so a
			// repeated save with the same name reuses its row.
			if (app.id == 0) {
				String sql = "SELECT CASE MAX(ID) WHEN NULL THEN 0 ELSE MAX(ID) END FROM SAS_REM_APPLICATIONS WHERE NAME = :name";
				MapSqlParameterSource lookupParameters = new MapSqlParameterSource("name", app.name);
				app.id = executeSqlForInt(sql, lookupParameters);

				if (app.id == 0) {
					sql = "SELECT sas_rem_createRemediationApplication(:appName,:createdBy,:allowDynamicChildren)";
					MapSqlParameterSource createParameters = new MapSqlParameterSource();
					createParameters.addValue("appName", app.name);
					createParameters.addValue("createdBy",username);
					createParameters.addValue("allowDynamicChildren", app.allowDyanmicCreatedChildren);
					app.id = executeSqlForInt(sql, createParameters);
				}
			}

			// The caller's id is replaced by the id stored for this name. Child rows are then
			// keyed to the database record, not to whatever id the caller sent.
			if (app.id > 0) {
				String sql = "SELECT CASE MAX(ID) WHEN NULL THEN 0 ELSE MAX(ID) END FROM SAS_REM_APPLICATIONS WHERE NAME = :name";
				MapSqlParameterSource lookupParameters = new MapSqlParameterSource("name", app.name);
				app.id = executeSqlForInt(sql, lookupParameters);
				if (app.id == 0) {
					sql = "SELECT sas_rem_createRemediationApplication(:appName,:createdBy,:allowDynamicChildren)";
					MapSqlParameterSource createParameters = new MapSqlParameterSource();
					createParameters.addValue("appName", app.name);
					createParameters.addValue("createdBy",username);
					createParameters.addValue("allowDynamicChildren", app.allowDyanmicCreatedChildren);
					app.id = executeSqlForInt(sql, createParameters);
				}

				// Delete or update existing issue types first
				if (app.issueTypes != null) {
					// First pass over stored rows: a row matched by id or name is updated only if
					// its description or plugin name changed. A row with no match is deleted.
					for (Map<String, Object> issueTypeMap : this.getIssueTypes(app.id)) {
						// The cast needs the id column to come back as Integer.
						Integer issueTypeId = (Integer) issueTypeMap.get("id");
						String issueTypeName = (String) issueTypeMap.get("name");
						Boolean found = false;
						for (int i = 0; i < app.issueTypes.size(); i++) {
							RemediationIssueType issueType = app.issueTypes.get(i);
							if (issueTypeId.equals(issueType.id) || issueTypeName.equals(issueType.name)) {
								String oldDesc = (String) issueTypeMap.get("description");
								String oldPluginName = (String) issueTypeMap.get("pluginName");
								// Null stored values count as "" so that null and empty compare
								// equal and cause no needless update.
								if (issueTypeMap.get("description") == null) oldDesc = "";
								if (issueTypeMap.get("pluginName") == null) oldPluginName = "";

								String newDesc = issueType.description;
								String newPluginName = issueType.pluginName;
								if (newDesc == null) newDesc = "";

								if (!oldDesc.equals(newDesc)
									|| !oldPluginName.equals(newPluginName)) {
									// The stored id is copied onto the incoming object so the
									// update targets the matched row even when only the name
									// matched.
									issueType.id = issueTypeId;
									this.updateIssueType(issueType, username);
								}
								found = true;
								break;
							}
						}
						if (!found) {
							this.deleteIssueType(issueTypeId);
						}
					}

					// Second pass: any issue type not yet stored under this name and application
					// is created. This runs after the deletes so a deleted row is not found again.
					for (RemediationIssueType issueType : app.issueTypes) {
						int issueTypeId = 0;
						String issueTypeSql = "SELECT CASE MAX(ID) WHEN NULL THEN 0 ELSE MAX(ID) END FROM SAS_REM_ISSUE_TYPES WHERE NAME = :name AND REMEDIATION_APPLICATION_ID = :appId";
						MapSqlParameterSource issueTypeParameters = new MapSqlParameterSource();
						issueTypeParameters.addValue("name", issueType.name);
						issueTypeParameters.addValue("appId", app.id);
						issueTypeId = executeSqlForInt(issueTypeSql, issueTypeParameters);
						if (issueTypeId == 0) {
							issueType.applicationId = app.id;
							issueTypeId = this.createIssueType(issueType, username);
						}

						// Add its workflows, if it has any
						if (issueType.workflows != null) {
							// Remove existing workflow records
							this.deleteIssueTypeWorkflows(issueTypeId);

							for (RemediationWorkflow workflow : issueType.workflows) {
								this.createIssueTypeWorkflow(workflow, issueTypeId);
							}
						}
					}
				}

				// Delete or update subject areas next
				if (app.subjectAreas != null) {
					for (Map<String, Object> subjectAreaMap : this.getSubjectAreas(app.id)) {
						Integer subjectAreaId = (Integer) subjectAreaMap.get("id");
						String subjectAreaName = (String) subjectAreaMap.get("name");
						Boolean found = false;

						for (int i = 0; i < app.subjectAreas.size(); i++) {
							RemediationSubjectArea subjectArea = app.subjectAreas.get(i);
							if (subjectAreaId.equals(subjectArea.id) || subjectAreaName.equals(subjectArea.name)) {
								String oldDesc = (String) subjectAreaMap.get("description");
								if (subjectAreaMap.get("description") == null) oldDesc = "";

								String newDesc = subjectArea.description;
								if (newDesc == null) newDesc = "";

								if (!oldDesc.equals(newDesc)) {
									subjectArea.id = subjectAreaId;
									this.updateSubjectArea(subjectArea, username);
								}
								found = true;
								break;
							}
						}
						if (!found) {
							this.deleteSubjectArea(subjectAreaId);
						}
					}

					for (RemediationSubjectArea subjectArea : app.subjectAreas) {
						int subjectAreaId = 0;
						String subjectAreaSql = "SELECT CASE MAX(ID) WHEN NULL THEN 0 ELSE MAX(ID) END FROM SAS_REM_SUBJECT_AREAS WHERE NAME = :name AND REMEDIATION_APPLICATION_ID = :appId";
						MapSqlParameterSource subjectAreaParameters = new MapSqlParameterSource();
						subjectAreaParameters.addValue("name", subjectArea.name);
						subjectAreaParameters.addValue("appId", app.id);
						subjectAreaId = executeSqlForInt(subjectAreaSql, subjectAreaParameters);
						if (subjectAreaId == 0) {
							subjectArea.applicationId = app.id;
							subjectAreaId = this.createSubjectArea(subjectArea, username);
						}

						// Add its permissions, if it has any
						if (subjectArea.permissions != null) {
							// Remove any existing permissions
							this.deleteSubjectAreaPermission(subjectAreaId);

							for (RemediationPermission permission : subjectArea.permissions) {
								this.createSubjectAreaPermission(permission, subjectAreaId);
							}
						}
					}
				}
			}
			// The application row itself is updated last, after all child changes, and this call
			// runs for every non-delete save.
			id = executeSqlForLong(updateRemediationApplicationSql, namedParameters);
		}
		return id;
	}

	public List<Map<String, Object>> getSubjectAreas(int applicationId) {
		// TASK_COUNT is cast to integer so the map holds an Integer count. It counts tasks per
		// subject area.
		String sql = "SELECT *,(SELECT COUNT(*) FROM SAS_REM_TASKS w WHERE REMEDIATION_SUBJECT_AREA_ID = s.ID)::integer TASK_COUNT FROM SAS_REM_SUBJECT_AREAS s WHERE REMEDIATION_APPLICATION_ID = :applicationId";
		MapSqlParameterSource params = new MapSqlParameterSource("applicationId", applicationId);
		return getJdbcTemplate().queryForList(sql, params);
	}

	public List<Map<String, Object>> getIssueTypes(int applicationId) {
		// WORKFLOW_COUNT is left uncast, so its Java type follows the database driver's type for
		// COUNT.
		String sql = "SELECT *, (SELECT COUNT(*) FROM SAS_REM_ISSUE_WORKFLOWS w WHERE ISSUE_TYPE_ID = i.ID) AS WORKFLOW_COUNT FROM SAS_REM_ISSUE_TYPES i WHERE REMEDIATION_APPLICATION_ID = :applicationId";
		MapSqlParameterSource params = new MapSqlParameterSource("applicationId", applicationId);
		return getJdbcTemplate().queryForList(sql, params);
	}

	public List<Map<String, Object>> getIssueTypeWorkflows(int issueTypeId) {
		// Each workflow row also carries the issue type name and its application id from the join.
		String sql = "SELECT w.*, i.NAME AS ISSUE_TYPE,i.REMEDIATION_APPLICATION_ID FROM SAS_REM_ISSUE_WORKFLOWS w INNER JOIN SAS_REM_ISSUE_TYPES i ON w.ISSUE_TYPE_ID = i.ID WHERE w.ISSUE_TYPE_ID = :issueTypeId";
		MapSqlParameterSource params = new MapSqlParameterSource("issueTypeId", issueTypeId);
		return getJdbcTemplate().queryForList(sql, params);
	}	
}
