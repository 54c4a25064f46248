-- Remediation schema 1.0.0 for PostgreSQL, read by RunSchemaCommand: each statement ends with ";delim"
-- at the end of its line, a comment takes a whole line of its own, and function bodies name their
-- arguments $1, $2 ... (a colon name would be taken as a bind parameter).
-- Views and functions return int4 counts and ids, as the DAO casts them to Integer.

CREATE TABLE sas_rem_version (
    web_version varchar(20),
    service_version varchar(20),
    database_version varchar(20),
    created timestamp DEFAULT CURRENT_TIMESTAMP,
    modified timestamp DEFAULT CURRENT_TIMESTAMP
);delim

CREATE TABLE sas_rem_status_types (
    id integer PRIMARY KEY,
    label varchar(50) NOT NULL
);delim

CREATE TABLE sas_rem_applications (
    id serial PRIMARY KEY,
    name varchar(100) NOT NULL UNIQUE,
    display_name varchar(100),
    description varchar(1024),
    created timestamp DEFAULT CURRENT_TIMESTAMP,
    created_by varchar(255),
    modified timestamp DEFAULT CURRENT_TIMESTAMP,
    modified_by varchar(255),
    interface_type integer,
    interface_get_url varchar(1024),
    interface_put_url varchar(1024),
    interface_status_url varchar(1024),
    custom_interface_name varchar(255),
    custom_interface_type integer,
    allow_dynamic_children boolean NOT NULL DEFAULT true
);delim

CREATE TABLE sas_rem_subject_areas (
    id serial PRIMARY KEY,
    remediation_application_id integer NOT NULL,
    name varchar(100) NOT NULL,
    description varchar(1024),
    create_date timestamp DEFAULT CURRENT_TIMESTAMP,
    created_by varchar(255),
    modified timestamp DEFAULT CURRENT_TIMESTAMP,
    modified_by varchar(255)
);delim

CREATE TABLE sas_rem_subject_area_permissions (
    subject_area_id integer NOT NULL,
    name varchar(255) NOT NULL,
    read_only boolean NOT NULL DEFAULT false
);delim

CREATE TABLE sas_rem_issue_types (
    id serial PRIMARY KEY,
    remediation_application_id integer NOT NULL,
    name varchar(50) NOT NULL,
    description varchar(1024),
    workflow_required boolean NOT NULL DEFAULT false,
    plugin_name varchar(255),
    create_date timestamp DEFAULT CURRENT_TIMESTAMP,
    created_by varchar(255),
    modified timestamp DEFAULT CURRENT_TIMESTAMP,
    modified_by varchar(255)
);delim

CREATE TABLE sas_rem_issue_workflows (
    issue_type_id integer NOT NULL,
    workflow_id varchar(255),
    name varchar(255),
    description varchar(1024),
    create_date timestamp DEFAULT CURRENT_TIMESTAMP,
    created_by varchar(255),
    modified_date timestamp DEFAULT CURRENT_TIMESTAMP,
    modified_by varchar(255)
);delim

CREATE TABLE sas_rem_tasks (
    id serial PRIMARY KEY,
    name varchar(50) NOT NULL,
    description text,
    remediation_application_id integer,
    remediation_subject_area_id integer,
    create_date timestamp DEFAULT CURRENT_TIMESTAMP,
    created_by varchar(255),
    modified_date timestamp DEFAULT CURRENT_TIMESTAMP,
    modified_by varchar(255)
);delim

CREATE TABLE sas_rem_user_field_labels (
    remediation_task_id integer NOT NULL,
    index integer NOT NULL,
    label varchar(255)
);delim

CREATE TABLE sas_rem_items (
    id serial PRIMARY KEY,
    remediation_task_id integer NOT NULL,
    key varchar(255),
    app_key varchar(255),
    name varchar(50),
    url varchar(1024),
    user_defined_field_1 varchar(255),
    user_defined_field_2 varchar(255),
    user_defined_field_3 varchar(255),
    create_date timestamp DEFAULT CURRENT_TIMESTAMP,
    created_by varchar(255),
    modified_date timestamp DEFAULT CURRENT_TIMESTAMP,
    modified_by varchar(255)
);delim

CREATE TABLE sas_rem_issues (
    id serial PRIMARY KEY,
    remediation_item_id integer NOT NULL,
    remediation_status_id integer NOT NULL DEFAULT 1,
    issue varchar(50),
    priority integer NOT NULL DEFAULT 1,
    due_date timestamp,
    note text,
    owner varchar(1024),
    workflow_id varchar(255),
    workflow_definition_id varchar(255),
    workflow_started timestamp,
    workflow_status varchar(255),
    create_date timestamp DEFAULT CURRENT_TIMESTAMP,
    created_by varchar(255),
    modified_date timestamp DEFAULT CURRENT_TIMESTAMP,
    modified_by varchar(255)
);delim

-- Status ids are RemediationDAO.Status (open 1 ... inWorkflow 5), labels its display names.
INSERT INTO sas_rem_status_types (id, label) VALUES (1, 'Open'), (2, 'In Progress'), (3, 'Closed'), (4, 'Rejected'), (5, 'In Workflow');delim

-- The same columns as the issue query in RemediationDAO.getIssues.
CREATE VIEW sas_rem_issues_vw AS
SELECT ri.id, rit.name AS remediation_item_name, ri.remediation_item_id,
    rp.name AS remediation_task_name, rp.description, rit.remediation_task_id, ri.issue,
    ri.priority,
    CASE WHEN ri.priority = 1 THEN 'Very Low'::text WHEN ri.priority = 2 THEN 'Low'::text WHEN ri.priority = 3 THEN 'Medium'::text WHEN ri.priority = 4 THEN 'High'::text WHEN ri.priority = 5 THEN 'Critical'::text ELSE NULL::text END AS priority_name,
    rit.key, rit.app_key, rit.url,
    rst.label AS status, ri.remediation_status_id, ri.owner, ri.note, ri.due_date,
    ri.workflow_id, ri.workflow_definition_id, ri.workflow_started, ri.workflow_status,
    rit.user_defined_field_1, rit.user_defined_field_2, rit.user_defined_field_3,
    ra.name AS application, ra.id AS application_id, rsa.name AS subject_area, rsa.id AS subject_area_id,
    ri.create_date, ri.created_by, ri.modified_date, ri.modified_by,
    ruf1.label AS field1_label, ruf2.label AS field2_label, ruf3.label AS field3_label,
    date_part('day'::text, now() - ri.create_date) AS age
FROM sas_rem_issues ri
    JOIN sas_rem_status_types rst ON ri.remediation_status_id = rst.id
    JOIN sas_rem_items rit ON ri.remediation_item_id = rit.id
    JOIN sas_rem_tasks rp ON rit.remediation_task_id = rp.id
    JOIN sas_rem_applications ra ON rp.remediation_application_id = ra.id
    JOIN sas_rem_subject_areas rsa ON rp.remediation_subject_area_id = rsa.id
    LEFT JOIN sas_rem_user_field_labels ruf1 ON rp.id = ruf1.remediation_task_id AND ruf1.index = 1
    LEFT JOIN sas_rem_user_field_labels ruf2 ON rp.id = ruf2.remediation_task_id AND ruf2.index = 2
    LEFT JOIN sas_rem_user_field_labels ruf3 ON rp.id = ruf3.remediation_task_id AND ruf3.index = 3;delim

-- Completed issues are the closed (3) and rejected (4) ones.
CREATE VIEW sas_rem_items_vw AS
SELECT rit.id, rit.remediation_task_id, rit.name, rit.key, rit.app_key, rit.url,
    COALESCE(c.issue_count, 0) AS issue_count,
    COALESCE(c.completed, 0) AS completed,
    COALESCE(c.completed, 0) || ' of ' || COALESCE(c.issue_count, 0) AS completed_text,
    rit.create_date, rit.created_by, rit.modified_date, rit.modified_by,
    rit.user_defined_field_1, rit.user_defined_field_2, rit.user_defined_field_3,
    rsa.id AS subject_area_id, ra.name AS application, rsa.name AS subject_area
FROM sas_rem_items rit
    JOIN sas_rem_tasks rp ON rit.remediation_task_id = rp.id
    JOIN sas_rem_applications ra ON rp.remediation_application_id = ra.id
    JOIN sas_rem_subject_areas rsa ON rp.remediation_subject_area_id = rsa.id
    LEFT JOIN (SELECT remediation_item_id, COUNT(*)::integer AS issue_count,
            COUNT(*) FILTER (WHERE remediation_status_id IN (3, 4))::integer AS completed
        FROM sas_rem_issues GROUP BY remediation_item_id) c ON c.remediation_item_id = rit.id;delim

CREATE VIEW sas_rem_task_vw AS
SELECT rp.id, rp.name, rp.description,
    ra.name AS application, ra.id AS application_id, rsa.name AS subject_area, rsa.id AS subject_area_id,
    COALESCE(c.completed, 0) AS completed, COALESCE(c.issue_count, 0) AS issue_count,
    rp.create_date, rp.created_by, rp.modified_date, rp.modified_by,
    ruf1.label AS field1_label, ruf2.label AS field2_label, ruf3.label AS field3_label
FROM sas_rem_tasks rp
    JOIN sas_rem_applications ra ON rp.remediation_application_id = ra.id
    JOIN sas_rem_subject_areas rsa ON rp.remediation_subject_area_id = rsa.id
    LEFT JOIN (SELECT rit.remediation_task_id, COUNT(*)::integer AS issue_count,
            COUNT(*) FILTER (WHERE ri.remediation_status_id IN (3, 4))::integer AS completed
        FROM sas_rem_issues ri JOIN sas_rem_items rit ON ri.remediation_item_id = rit.id
        GROUP BY rit.remediation_task_id) c ON c.remediation_task_id = rp.id
    LEFT JOIN sas_rem_user_field_labels ruf1 ON rp.id = ruf1.remediation_task_id AND ruf1.index = 1
    LEFT JOIN sas_rem_user_field_labels ruf2 ON rp.id = ruf2.remediation_task_id AND ruf2.index = 2
    LEFT JOIN sas_rem_user_field_labels ruf3 ON rp.id = ruf3.remediation_task_id AND ruf3.index = 3;delim

-- sas_rem_createRemediationApplication(name, createdBy, allowDynamicChildren): the new id.
CREATE FUNCTION sas_rem_createRemediationApplication(varchar, varchar, boolean) RETURNS integer AS $$
DECLARE
    new_id integer;
BEGIN
    INSERT INTO sas_rem_applications (name, display_name, created_by, modified_by, allow_dynamic_children)
        VALUES ($1, $1, $2, $2, COALESCE($3, true)) RETURNING id INTO new_id;
    RETURN new_id;
END;
$$ LANGUAGE plpgsql;delim

-- sas_rem_updateRemediationApplication(name, displayName, description, modifiedBy, interfaceType,
-- getUrl, putUrl, statusUrl, customInterfaceName, customInterfaceType, allowDynamicChildren):
-- the id of the application of that name, 0 when there is none.
CREATE FUNCTION sas_rem_updateRemediationApplication(varchar, varchar, varchar, varchar, integer, varchar, varchar, varchar, varchar, integer, boolean) RETURNS bigint AS $$
DECLARE
    app_id integer;
BEGIN
    UPDATE sas_rem_applications SET display_name = $2, description = $3, modified_by = $4, modified = CURRENT_TIMESTAMP,
        interface_type = $5, interface_get_url = $6, interface_put_url = $7, interface_status_url = $8,
        custom_interface_name = $9, custom_interface_type = $10, allow_dynamic_children = COALESCE($11, allow_dynamic_children)
        WHERE name = $1 RETURNING id INTO app_id;
    RETURN COALESCE(app_id, 0);
END;
$$ LANGUAGE plpgsql;delim

-- sas_rem_deleteRemediationApplication(name): the application, its tasks, items, issues, subject
-- areas and issue types go; the number of applications deleted.
CREATE FUNCTION sas_rem_deleteRemediationApplication(varchar) RETURNS integer AS $$
DECLARE
    deleted integer;
BEGIN
    DELETE FROM sas_rem_issues WHERE remediation_item_id IN (SELECT rit.id FROM sas_rem_items rit
        JOIN sas_rem_tasks rp ON rit.remediation_task_id = rp.id
        JOIN sas_rem_applications ra ON rp.remediation_application_id = ra.id WHERE ra.name = $1);
    DELETE FROM sas_rem_items WHERE remediation_task_id IN (SELECT rp.id FROM sas_rem_tasks rp
        JOIN sas_rem_applications ra ON rp.remediation_application_id = ra.id WHERE ra.name = $1);
    DELETE FROM sas_rem_user_field_labels WHERE remediation_task_id IN (SELECT rp.id FROM sas_rem_tasks rp
        JOIN sas_rem_applications ra ON rp.remediation_application_id = ra.id WHERE ra.name = $1);
    DELETE FROM sas_rem_tasks WHERE remediation_application_id IN (SELECT id FROM sas_rem_applications WHERE name = $1);
    DELETE FROM sas_rem_subject_area_permissions WHERE subject_area_id IN (SELECT rsa.id FROM sas_rem_subject_areas rsa
        JOIN sas_rem_applications ra ON rsa.remediation_application_id = ra.id WHERE ra.name = $1);
    DELETE FROM sas_rem_subject_areas WHERE remediation_application_id IN (SELECT id FROM sas_rem_applications WHERE name = $1);
    DELETE FROM sas_rem_issue_workflows WHERE issue_type_id IN (SELECT it.id FROM sas_rem_issue_types it
        JOIN sas_rem_applications ra ON it.remediation_application_id = ra.id WHERE ra.name = $1);
    DELETE FROM sas_rem_issue_types WHERE remediation_application_id IN (SELECT id FROM sas_rem_applications WHERE name = $1);
    DELETE FROM sas_rem_applications WHERE name = $1;
    GET DIAGNOSTICS deleted = ROW_COUNT;
    RETURN deleted;
END;
$$ LANGUAGE plpgsql;delim

-- sas_rem_createRemediationSubjectArea(applicationId, name, description, createdBy): the new id.
CREATE FUNCTION sas_rem_createRemediationSubjectArea(integer, varchar, varchar, varchar) RETURNS integer AS $$
DECLARE
    new_id integer;
BEGIN
    INSERT INTO sas_rem_subject_areas (remediation_application_id, name, description, created_by, modified_by)
        VALUES ($1, $2, $3, $4, $4) RETURNING id INTO new_id;
    RETURN new_id;
END;
$$ LANGUAGE plpgsql;delim

-- sas_rem_createRemediationIssueType(applicationId, name, description, createdBy, workflowRequired,
-- pluginName): the new id.
CREATE FUNCTION sas_rem_createRemediationIssueType(integer, varchar, varchar, varchar, boolean, varchar) RETURNS integer AS $$
DECLARE
    new_id integer;
BEGIN
    INSERT INTO sas_rem_issue_types (remediation_application_id, name, description, created_by, modified_by, workflow_required, plugin_name)
        VALUES ($1, $2, $3, $4, $4, COALESCE($5, false), $6) RETURNING id INTO new_id;
    RETURN new_id;
END;
$$ LANGUAGE plpgsql;delim

-- sas_rem_updateRemediationIssuetypes(applicationName, createdBy): every issue name used under the
-- application that is not yet one of its issue types becomes one; the number added.
CREATE FUNCTION sas_rem_updateRemediationIssuetypes(varchar, varchar) RETURNS integer AS $$
DECLARE
    added integer;
BEGIN
    INSERT INTO sas_rem_issue_types (remediation_application_id, name, created_by, modified_by)
        SELECT DISTINCT ra.id, ri.issue, $2, $2 FROM sas_rem_issues ri
            JOIN sas_rem_items rit ON ri.remediation_item_id = rit.id
            JOIN sas_rem_tasks rp ON rit.remediation_task_id = rp.id
            JOIN sas_rem_applications ra ON rp.remediation_application_id = ra.id
        WHERE ra.name = $1 AND ri.issue IS NOT NULL AND NOT EXISTS (SELECT 1 FROM sas_rem_issue_types it
            WHERE it.remediation_application_id = ra.id AND it.name = ri.issue);
    GET DIAGNOSTICS added = ROW_COUNT;
    RETURN added;
END;
$$ LANGUAGE plpgsql;delim

-- sas_rem_createRemediationTask(name, description, applicationName, subjectAreaName, createdBy): the
-- new task id. An application or subject area not yet known is created (dynamic children).
CREATE FUNCTION sas_rem_createRemediationTask(varchar, varchar, varchar, varchar, varchar) RETURNS integer AS $$
DECLARE
    app_id integer;
    area_id integer;
    new_id integer;
BEGIN
    SELECT id INTO app_id FROM sas_rem_applications WHERE name = $3;
    IF app_id IS NULL THEN
        app_id := sas_rem_createRemediationApplication($3, $5, true);
    END IF;
    SELECT MIN(id) INTO area_id FROM sas_rem_subject_areas WHERE name = $4 AND remediation_application_id = app_id;
    IF area_id IS NULL THEN
        area_id := sas_rem_createRemediationSubjectArea(app_id, $4, NULL, $5);
    END IF;
    INSERT INTO sas_rem_tasks (name, description, remediation_application_id, remediation_subject_area_id, created_by, modified_by)
        VALUES ($1, $2, app_id, area_id, $5, $5) RETURNING id INTO new_id;
    RETURN new_id;
END;
$$ LANGUAGE plpgsql;delim

-- sas_rem_updateRemediationTask(taskId, description): the number of tasks updated.
CREATE FUNCTION sas_rem_updateRemediationTask(integer, varchar) RETURNS bigint AS $$
DECLARE
    updated integer;
BEGIN
    UPDATE sas_rem_tasks SET description = $2, modified_date = CURRENT_TIMESTAMP WHERE id = $1;
    GET DIAGNOSTICS updated = ROW_COUNT;
    RETURN updated;
END;
$$ LANGUAGE plpgsql;delim

-- sas_rem_deleteRemediationTask(taskId): the task with its items, issues and field labels; the
-- number of tasks deleted.
CREATE FUNCTION sas_rem_deleteRemediationTask(integer) RETURNS integer AS $$
DECLARE
    deleted integer;
BEGIN
    DELETE FROM sas_rem_issues WHERE remediation_item_id IN (SELECT id FROM sas_rem_items WHERE remediation_task_id = $1);
    DELETE FROM sas_rem_items WHERE remediation_task_id = $1;
    DELETE FROM sas_rem_user_field_labels WHERE remediation_task_id = $1;
    DELETE FROM sas_rem_tasks WHERE id = $1;
    GET DIAGNOSTICS deleted = ROW_COUNT;
    RETURN deleted;
END;
$$ LANGUAGE plpgsql;delim

-- sas_rem_updateRemediationIssue(issueId, element, newValue, modifiedBy): the number of rows modified.
-- Elements: note, priority (1-5), due (a date, empty for none), status (1-5), owner, name,
-- workflow_definition_id, workflow_started ("workflowId | definitionId": the issue goes in workflow),
-- workflow_status (the current task label), workflow_owner (the participants, kept as the owner),
-- workflow_completed (the issue leaves the workflow, in progress). Other elements change nothing.
CREATE FUNCTION sas_rem_updateRemediationIssue(integer, varchar, varchar, varchar) RETURNS bigint AS $$
DECLARE
    updated integer := 0;
BEGIN
    IF $2 = 'note' THEN
        UPDATE sas_rem_issues SET note = $3, modified_by = $4, modified_date = CURRENT_TIMESTAMP WHERE id = $1;
    ELSIF $2 = 'priority' THEN
        UPDATE sas_rem_issues SET priority = $3::integer, modified_by = $4, modified_date = CURRENT_TIMESTAMP WHERE id = $1;
    ELSIF $2 = 'due' THEN
        UPDATE sas_rem_issues SET due_date = NULLIF(trim($3), '')::timestamp, modified_by = $4, modified_date = CURRENT_TIMESTAMP WHERE id = $1;
    ELSIF $2 = 'status' THEN
        UPDATE sas_rem_issues SET remediation_status_id = $3::integer, modified_by = $4, modified_date = CURRENT_TIMESTAMP WHERE id = $1;
    ELSIF $2 = 'owner' OR $2 = 'workflow_owner' THEN
        UPDATE sas_rem_issues SET owner = $3, modified_by = $4, modified_date = CURRENT_TIMESTAMP WHERE id = $1;
    ELSIF $2 = 'name' THEN
        UPDATE sas_rem_issues SET issue = $3, modified_by = $4, modified_date = CURRENT_TIMESTAMP WHERE id = $1;
    ELSIF $2 = 'workflow_definition_id' THEN
        UPDATE sas_rem_issues SET workflow_definition_id = $3, modified_by = $4, modified_date = CURRENT_TIMESTAMP WHERE id = $1;
    ELSIF $2 = 'workflow_started' THEN
        UPDATE sas_rem_issues SET workflow_id = trim(split_part($3, '|', 1)),
            workflow_definition_id = NULLIF(trim(split_part($3, '|', 2)), ''),
            workflow_started = CURRENT_TIMESTAMP, remediation_status_id = 5,
            modified_by = $4, modified_date = CURRENT_TIMESTAMP WHERE id = $1;
    ELSIF $2 = 'workflow_status' THEN
        UPDATE sas_rem_issues SET workflow_status = $3, modified_by = $4, modified_date = CURRENT_TIMESTAMP WHERE id = $1;
    ELSIF $2 = 'workflow_completed' THEN
        UPDATE sas_rem_issues SET remediation_status_id = 2, workflow_id = NULL, workflow_definition_id = NULL,
            workflow_status = NULL, modified_by = $4, modified_date = CURRENT_TIMESTAMP WHERE id = $1;
    END IF;
    GET DIAGNOSTICS updated = ROW_COUNT;
    RETURN updated;
END;
$$ LANGUAGE plpgsql;delim

-- sas_rem_updateRemediationTaskIssues(taskId, element, newValue, modifiedBy): the element changed on
-- every issue of the task, as sas_rem_updateRemediationIssue does; an issue in workflow (status 5)
-- takes only note, priority and the workflow elements. The number of issues updated.
CREATE FUNCTION sas_rem_updateRemediationTaskIssues(integer, varchar, varchar, varchar) RETURNS integer AS $$
DECLARE
    issue_id integer;
    updated integer := 0;
BEGIN
    FOR issue_id IN SELECT ri.id FROM sas_rem_issues ri JOIN sas_rem_items rit ON ri.remediation_item_id = rit.id
            WHERE rit.remediation_task_id = $1
            AND (ri.remediation_status_id <> 5 OR $2 IN ('note', 'priority') OR $2 LIKE 'workflow%')
            ORDER BY ri.id LOOP
        updated := updated + sas_rem_updateRemediationIssue(issue_id, $2, $3, $4);
    END LOOP;
    RETURN updated;
END;
$$ LANGUAGE plpgsql;delim

-- sas_rem_updateRemediationItemIssues(itemId, element, newValue, modifiedBy): as above, for the
-- issues of one item.
CREATE FUNCTION sas_rem_updateRemediationItemIssues(integer, varchar, varchar, varchar) RETURNS integer AS $$
DECLARE
    issue_id integer;
    updated integer := 0;
BEGIN
    FOR issue_id IN SELECT ri.id FROM sas_rem_issues ri WHERE ri.remediation_item_id = $1
            AND (ri.remediation_status_id <> 5 OR $2 IN ('note', 'priority') OR $2 LIKE 'workflow%')
            ORDER BY ri.id LOOP
        updated := updated + sas_rem_updateRemediationIssue(issue_id, $2, $3, $4);
    END LOOP;
    RETURN updated;
END;
$$ LANGUAGE plpgsql;delim

-- sas_rem_getIssueApplicationId(issueId): the id of the application the issue belongs to.
CREATE FUNCTION sas_rem_getIssueApplicationId(integer) RETURNS integer AS $$
    SELECT rp.remediation_application_id FROM sas_rem_issues ri
        JOIN sas_rem_items rit ON ri.remediation_item_id = rit.id
        JOIN sas_rem_tasks rp ON rit.remediation_task_id = rp.id
    WHERE ri.id = $1;
$$ LANGUAGE sql;delim

INSERT INTO sas_rem_version (web_version, service_version, database_version) VALUES ('1.0.0', '1.0.0', '1.0.0');delim
