-- MDM hub tables for PostgreSQL, as the JDBC DAOs (dao/mdm) and the persistors read and write them.
-- Column names follow the @Table/@Column annotations of the model classes and the DAOs' own SQL.
--
-- Ids: the persistor never inserts an @Id column; it asks the driver for the generated key of the
-- id column (INSERT ... RETURNING <id>), so every @Id column is a serial. The driver quotes the
-- returned column names unless the JDBC URL carries quoteReturningIdentifiers=false, which it must,
-- since the annotations name the columns in upper case and these tables are unquoted (lower case).
-- @Version MDM_OPSEQ is left out of inserts and starts at 0; an @Generated column left null on insert
-- takes its default here. Integer properties are integer columns (the persistor reads no bigint),
-- Character and String properties are varchar (never char(n)), Date properties are timestamp.
-- An @I18N column is written to <column>_<locale>; the default locale "en" has its columns here.

CREATE TABLE mdm_attr_datatypes (
    mdm_attr_datatype_id serial PRIMARY KEY,
    mdm_attr_datatype varchar(20) NOT NULL,
    mdm_attr_datatype_label varchar(50),
    mdm_db_datatype varchar(50)
);

CREATE TABLE mdm_languages (
    mdm_language_id serial PRIMARY KEY,
    mdm_language_name varchar(100),
    mdm_qkb_locale varchar(10),
    mdm_iso_locale varchar(10),
    mdm_is_default varchar(1),
    mdm_opseq integer NOT NULL DEFAULT 0,
    mdm_valid_from_dttm timestamp DEFAULT CURRENT_TIMESTAMP,
    mdm_valid_to_dttm timestamp
);

CREATE TABLE mdm_entity_types (
    mdm_entity_type_id serial PRIMARY KEY,
    mdm_entity_type varchar(23) NOT NULL UNIQUE,
    mdm_label_attr_id integer UNIQUE,
    mdm_entity_type_label varchar(50),
    mdm_entity_type_label_en varchar(50),
    mdm_entity_type_desc varchar(100),
    mdm_entity_type_desc_en varchar(100),
    mdm_entity_type_sort_order integer DEFAULT 0,
    mdm_parent_id integer,
    mdm_abstract varchar(1),
    push_option varchar(1),
    mdm_last_mod_dttm timestamp DEFAULT CURRENT_TIMESTAMP,
    mdm_golive_dttm timestamp,
    mdm_opseq integer NOT NULL DEFAULT 0,
    mdm_valid_from_dttm timestamp,
    mdm_valid_to_dttm timestamp
);

CREATE TABLE mdm_attr_profiles (
    mdm_attr_profile_id serial PRIMARY KEY,
    mdm_attr_profile_label varchar(50),
    mdm_attr_profile_label_en varchar(50)
);

CREATE TABLE mdm_attrs (
    mdm_attr_id serial PRIMARY KEY,
    mdm_entity_type_id integer,
    mdm_attr_name varchar(255),
    mdm_attr_datatype_id integer,
    mdm_attr_length integer,
    mdm_def_attr_label varchar(100),
    mdm_def_attr_label_en varchar(100),
    mdm_attr_desc varchar(100),
    mdm_attr_desc_en varchar(100),
    mdm_attr_constraint varchar(255),
    mdm_readonly_flag varchar(1),
    mdm_encrypt_flag varchar(1),
    mdm_required varchar(1),
    mdm_attr_profile_id integer,
    mdm_parent_attr_id integer,
    mdm_opseq integer NOT NULL DEFAULT 0,
    mdm_valid_from_dttm timestamp,
    mdm_valid_to_dttm timestamp
);

CREATE TABLE mdm_attr_display (
    mdm_entity_type_id integer NOT NULL,
    mdm_attr_id integer NOT NULL,
    mdm_search_display_order integer,
    mdm_table_display_order integer,
    mdm_cluster_display_order integer,
    mdm_form_display_order integer,
    mdm_preview_display_order integer,
    PRIMARY KEY (mdm_entity_type_id, mdm_attr_id)
);

CREATE TABLE mdm_attr_access (
    mdm_attr_group_id serial PRIMARY KEY,
    mdm_group varchar(255),
    mdm_attr_id integer,
    mdm_entity_type_id integer,
    mdm_active varchar(1)
);

CREATE TABLE mdm_entity_type_access (
    mdm_entity_type_group_id serial PRIMARY KEY,
    mdm_group varchar(255),
    mdm_entity_type_id integer,
    mdm_active varchar(1)
);

CREATE TABLE mdm_remediation_attrs (
    mdm_entity_type_id integer PRIMARY KEY,
    mdm_attr1 integer,
    mdm_attr2 integer,
    mdm_attr3 integer
);

CREATE TABLE mdm_cluster_conditions (
    mdm_cluster_condition_id serial PRIMARY KEY,
    mdm_entity_type_id integer,
    mdm_sort_order integer,
    mdm_valid_from_dttm timestamp DEFAULT CURRENT_TIMESTAMP,
    mdm_valid_to_dttm timestamp
);

CREATE TABLE mdm_cluster_criteria (
    mdm_cluster_condition_id integer NOT NULL,
    mdm_attr_id integer,
    mdm_clause_id integer NOT NULL,
    mdm_clause_attr_order integer NOT NULL,
    PRIMARY KEY (mdm_cluster_condition_id, mdm_clause_id, mdm_clause_attr_order)
);

CREATE TABLE mdm_entity_type_tools (
    tool_id serial PRIMARY KEY,
    mdm_entity_type_id integer,
    tool varchar(255),
    tool_label varchar(50),
    tool_label_en varchar(50),
    tool_desc varchar(100),
    tool_desc_en varchar(100),
    tool_sort_order integer,
    tooltype varchar(1),
    cardinality varchar(1),
    resulttype varchar(1),
    contact varchar(255),
    mdm_valid_from_dttm timestamp DEFAULT CURRENT_TIMESTAMP,
    mdm_valid_to_dttm timestamp
);

CREATE TABLE mdm_tool_access (
    mdm_tool_group_id serial PRIMARY KEY,
    mdm_group varchar(255),
    mdm_tool_id integer,
    mdm_entity_type_id integer,
    mdm_active varchar(1)
);

CREATE TABLE mdm_src_sys (
    mdm_src_sys_id serial PRIMARY KEY,
    mdm_src_sys_name varchar(255),
    mdm_src_sys_desc varchar(255),
    mdm_src_sys_path varchar(255),
    contact varchar(255),
    mdm_opseq integer NOT NULL DEFAULT 0,
    mdm_valid_from_dttm timestamp DEFAULT CURRENT_TIMESTAMP,
    mdm_valid_to_dttm timestamp
);

CREATE TABLE mdm_entity_type_src (
    entity_type_src_id serial PRIMARY KEY,
    mdm_src_sys_id integer,
    mdm_entity_type_id integer,
    mdm_active varchar(1),
    push_option varchar(1),
    pull_option varchar(1)
);

CREATE TABLE mdm_src_sys_tools (
    src_sys_tool_id serial PRIMARY KEY,
    entity_type_src_id integer,
    tool varchar(255),
    tool_label varchar(50),
    tool_label_en varchar(50),
    tool_desc varchar(100),
    tool_desc_en varchar(100),
    sort_order integer,
    tooltype varchar(1),
    toolcode varchar(1),
    resulttype varchar(1),
    contact varchar(255),
    mdm_valid_from_dttm timestamp DEFAULT CURRENT_TIMESTAMP,
    mdm_valid_to_dttm timestamp
);

CREATE TABLE mdm_src_sys_tool_access (
    src_sys_tool_group_id serial PRIMARY KEY,
    mdm_group varchar(255),
    src_sys_tool_id integer,
    mdm_src_sys_id integer,
    mdm_active varchar(1)
);

CREATE TABLE mdm_entity_rel_types (
    mdm_rel_type_id serial PRIMARY KEY,
    mdm_rel_type varchar(23),
    mdm_rel_type_label varchar(100),
    mdm_rel_type_label_en varchar(100),
    mdm_rel_type_desc varchar(100),
    mdm_rel_type_desc_en varchar(100),
    mdm_inv_reltype_label varchar(100),
    mdm_inv_reltype_label_en varchar(100),
    mdm_sort_order integer,
    mdm_inverse_sort_order integer,
    mdm_from_entity_type_id integer,
    mdm_to_entity_type_id integer,
    mdm_last_mod_dttm timestamp DEFAULT CURRENT_TIMESTAMP,
    mdm_golive_dttm timestamp,
    mdm_opseq integer NOT NULL DEFAULT 0,
    mdm_valid_from_dttm timestamp DEFAULT CURRENT_TIMESTAMP,
    mdm_valid_to_dttm timestamp
);

CREATE TABLE mdm_rel_attr_profiles (
    mdm_attr_profile_id serial PRIMARY KEY,
    mdm_attr_profile_label varchar(50),
    mdm_attr_profile_label_en varchar(50)
);

CREATE TABLE mdm_rel_attrs (
    mdm_attr_id serial PRIMARY KEY,
    mdm_rel_type_id integer,
    mdm_attr_name varchar(255),
    mdm_attr_datatype_id integer,
    mdm_attr_length integer,
    mdm_def_attr_label varchar(100),
    mdm_def_attr_label_en varchar(100),
    mdm_attr_desc varchar(100),
    mdm_attr_desc_en varchar(100),
    mdm_attr_constraint varchar(255),
    mdm_readonly_flag varchar(1),
    mdm_encrypt_flag varchar(1),
    mdm_attr_profile_id integer,
    mdm_form_display_order integer,
    mdm_preview_display_order integer,
    mdm_opseq integer NOT NULL DEFAULT 0,
    mdm_valid_from_dttm timestamp,
    mdm_valid_to_dttm timestamp
);

-- One relationship match condition may span several rows (one per attribute pair), so no key.
CREATE TABLE mdm_entity_rel_conditions (
    mdm_entity_rel_type_id integer NOT NULL,
    mdm_entity_rel_condition_id integer NOT NULL,
    mdm_from_attr_id integer,
    mdm_to_attr_id integer
);

CREATE TABLE mdm_hierarchy_types (
    mdm_hierarchy_type_id serial PRIMARY KEY,
    mdm_hierarchy_type varchar(50),
    mdm_hier_type_label varchar(50),
    mdm_hier_type_label_en varchar(50),
    mdm_hier_type_desc varchar(100),
    mdm_hier_type_desc_en varchar(100),
    mdm_opseq integer NOT NULL DEFAULT 0,
    mdm_valid_from_dttm timestamp DEFAULT CURRENT_TIMESTAMP,
    mdm_valid_to_dttm timestamp
);

CREATE TABLE mdm_hierarchy_levels (
    mdm_hierarchy_level_id serial PRIMARY KEY,
    mdm_hierarchy_type_id integer,
    mdm_parent_level_id integer,
    mdm_rel_type_id integer,
    mdm_reverse_rel_direction varchar(1)
);

CREATE TABLE mdm_named_hierarchies (
    mdm_named_hierarchy_id serial PRIMARY KEY,
    mdm_hierarchy_type_id integer,
    mdm_entity_cluster_id integer,
    mdm_hierarchy_name varchar(50),
    mdm_hierarchy_desc varchar(100)
);

CREATE TABLE mdm_process_control (
    process_id serial PRIMARY KEY,
    mdm_staging_id integer,
    mdm_entity_type_id integer,
    mdm_src_sys_id integer,
    process_name varchar(255),
    process_type varchar(50),
    process_running varchar(1),
    process_success varchar(1),
    process_msg varchar(1000),
    process_user varchar(255),
    process_start_dttm timestamp DEFAULT CURRENT_TIMESTAMP,
    process_end_dttm timestamp,
    records_in integer,
    records_out integer,
    new_contributors integer,
    new_survivors integer,
    new_clusters integer,
    updated_clusters integer,
    collapsed_clusters integer,
    retired_clusters integer,
    remediation_records integer,
    remediation_issues integer
);

CREATE TABLE mdm_audit_log (
    mdm_entity_id integer,
    mdm_src_sys_name varchar(255),
    mdm_srs_sys_rec_id varchar(255),
    label varchar(255),
    mdm_modified_by varchar(255),
    user_action varchar(50),
    user_comment varchar(200),
    event_time timestamp DEFAULT CURRENT_TIMESTAMP
);

-- Reference rows. Data type ids are the DataType.TYPE_* constants; mdm_attr_datatype is the name of
-- the FieldType constant that DataTypeDAO looks up for each row.
INSERT INTO mdm_attr_datatypes (mdm_attr_datatype_id, mdm_attr_datatype, mdm_attr_datatype_label, mdm_db_datatype) VALUES
    (1, 'DATE', 'Date', 'DATE'),
    (2, 'INTEGER', 'Integer', 'INTEGER'),
    (3, 'LIST', 'List', 'VARCHAR'),
    (4, 'STRING', 'String', 'VARCHAR'),
    (5, 'TEXT', 'Text', 'TEXT'),
    (6, 'BOOLEAN', 'Boolean', 'BOOLEAN'),
    (7, 'DATETIME', 'Date and time', 'TIMESTAMP'),
    (8, 'URL', 'URL', 'VARCHAR'),
    (9, 'REAL', 'Real', 'DOUBLE PRECISION');
SELECT setval('mdm_attr_datatypes_mdm_attr_datatype_id_seq', 9);

INSERT INTO mdm_languages (mdm_language_name, mdm_qkb_locale, mdm_iso_locale, mdm_is_default)
    VALUES ('English', 'ENUSA', 'en', 'Y');

-- the two source systems every entity type has (MetHandler's BEST_RECORD_ID and MDMANAGER_ID)
INSERT INTO mdm_src_sys (mdm_src_sys_id, mdm_src_sys_name, mdm_src_sys_desc) VALUES
    (1, 'Best Record', 'The best record of each cluster'),
    (2, 'MD Manager', 'Records entered through the master data manager');
SELECT setval('mdm_src_sys_mdm_src_sys_id_seq', 2);
