/*
 * Looks up remediation message text by key in a properties bundle, either for the JVM default
 * locale or for a locale given as a short string, and fills templated messages with MessageFormat.
 * Each public msg method passes one fixed key to getString(key, locale). That method takes a
 * bundle from localeMap, which getResourceBundleForLocale builds and caches on first use with the
 * help of findLocale. If that bundle can't be loaded or lacks the key, the lookup falls back to
 * the bundle loaded at class initialization; if that also lacks the key, the caller gets the key
 * between exclamation marks. Methods with a second argument use the found text as the
 * MessageFormat pattern and that argument as argument 0.
 */
package com.ralnoro.dm.i18n.remediation;

import com.ralnoro.dm.i18n.UTF8ResourceBundleControl;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    /**
     * Base name shared by the default bundle and every per-locale bundle, so both resolve the same
     * family of properties files.
     */
    private static final String BUNDLE_NAME = "com.ralnoro.dm.i18n.remediation.messages"; //$NON-NLS-1$
    /**
     * Loaded once when the class initializes, with the default locale and the standard control. If
     * no bundle of this name exists, getBundle throws and the class fails to initialize, so no
     * method here can be used.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    
    /**
     * Cache of loaded bundles keyed by the locale string exactly as callers pass it, so "fr" and
     * "FR" get separate entries although both resolve to the same Locale. A null string is a valid
     * HashMap key and caches the default-locale bundle. Entries are never removed.
     */
    private static Map<String,ResourceBundle> localeMap = new HashMap<String,ResourceBundle>();

    private Messages() {
    }

    /**
     * Last-resort lookup against the default bundle. A missing key yields the key wrapped in
     * exclamation marks, e.g. "msgIssueNotFound" becomes "!msgIssueNotFound!", so a gap in the
     * bundle shows up in the text instead of throwing.
     */
    static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    /**
     * Tries the bundle for the given locale string first. The catch covers two cases: a key
     * missing from that bundle after ResourceBundle has searched its parent chain, and a failure
     * to load the bundle at all. In either case getString(key) answers from the default bundle,
     * and it does not throw for a missing key.
     */
    static String getString(String key, String locale) {
        try {
            ResourceBundle aBundle = getResourceBundleForLocale(locale);
            if (null != aBundle) {
                return aBundle.getString(key);
            }
            else {
                return getString(key);
            }
        } catch (MissingResourceException e) {
            return getString(key);
        }
    }

    /**
     * Each accessor in this run returns the text for one fixed key, chosen per call by the
     * caller's locale string, and returns it as stored with no MessageFormat step.
     */
    public static String msgUnableToCreatePackage(String defaultLocale) {
        return Messages.getString("msgUnableToCreatePackage",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToDeletePackage(String defaultLocale) {
        return Messages.getString("msgUnableToDeletePackage",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToGetCurrentUser(String defaultLocale) {
        return Messages.getString("msgUnableToGetCurrentUser",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToGetApplication(String defaultLocale) {
        return Messages.getString("msgUnableToGetApplication",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToGetIssueInterface(String defaultLocale) {
        return Messages.getString("msgUnableToGetIssueInterface",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToGetIssueList(String defaultLocale) {
        return Messages.getString("msgUnableToGetIssueList",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToGetIssueTypesList(String defaultLocale) {
        return Messages.getString("msgUnableToGetIssueTypesList",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToGetIssueTypeWorkflows(String defaultLocale) {
        return Messages.getString("msgUnableToGetIssueTypeWorkflows",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToGetRemediationItem(String defaultLocale) {
        return Messages.getString("msgUnableToGetRemediationItem",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToGetAssigneeList(String defaultLocale) {
        return Messages.getString("msgUnableToGetAssigneeList",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToGetPackageList(String defaultLocale) {
        return Messages.getString("msgUnableToGetPackageList",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToGetPortletList(String defaultLocale) {
        return Messages.getString("msgUnableToGetPortletList",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToGetSubjectAreaList(String defaultLocale) {
        return Messages.getString("msgUnableToGetSubjectAreaList",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToGetRemediationPackage(String defaultLocale) {
        return Messages.getString("msgUnableToGetRemediationPackage",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToGetRemediationMetadata(String defaultLocale) {
        return Messages.getString("msgUnableToGetRemediationMetadata",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToGetRemediationVersion(String defaultLocale) {
        return Messages.getString("msgUnableToGetRemediationVersion",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToSaveIssue(String defaultLocale) {
        return Messages.getString("msgUnableToSaveIssue",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToUpdateRemediationApplication(String defaultLocale) {
        return Messages.getString("msgUnableToUpdateRemediationApplication",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToUpdateRemediationIssue(String defaultLocale) {
        return Messages.getString("msgUnableToUpdateRemediationIssue",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToUpdateRemediationItemIssues(String defaultLocale) {
        return Messages.getString("msgUnableToUpdateRemediationItemIssues",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToUpdateRemediationPackageIssues(String defaultLocale) {
        return Messages.getString("msgUnableToUpdateRemediationPackageIssues",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToGetUserDetails(String defaultLocale) {
        // Unlike its neighbours, it reads a key with the .fmt.txt suffix used by the formatting
        // methods below, yet returns the entry without passing it through MessageFormat.
        return Messages.getString("msgUnableToGetUserDetails.fmt.txt",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToPostIssueStatus(String defaultLocale) {
        return Messages.getString("msgUnableToPostIssueStatus",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToGetRemediationIssue(String defaultLocale) {
        return Messages.getString("msgUnableToGetRemediationIssue",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToCreateRemdiationGroup(String defaultLocale) {
        return Messages.getString("msgUnableToCreateRemdiationGroup",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToStartWorkflow(String defaultLocale) {
        return Messages.getString("msgUnableToStartWorkflow",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToUpdateIssueImportance(String defaultLocale) {
        return Messages.getString("msgUnableToUpdateIssueImportance",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToUpdateIssueStatus(String defaultLocale) {
        return Messages.getString("msgUnableToUpdateIssueStatus",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToUpdateIssueDueDate(String defaultLocale) {
        return Messages.getString("msgUnableToUpdateIssueDueDate",defaultLocale); //$NON-NLS-1$
    }

    public static String msgIssueNotFound(String defaultLocale) {
        return Messages.getString("msgIssueNotFound",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToUpdateWorkflowIssue(String defaultLocale) {
        return Messages.getString("msgUnableToUpdateWorkflowIssue",defaultLocale); //$NON-NLS-1$
    }

    public static String msgUnableToCreateGroupTopics(String defaultLocale) {
        return Messages.getString("msgUnableToCreateGroupTopics",defaultLocale); //$NON-NLS-1$
    }

    public static String msgApplicationNameRequired(String defaultLocale) {
        return Messages.getString("msgApplicationNameRequired",defaultLocale); //$NON-NLS-1$
    }

    public static String msgSubjectAreaNameRequired(String defaultLocale) {
        return Messages.getString("msgSubjectAreaNameRequired",defaultLocale); //$NON-NLS-1$
    }

    public static String msgGroupNameRequired(String defaultLocale) {
        return Messages.getString("msgGroupNameRequired",defaultLocale); //$NON-NLS-1$
    }

    public static String msgRemdiationGroupName(String groupName, String defaultLocale) {
        // The looked-up entry is the MessageFormat pattern and groupName is argument 0, so a
        // pattern "Group {0}" with "North" gives "Group North". MessageFormat treats apostrophes
        // in the entry as quote characters, so they must be doubled to print. If the key is
        // missing, the fallback "!key!" has no placeholder and groupName is dropped.
        return MessageFormat.format(Messages.getString("msgRemdiationGroupName.fmt.txt",defaultLocale),groupName); //$NON-NLS-1$
    }

    public static String msgSubjectAreaNotAllowed(String subjectAreaName, String defaultLocale) {
        return MessageFormat.format(Messages.getString("msgSubjectAreaNotAllowed.fmt.txt",defaultLocale),subjectAreaName); //$NON-NLS-1$
    }

    public static String msgTopicNameLength(String topicName, String defaultLocale) {
        return MessageFormat.format(Messages.getString("msgTopicNameLength.fmt.txt",defaultLocale),topicName); //$NON-NLS-1$
    }

    public static String msgIssueTypeNotAllowed(String issueName, String defaultLocale) {
        return MessageFormat.format(Messages.getString("msgIssueTypeNotAllowed.fmt.txt",defaultLocale),issueName); //$NON-NLS-1$
    }

    public static String msgIssueNameBlank(String topicName, String defaultLocale) {
        return MessageFormat.format(Messages.getString("msgIssueNameBlank.fmt.txt",defaultLocale),topicName); //$NON-NLS-1$
    }

    public static String msgIssueNameLength(String issueName, String defaultLocale) {
        return MessageFormat.format(Messages.getString("msgIssueNameLength.fmt.txt",defaultLocale),issueName); //$NON-NLS-1$
    }

    public static String msgWorkflowRequired(String issueName, String defaultLocale) {
        return MessageFormat.format(Messages.getString("msgWorkflowRequired.fmt.txt",defaultLocale),issueName); //$NON-NLS-1$
    }

    public static String msgWorkflowTemplateNotFound(String workflowName, String defaultLocale) {
        return MessageFormat.format(Messages.getString("msgWorkflowTemplateNotFound.fmt.txt",defaultLocale),workflowName); //$NON-NLS-1$
    }

    public static String msgWorkflowTemplateNotDefined(String issueType, String defaultLocale) {
        return MessageFormat.format(Messages.getString("msgWorkflowTemplateNotDefined.fmt.txt",defaultLocale),issueType); //$NON-NLS-1$
    }

    public static String msgInvalidDueDate(String issueName, String defaultLocale) {
        return MessageFormat.format(Messages.getString("msgInvalidDueDate.fmt.txt",defaultLocale),issueName); //$NON-NLS-1$
    }

    public static String msgInvalidStatus(String issueName, String defaultLocale) {
        return MessageFormat.format(Messages.getString("msgInvalidStatus.fmt.txt",defaultLocale),issueName); //$NON-NLS-1$
    }

    public static String msgInvalidImportance(String issueName, String defaultLocale) {
        return MessageFormat.format(Messages.getString("msgInvalidImportance.fmt.txt",defaultLocale),issueName); //$NON-NLS-1$
    }

    public static String msgUnableToCreateIssue(String issueName, String defaultLocale) {
        return MessageFormat.format(Messages.getString("msgUnableToCreateIssue.fmt.txt",defaultLocale),issueName); //$NON-NLS-1$
    }

    public static String msgUnableToCreateTopicIssues(String topicName, String defaultLocale) {
        return MessageFormat.format(Messages.getString("msgUnableToCreateTopicIssues.fmt.txt",defaultLocale),topicName); //$NON-NLS-1$
    }

    /**
     * issueId is passed as a String, so MessageFormat inserts it unchanged. A numeric argument
     * would instead be formatted for the locale, e.g. 12345 as "12,345" in an English locale.
     */
    public static String msgUnableToPostIssue(String issueId, String defaultLocale) {
        return MessageFormat.format(Messages.getString("msgUnableToPostIssue.fmt.txt",defaultLocale),issueId); //$NON-NLS-1$
    }

    /**
     * Returns the cached bundle for this exact string, or loads and caches it while holding the
     * lock on localeMap. If getBundle fails, it throws out of here before anything is cached, so
     * the next call for the same string tries again.
     */
    private static ResourceBundle getResourceBundleForLocale(String aLocale) {
        ResourceBundle bundle = localeMap.get(aLocale);
        if (null == bundle) {
            synchronized(localeMap) {
                Locale useLocale = findLocale(aLocale);
                // The UTF8ResourceBundleControl is passed only here, so per-locale bundles are
                // read through it while RESOURCE_BUNDLE uses the standard control.
                bundle = ResourceBundle.getBundle(BUNDLE_NAME, useLocale, new UTF8ResourceBundleControl());
                if (null != bundle) {
                    localeMap.put(aLocale, bundle);
                }
            }
        }
        return bundle;
    }

    /**
     * Turns a short locale string into a Locale. Null, empty, three-character and unmatched
     * strings all give the JVM default locale.
     */
    private static Locale findLocale(String locale) {
        Locale value = Locale.getDefault();
        if ((null != locale) && (0 != locale.length())) {
            // Two characters are taken as a language only, lowercased, e.g. "DE" gives
            // Locale("de") with no country.
            if (2 == locale.length()) {
                return new Locale(locale.toLowerCase());
            }
            else if (4 <= locale.length()) {
                String countryCode = locale.substring(0, 2);
                String languageCode = locale.substring(2);
                // The first match in Locale.getAvailableLocales() order wins. getISO3Language
                // throws MissingResourceException for a locale with no three-letter code, and
                // getString(key, locale) catches that and answers from the default bundle.
                for (Locale testLocale : Locale.getAvailableLocales()) {
                    if (countryCode.equalsIgnoreCase(testLocale.getCountry())) {
                        if ((languageCode.equalsIgnoreCase(testLocale.getISO3Language()))
                                || (languageCode.equalsIgnoreCase(testLocale.getLanguage()))) {
                            return testLocale;
                        }
                    }
                }
            }
        }
        return value;
    }    
}
