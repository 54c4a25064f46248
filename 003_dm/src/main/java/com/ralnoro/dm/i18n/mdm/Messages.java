/*
 * Looks up localized message texts and column labels from a properties bundle, keeping one bundle
 * per caller-supplied locale string in a shared synchronized cache. Each public accessor passes a
 * fixed key and the caller's locale string to getString(key, locale). That method loads or reuses
 * a bundle through getResourceBundleForLocale and findLocale, and falls back to the bundle loaded
 * at class initialization when the locale lookup fails. Keys ending in .fmt.txt hold MessageFormat
 * patterns that the accessor fills with its extra arguments. A key absent everywhere yields the
 * key wrapped in exclamation marks instead of an exception.
 */
package com.ralnoro.dm.i18n.mdm;

import com.ralnoro.dm.i18n.UTF8ResourceBundleControl;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	/**
	 * Base name shared by the default bundle and every per-locale lookup; the NON-NLS marker keeps
	 * this literal out of string externalization.
	 */
	private static final String BUNDLE_NAME = "com.ralnoro.dm.i18n.mdm.messages"; //$NON-NLS-1$

	/**
	 * Loaded once during class initialization for the JVM default locale; if no bundle exists
	 * under the base name, getBundle throws MissingResourceException and the class fails to
	 * initialize.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * Keyed by the caller's raw locale string, so "en-US" and "en_US" get separate entries even
	 * though findLocale turns both into the same Locale; null is a usable key here because the
	 * backing HashMap permits it.
	 */
	private static Map<String, ResourceBundle> localeMap = Collections.synchronizedMap(new HashMap<String, ResourceBundle>());

	/**
	 * All members are static, so the class is never instantiated.
	 */
	private Messages() {
	}

	/**
	 * Fallback lookup against the default bundle; a missing key returns the marked key, e.g.
	 * "col_name" becomes "!col_name!", so untranslated entries show up visibly instead of
	 * throwing.
	 */
	static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * The catch covers two failures: getBundle finding no bundle at all for the base name, and the
	 * key being absent from the locale bundle; both fall through to the default-bundle lookup,
	 * which adds the "!key!" marking if the key is missing there too.
	 */
	static String getString(String key, String locale) {
		try {
			ResourceBundle aBundle = getResourceBundleForLocale(locale);
			if (null != aBundle) {
				return aBundle.getString(key);
			} else {
				return getString(key);
			}
		} catch (MissingResourceException e) {
			return getString(key);
		}
	}

	public static String attributes(String defaultLocale) {
		return getString("attributes", defaultLocale);
	}

	public static String dateTimestampFormat(String defaultLocale) {
		return getString("dateTimestampFormat", defaultLocale);
	}

	public static String msgUnableToPublishEntityType(String defaultLocale) {
		return getString("msg_unable_to_publish_entity_type", defaultLocale);
	}

	public static String msgAlreadyExists(String defaultLocale) {
		return getString("msg_already_exists", defaultLocale);
	}

	public static String msgReadAppConfigFailed(String defaultLocale) {
		return getString("msg_read_app_config_failed", defaultLocale);
	}

	public static String msgSaveFailed(String defaultLocale) {
		return getString("msg_save_failed", defaultLocale);
	}

	public static String msgUnableToAddRelationships(String defaultLocale) {
		return getString("msg_unable_to_add_relationships", defaultLocale);
	}

	public static String msgUnableToCompleteMove(String defaultLocale) {
		return getString("msg_unable_to_complete_move", defaultLocale);
	}

	public static String msgUnableToCompleteSearch(String defaultLocale) {
		return getString("msg_unable_to_complete_search", defaultLocale);
	}

	public static String msgUnableToGenerateExport(String defaultLocale) {
		return getString("msg_unable_to_generate_export", defaultLocale);
	}

	public static String msgUnableToListHierarchies(String defaultLocale) {
		return getString("msg_unable_to_list_hierarchies", defaultLocale);
	}

	public static String msgUnableToLoadEntity(String defaultLocale) {
		return getString("msg_unable_to_load_entity", defaultLocale);
	}

	public static String msgUnableToLoadModel(String defaultLocale) {
		return getString("msg_unable_to_load_model", defaultLocale);
	}

	public static String msgUnableToReadHierarchy(String defaultLocale) {
		return getString("msg_unable_to_read_hierarchy", defaultLocale);
	}

	public static String msgUnableToReadRemediationData(String defaultLocale) {
		return getString("msg_unable_to_read_remediation_data", defaultLocale);
	}

	public static String msgUnableToWriteRemediationData(String defaultLocale) {
		return getString("msg_unable_to_write_remediation_data", defaultLocale);
	}

	public static String msgUnableToRetire(String defaultLocale) {
		return getString("msg_unable_to_retire", defaultLocale);
	}

	public static String msgUnableToRetrieveServerProperties(String defaultLocale) {
		return getString("msg_unable_to_retrieve_server_properties", defaultLocale);
	}

	public static String msgUnableToRetrieveWorkflowStatus(String defaultLocale) {
		return getString("msg_unable_to_retrieve_workflow_status", defaultLocale);
	}

	public static String msgUnableToRetrieveWorkflows(String defaultLocale) {
		return getString("msg_unable_to_retrieve_workflows", defaultLocale);
	}

	public static String msgUnsupportedFormat(String defaultLocale) {
		return getString("msg_unsupported_format", defaultLocale);
	}

	public static String msgUnsupportedModelType(String aType, String defaultLocale) {
		// The pattern goes through MessageFormat, so a single apostrophe in the translated text
		// quotes rather than prints; if the key is missing, the "!key!" pattern has no {0}, and
		// aType is dropped from the output.
		return MessageFormat.format(getString("msg_unsupported_model_type.fmt.txt", defaultLocale), aType);
	}

	public static String msgBadUserId(String defaultLocale) {
		return getString("msg_bad_user_id", defaultLocale);
	}

	public static String msgNoRoles(String defaultLocale) {
		return getString("msg_no_roles", defaultLocale);
	}

	public static String msgNotLoggedIn(String defaultLocale) {
		return getString("msg_not_logged_in", defaultLocale);
	}

	public static String msgUnableToUpdateTree(String defaultLocale) {
		return getString("msg_unable_to_update_tree", defaultLocale);
	}

	public static String msgNoReportFound(String defaultLocale) {
		return getString("msg_no_report_found", defaultLocale);
	}

	public static String msgUnableToListReports(String defaultLocale) {
		return getString("msg_unable_to_list_reports", defaultLocale);
	}

	public static String msgUnableToRemoveReports(String defaultLocale) {
		return getString("msg_unable_to_remove_reports", defaultLocale);
	}

	public static String msgUnableToRetrieveServiceParameters(String reportName, String defaultLocale) {
		// Same pattern handling as the other .fmt.txt accessors: reportName fills {0} of the
		// looked-up pattern.
		return MessageFormat.format(getString("msg_unable_to_retrieve_service_parameters.fmt.txt", defaultLocale), reportName);
	}

	public static String msgUnableToRetrieveServiceStatus(String jobId, String defaultLocale) {
		return MessageFormat.format(getString("msg_unable_to_retrieve_service_status.fmt.txt", defaultLocale), jobId);
	}

	public static String msgUnableToKillService(String jobId, String defaultLocale) {
		// Reads the terminate key even though the accessor is named for killing; translators must
		// edit msg_unable_to_terminate_service.fmt.txt.
		return MessageFormat.format(getString("msg_unable_to_terminate_service.fmt.txt", defaultLocale), jobId);
	}

	public static String msgReportFailed(String reportName, String defaultLocale) {
		return MessageFormat.format(getString("msg_report_failed.fmt.txt", defaultLocale), reportName);
	}

	public static String msgReportTimedOut(String reportName, String defaultLocale) {
		return MessageFormat.format(getString("msg_report_timedout.fmt.txt", defaultLocale), reportName);
	}

	public static String msgAssociationsInUse(String defaultLocale) {
		return getString("msg_associations_in_use", defaultLocale);
	}

	public static String msgEntityTypeInUse(String entityTypeName, String defaultLocale) {
		return MessageFormat.format(getString("msg_entitytype_in_use.fmt.txt", defaultLocale), entityTypeName);
	}

	public static String msgUnableToExportModel(String defaultLocale) {
		return getString("msg_unableToExportModel", defaultLocale);
	}

	public static String msgNoToolProvided(String defaultLocale) {
		return getString("msg_no_tool_provided", defaultLocale);
	}

	public static String msgNoJobProvided(String defaultLocale) {
		return getString("msg_no_job_provided", defaultLocale);
	}

	public static String msgNoEntityTypeProvided(String defaultLocale) {
		return getString("msg_no_entitytype_provided", defaultLocale);
	}

	public static String msgBatchToolStarted(String defaultLocale) {
		return getString("msg_batch_tool_started", defaultLocale);
	}

	public static String msgUnableToRenameHierarchy(String defaultLocale) {
		return getString("msg_unable_to_rename_hierarchy", defaultLocale);
	}

	public static String msgUnableToRemoveNamedHierarchy(String defaultLocale) {
		return getString("msg_unable_to_rename_hierarchy", defaultLocale);
	}

	public static String msgItemInRemediationSingleIssue(String issue, String defaultLocale) {
		// issue fills {0}; the single and multiple variants use different keys, so callers pick
		// the variant themselves.
		return MessageFormat.format(getString("msg_item_in_remediation_single.fmt.txt", defaultLocale), issue);
	}

	public static String msgItemInRemediationMultipleIssue(String issue, Integer count, String defaultLocale) {
		// count is formatted by the static MessageFormat.format, which uses the JVM default format
		// locale rather than defaultLocale, so a plain numeric placeholder may render 1234 as
		// "1,234" with that locale's grouping.
		return MessageFormat.format(getString("msg_item_in_remediation_multiple.fmt.txt", defaultLocale), issue, count);
	}

	public static String msgUnableToReadRelattributes(String defaultLocale) {
		return getString("msg_unable_to_read_relattributes", defaultLocale);
	}

	public static String msgUnableToWriteRelattributes(String defaultLocale) {
		return getString("msg_unable_to_write_relattributes", defaultLocale);
	}

	public static String msgUnableToClearRelattributes(String defaultLocale) {
		return getString("msg_unable_to_clear_relattributes", defaultLocale);
	}

	public static String msgEntityTypeNotFound(String entityType, String defaultLocale) {
		// entityType fills {0} of the looked-up pattern.
		return MessageFormat.format(getString("msg_entitytype_not_found.fmt.txt", defaultLocale), entityType);
	}

	public static String colType(String defaultLocale) {
		return getString("col_type", defaultLocale);
	}

	public static String colSortOrder(String defaultLocale) {
		return getString("col_sort_order", defaultLocale);
	}

	public static String colInverseSortOrder(String defaultLocale) {
		return getString("col_inverse_sort_order", defaultLocale);
	}

	public static String colInverseDisplayName(String defaultLocale) {
		return getString("col_inverse_display_name", defaultLocale);
	}

	public static String colFromEntityType(String defaultLocale) {
		return getString("col_from_entity_type", defaultLocale);
	}

	public static String colToEntityType(String defaultLocale) {
		return getString("col_to_entity_type", defaultLocale);
	}

	public static String colLabel(String defaultLocale) {
		return getString("col_label", defaultLocale);
	}

	public static String colDisplayName(String defaultLocale) {
		return getString("col_display_name", defaultLocale);
	}

	public static String colDescription(String defaultLocale) {
		return getString("col_description", defaultLocale);
	}

	public static String colName(String defaultLocale) {
		return getString("col_name", defaultLocale);
	}

	public static String colValidFrom(String defaultLocale) {
		return getString("col_valid_from", defaultLocale);
	}

	public static String colValidTo(String defaultLocale) {
		return getString("col_valid_to", defaultLocale);
	}

	public static String colLastPublished(String defaultLocale) {
		return getString("col_last_published", defaultLocale);
	}

	public static String colEntityTypeSortorder(String defaultLocale) {
		return getString("col_entitytype_sortorder", defaultLocale);
	}

	public static String colEntityTypeIsAbstract(String defaultLocale) {
		return getString("col_entitytype_is_abstract", defaultLocale);
	}

	public static String colEntityTypeParent(String defaultLocale) {
		return getString("col_entitytype_parent", defaultLocale);
	}

	public static String colQkbLocale(String defaultLocale) {
		return getString("col_qkb_locale", defaultLocale);
	}

	public static String colIsoLocale(String defaultLocale) {
		return getString("col_iso_locale", defaultLocale);
	}

	public static String colIsDefault(String defaultLocale) {
		return getString("col_is_default", defaultLocale);
	}

	public static String colSourceSystemPath(String defaultLocale) {
		return getString("col_source_system_path", defaultLocale);
	}

	public static String colRoleIsRoot(String defaultLocale) {
		return getString("col_role_is_root", defaultLocale);
	}

	public static String colRoleEnableAdvSearch(String defaultLocale) {
		return getString("col_role_enable_adv_search", defaultLocale);
	}

	public static String colAction(String defaultLocale) {
		return getString("col_action", defaultLocale);
	}

	public static String colComment(String defaultLocale) {
		return getString("col_comment", defaultLocale);
	}

	public static String colModifiedBy(String defaultLocale) {
		return getString("col_modified_by", defaultLocale);
	}

	public static String colModifiedDate(String defaultLocale) {
		return getString("col_modified_date", defaultLocale);
	}

	public static String colSourceSystem(String defaultLocale) {
		return getString("col_source_system", defaultLocale);
	}

	public static String colRootEntity(String defaultLocale) {
		return getString("col_root_entity", defaultLocale);
	}

	public static String colEntities(String defaultLocale) {
		return getString("col_entities", defaultLocale);
	}

	public static String colContactPerson(String defaultLocale) {
		return getString("col_contact_person", defaultLocale);
	}

	public static String colEntityId(String defaultLocale) {
		return getString("col_entity_id", defaultLocale);
	}

	/**
	 * Reads col_source_system_record_id, which is spelled out in full even though the accessor
	 * name is abbreviated.
	 */
	public static String colSrcSysRecId(String defaultLocale) {
		return getString("col_source_system_record_id", defaultLocale);
	}

	public static String defaulSrcToolAddUpdateLabel(String defaultLocale) {
		return getString("default_src_tool_add_update_label", defaultLocale);
	}

	public static String defaultSrcToolAddUpdateDescr(String entityType, String defaultLocale) {
		// entityType fills {0}; the three default source tool description keys each take the
		// entity type as their only argument.
		return MessageFormat.format(getString("default_src_tool_add_update_descr.fmt.txt", defaultLocale), entityType);
	}

	public static String defaultSrcToolStndLabel(String defaultLocale) {
		return getString("default_src_tool_stnd_label", defaultLocale);
	}

	public static String defaultSrcToolStndDescr(String entityType, String defaultLocale) {
		return MessageFormat.format(getString("default_src_tool_stnd_descr.fmt.txt", defaultLocale), entityType);
	}

	public static String defaultSrcToolExtractLabel(String defaultLocale) {
		return getString("default_src_tool_extract_label", defaultLocale);
	}

	public static String defaultSrcToolExtractDescr(String entityType, String defaultLocale) {
		return MessageFormat.format(getString("default_src_tool_extract_descr.fmt.txt", defaultLocale), entityType);
	}

	public static String importCrossMatchRuleRetiredAttr(Integer id, String attrNames, String defaultLocale) {
		// Two arguments: id fills {0} and attrNames fills {1}; as with the count above, a numeric
		// id is formatted with the JVM default locale.
		return MessageFormat.format(getString("import_crossmatchrule_retired_attr.fmt.txt", defaultLocale), id, attrNames);
	}

	public static String importCrossMatchRuleInvalid(Integer id, String defaultLocale) {
		// id fills {0}; the same number formatting applies as in the retired-attribute message.
		return MessageFormat.format(getString("import_crossmatchrule_invalid.fmt.txt", defaultLocale), id);
	}

	/**
	 * The cache is read first without the lock; only a miss enters the synchronized block, which
	 * loads the bundle and stores it under the exact string the caller passed.
	 */
	private static ResourceBundle getResourceBundleForLocale(String aLocale) {
		ResourceBundle bundle = localeMap.get(aLocale);
		if (null == bundle) {
			// Thread safe operation.
			synchronized (localeMap) {
				// A null or empty string resolves to the JVM default locale, but it is still
				// cached under its own key, so null and "" become separate entries.
				Locale useLocale = findLocale(aLocale);

				// Unlike the default bundle, which uses the standard control, per-locale bundles
				// load through the control passed here.
				bundle = ResourceBundle.getBundle(BUNDLE_NAME, useLocale, new UTF8ResourceBundleControl());

				if (null != bundle) {
					localeMap.put(aLocale, bundle);
				}
			}
		}

		return bundle;
	}

	/**
	 * Turns a tag such as "en-US" or "en_US" into a Locale; either '-' or '_' separates the parts.
	 */
	private static Locale findLocale(String locale) {
		Locale rc = null;

		// Missing or empty input means the JVM default locale, which is also what the fallback
		// bundle was loaded for.
		if (null == locale || 0 == locale.length()) {
			rc = Locale.getDefault();
		} else {
			// String.split removes trailing empty parts, so "de_" gives ["de"], while a leading
			// separator keeps an empty first part, so "-US" gives ["", "US"].
			String[] components = locale.split("[-_]");
			// A single part uses the whole input lowercased, not components[0]; for "FR" that
			// gives the language "fr", but for "de_" the separator stays in the language string.
			if (1 == components.length) {
				// Language only
				rc = new Locale(locale.toLowerCase());
			} else if (2 == components.length || (3 == components.length && components[2].startsWith("#"))) {
				rc = new Locale(components[0], components[1]);
			} else {
				// Three or more parts: the third becomes the variant and any further parts are
				// ignored, so "ja_JP_JP" gives language ja, country JP and variant JP.
				rc = new Locale(components[0], components[1], components[2]);
			}
		}

		return rc;
	}
}
