/*
 * Resolves localized message texts and column headings from a locale string supplied by the
 * caller. Each public accessor hands a fixed key and that string to getString(key, locale), which
 * asks getResourceBundleForLocale for a bundle. That method turns the string into a Locale through
 * findLocale, loads the bundle with a UTF8ResourceBundleControl and caches it in localeMap. When
 * the locale bundle lacks the key, the lookup falls back to RESOURCE_BUNDLE, which is loaded once
 * for the JVM default locale; a key absent there comes back wrapped in exclamation marks.
 * Accessors that take an extra argument run the text through MessageFormat to fill its
 * placeholder.
 */
package com.ralnoro.dm.i18n.mdm;

import com.ralnoro.dm.i18n.UTF8ResourceBundleControl;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized message and column heading strings for MDM.
 */
public class Messages
{
	/**
	 * Base name shared by the default bundle and every per-locale bundle, so all translations must
	 * live under this one base name.
	 */
	private static final String BUNDLE_NAME = "com.ralnoro.dm.i18n.mdm.messages"; //$NON-NLS-1$
	/**
	 * Loaded once at class initialization with the JVM default locale and the standard control; if
	 * no bundle exists under the base name, getBundle throws and the class fails to initialize.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);
	
	/**
	 * Cache of loaded bundles keyed by the raw locale string as passed in, not by the resolved
	 * Locale, so "fr" and "FR" become separate entries even though both resolve to the same
	 * Locale.
	 */
	private static Map <String, ResourceBundle> localeMap= new HashMap<String, ResourceBundle>();

	private Messages()
	{
	}

	/**
	 * Looks up a key in the default bundle only and never throws for a missing key, so callers
	 * always get displayable text.
	 */
	static String getString( String key )
	{
		try
		{
			return RESOURCE_BUNDLE.getString( key );
		}
		catch ( MissingResourceException e )
		{
			// A missing key such as col_type comes back as "!col_type!"; the char joins with the
			// String key to form a String.
			return '!' + key + '!';
		}
	}

	/**
	 * Tries the bundle for the given locale string first and then the default bundle; getString on
	 * the locale bundle already searches that bundle's parent chain before any fallback here.
	 */
	static String getString( String key, String locale )
	{
		try
		{
			ResourceBundle aBundle= getResourceBundleForLocale( locale );
			// A null bundle skips straight to the default bundle lookup.
			if (null!=aBundle)
				return aBundle.getString( key );
			else
				return Messages.getString( key );
		}
		catch ( MissingResourceException e )
		{
			// Reached when the key is absent from the locale bundle and its parents, or when
			// loading that bundle throws; the default lookup then supplies the text or the !key!
			// marker.
			return Messages.getString( key );
		}
	}

	/**
	 * The following methods provide convenient access to the elements in the 
	 * RESOURCE_BUNDLE
	 */
	
	public static String attributes( String defaultLocale )
	{
		// Like every accessor below, this only binds a fixed bundle key, so renaming a key here
		// needs the same key in each properties file.
		return getString( "attributes", defaultLocale ); 
	}
	
	public static String dateTimestampFormat( String defaultLocale )
	{
		return getString( "dateTimestampFormat", defaultLocale ); 
	}
	
	// Messages
	public static String msgUnableToPublishEntityType( String defaultLocale )
	{
		return getString( "msg_unable_to_publish_entity_type", defaultLocale );
	}

	public static String msgAlreadyExists( String defaultLocale )
	{
		return getString( "msg_already_exists", defaultLocale );
	}

	public static String msgReadAppConfigFailed( String defaultLocale )
	{
		return getString( "msg_read_app_config_failed", defaultLocale );
	}

	public static String msgSaveFailed( String defaultLocale )
	{
		return getString( "msg_save_failed", defaultLocale );
	}
	
	public static String msgUnableToAddRelationships( String defaultLocale )
	{
		return getString( "msg_unable_to_add_relationships", defaultLocale );
	}
	
	public static String msgUnableToCompleteMove( String defaultLocale )
	{
		return getString( "msg_unable_to_complete_move", defaultLocale );
	}
	
	public static String msgUnableToRevertMove( String defaultLocale )
	{
		return getString( "msg_unable_to_revert_move", defaultLocale );
	}
	
	public static String msgUnableToCompleteSearch( String defaultLocale )
	{
		return getString( "msg_unable_to_complete_search", defaultLocale );
	}
	
	public static String msgUnableToGenerateExport( String defaultLocale )
	{
		return getString( "msg_unable_to_generate_export", defaultLocale );
	}

	public static String msgUnableToListHierarchies( String defaultLocale )
	{
		return getString( "msg_unable_to_list_hierarchies", defaultLocale );
	}

	public static String msgUnableToLoadEntity( String defaultLocale )
	{
		return getString( "msg_unable_to_load_entity", defaultLocale );
	}

	public static String msgUnableToLoadModel( String defaultLocale )
	{
		return getString( "msg_unable_to_load_model", defaultLocale );
	}
	
	public static String msgUnableToReadHierarchy( String defaultLocale )
	{
		return getString( "msg_unable_to_read_hierarchy", defaultLocale );
	}

	public static String msgUnableToReadRemediationData( String defaultLocale )
	{
		return getString( "msg_unable_to_read_remediation_data", defaultLocale );
	}
	
	public static String msgUnableToWriteRemediationData( String defaultLocale )
	{
		return getString( "msg_unable_to_write_remediation_data", defaultLocale );
	}
	
	public static String msgUnableToRetire( String defaultLocale )
	{
		return getString( "msg_unable_to_retire", defaultLocale );
	}

	public static String msgUnableToRetrieveServerProperties( String defaultLocale )
	{
		return getString( "msg_unable_to_retrieve_server_properties", defaultLocale );
	}
	public static String msgUnableToRetrieveWorkflowStatus( String defaultLocale )
	{
		return getString( "msg_unable_to_retrieve_workflow_status", defaultLocale );
	}
	
	public static String msgUnableToRetrieveWorkflows( String defaultLocale )
	{
		return getString( "msg_unable_to_retrieve_workflows", defaultLocale );
	}
	
	public static String msgUnsupportedFormat( String defaultLocale )
	{
		return getString( "msg_unsupported_format", defaultLocale );
	}

	public static String msgUnsupportedModelType( String aType, String defaultLocale )
	{
		// The looked-up pattern's {0} is replaced by aType. If the key is missing, the !key!
		// marker has no placeholder and is returned unchanged. MessageFormat treats single quotes
		// as escapes, so translations containing apostrophes must double them.
		return MessageFormat.format( getString( "msg_unsupported_model_type", defaultLocale ), aType );
	}

	public static String msgBadUserId( String defaultLocale )
	{
		return getString( "msg_bad_user_id", defaultLocale );
	}
	
	public static String msgNoRoles( String defaultLocale )
	{
		return getString( "msg_no_roles", defaultLocale );
	}
	
	public static String msgNotLoggedIn( String defaultLocale )
	{
		return getString( "msg_not_logged_in", defaultLocale );
	}
	
	public static String msgUnableToUpdateTree( String defaultLocale )
	{
		return getString( "msg_unable_to_update_tree", defaultLocale );
	}
	
	public static String msgNoReportFound( String defaultLocale )
	{
		return getString( "msg_no_report_found", defaultLocale );
	}

	public static String msgUnableToListReports( String defaultLocale )
	{
		return getString( "msg_unable_to_list_reports", defaultLocale );
	}
	
	public static String msgUnableToRemoveReports( String defaultLocale )
	{
		return getString( "msg_unable_to_remove_reports", defaultLocale );
	}
	
	public static String msgUnableToRetrieveServiceParameters( String reportName, String defaultLocale )
	{
		return MessageFormat.format( getString( "msg_unable_to_retrieve_service_parameters", defaultLocale ), reportName );
	}
	
	public static String msgUnableToRetrieveServiceStatus( String jobId, String defaultLocale )
	{
		// jobId is passed as a String argument, so MessageFormat inserts it as-is rather than
		// formatting it as a number.
		return MessageFormat.format( getString( "msg_unable_to_retrieve_service_status", defaultLocale ), jobId );
	}

	public static String msgUnableToKillService( String jobId, String defaultLocale )
	{
		// The bundle key speaks of terminating while the method name speaks of killing, so a
		// search for one name will not find the other.
		return MessageFormat.format( getString( "msg_unable_to_terminate_service", defaultLocale ), jobId );
	}

	public static String msgReportFailed( String reportName, String defaultLocale )
	{
		return MessageFormat.format( getString( "msg_report_failed", defaultLocale ), reportName );
	}
	
	public static String msgReportTimedOut( String reportName, String defaultLocale )
	{
		return MessageFormat.format( getString( "msg_report_timedout", defaultLocale ), reportName );
	}
	
	public static String msgAssociationsInUse( String defaultLocale )
	{
		return getString( "msg_associations_in_use", defaultLocale );
	}
	
	public static String msgEntityTypeInUse( String entityTypeName, String defaultLocale )
	{
		return MessageFormat.format( getString( "msg_entitytype_in_use", defaultLocale ), entityTypeName );
	}
	
	public static String msgUnableToExportModel( String defaultLocale )
	{
		// This key is written in camel case, unlike the other keys, and must appear spelled
		// exactly this way in the bundles.
		return getString( "msg_unableToExportModel", defaultLocale );
	}
	
	public static String msgNoToolProvided( String defaultLocale )
	{
		return getString( "msg_no_tool_provided", defaultLocale );
	}
	
	public static String msgNoJobProvided( String defaultLocale )
	{
		return getString( "msg_no_job_provided", defaultLocale );
	}
	
	public static String msgNoEntityTypeProvided( String defaultLocale )
	{
		return getString( "msg_no_entitytype_provided", defaultLocale );
	}
	
	public static String msgBatchToolStarted( String defaultLocale )
	{
		return getString( "msg_batch_tool_started", defaultLocale );
	}

	// Hierarchy
	public static String msgUnableToRenameHierarchy( String aLocale )
	{
		return getString( "msg_unable_to_rename_hierarchy", aLocale );
	}

	// Column headings
	public static String colType( String defaultLocale )
	{
		return getString( "col_type", defaultLocale );
	}

	public static String colRelationshipType( String defaultLocale )
	{
		return getString( "col_relationship_type", defaultLocale );
	}

	public static String colSortOrder( String defaultLocale )
	{
		return getString( "col_sort_order", defaultLocale );
	}

	public static String colInverseSortOrder( String defaultLocale )
	{
		return getString( "col_inverse_sort_order", defaultLocale );
	}

	public static String colInverseLabel( String defaultLocale )
	{
		return getString( "col_inverse_label", defaultLocale );
	}
	
	public static String colFromEntityType( String defaultLocale )
	{
		return getString( "col_from_entity_type", defaultLocale );
	}
	
	public static String colToEntityType( String defaultLocale )
	{
		return getString( "col_to_entity_type", defaultLocale );
	}

	public static String colLabel( String defaultLocale )
	{
		return getString( "col_label", defaultLocale );
	}
	
	public static String colDescription( String defaultLocale )
	{
		return getString( "col_description", defaultLocale );
	}
	
	public static String colName( String defaultLocale )
	{
		return getString( "col_name", defaultLocale );
	}
	public static String colValidFrom( String defaultLocale )
	{
		return getString( "col_valid_from", defaultLocale );
	}

	public static String colEntityTypeSortorder( String defaultLocale )
	{
		return getString( "col_entitytype_sortorder", defaultLocale );
	}

	public static String colEntityTypeIsAbstract( String defaultLocale )
	{
		return getString( "col_entitytype_is_abstract", defaultLocale );
	}

	public static String colEntityTypeParent( String defaultLocale )
	{
		return getString( "col_entitytype_parent", defaultLocale );
	}

	public static String colQkbLocale( String defaultLocale )
	{
		return getString( "col_qkb_locale", defaultLocale );
	}

	public static String colIsoLocale( String defaultLocale )
	{
		return getString( "col_iso_locale", defaultLocale );
	}
	
	public static String colIsDefault(String defaultLocale)
	{
		return getString("col_is_default", defaultLocale);
	}
	
	public static String colSourceSystemPath(String defaultLocale)
	{
		return getString("col_source_system_path", defaultLocale);
	}

	public static String colRoleIsRoot( String defaultLocale )
	{
		return getString( "col_role_is_root", defaultLocale );
	}

	public static String colRoleEnableAdvSearch( String defaultLocale )
	{
		return getString( "col_role_enable_adv_search", defaultLocale );
	}

	public static String colAction(String defaultLocale)
	{
		return getString("col_action", defaultLocale);
	}

	public static String colComment(String defaultLocale)
	{
		return getString("col_comment", defaultLocale);
	}

	public static String colModifiedBy(String defaultLocale)
	{
		return getString("col_modified_by", defaultLocale);
	}

	public static String colModifiedDate(String defaultLocale)
	{
		return getString("col_modified_date", defaultLocale);
	}

	public static String colSourceSystem(String defaultLocale)
	{
		return getString("col_source_system", defaultLocale);
	}

	public static String colRootEntity(String defaultLocale)
	{
		return getString("col_root_entity", defaultLocale);
	}
	
	/**
	 * Returns the cached bundle for the string. On a miss, it resolves the string to a Locale,
	 * loads the bundle and caches it under the original string. The miss path runs under a lock on
	 * localeMap so that insertions into the HashMap do not overlap.
	 */
	private static ResourceBundle getResourceBundleForLocale(String aLocale)
	{
		ResourceBundle bundle= localeMap.get( aLocale );
		
		if (null==bundle)
		{
			synchronized (localeMap)
			{
				Locale useLocale= findLocale( aLocale );
				
				// Loads through a UTF8ResourceBundleControl, unlike RESOURCE_BUNDLE, which uses
				// the default control; if no bundle can be found, getBundle's
				// MissingResourceException propagates to getString(key, locale).
				bundle= ResourceBundle.getBundle( Messages.BUNDLE_NAME, useLocale, new UTF8ResourceBundleControl() );
				
				// Nothing is cached when loading throws, so a locale string that failed is tried
				// again on its next lookup.
				if (null!=bundle)
				{
					localeMap.put( aLocale, bundle );
				}
			}
		}
		
		return bundle;
	}
	
	//_________________________________________________________________
	private static Locale findLocale( String locale )
	{
		// Maps a locale string to a Locale, starting from the JVM default, which is returned
		// whenever no rule below matches; a string of length three skips every branch and also
		// gets the default.
		Locale value= Locale.getDefault();
		
		if (null==locale || 0==locale.length())
		{
			return value;
		}

		// A two-character string is taken as a language code only: "FR" becomes the Locale for
		// language fr with no country.
		if (2==locale.length())
			return new Locale( locale.toLowerCase() );

		// Longer strings are split after two characters. The first two are compared with a
		// locale's country, and the rest with its language as either the three-letter ISO code or
		// the two-letter code. For example, "USeng" picks an available locale with country US and
		// English as its language, and "DEde" picks one with country DE and language de.
		if (4<=locale.length())
		{
			String countryCode= locale.substring( 0, 2 );
			String languageCode= locale.substring( 2 );
			
			for (Locale testLocale : Locale.getAvailableLocales())
			{
				if (countryCode.equalsIgnoreCase(testLocale.getCountry()))
				{
					if (languageCode.equalsIgnoreCase(testLocale.getISO3Language()) || languageCode.equalsIgnoreCase(testLocale.getLanguage()))
					{
						value= testLocale;
						// The first match in the order returned by getAvailableLocales wins; with
						// no match, the default locale is kept.
						break;
					}
				}
			}

		}
		return value;
	}

}
