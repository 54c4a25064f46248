package com.ralnoro.dm;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * Manage string values from a particular resource bundle.
 * <p/>
 * An ordinary ResourceBundle is loaded first; if that fails, a
 * PropertyResourceBundle is tried.  Loaded bundles are cached and shared
 * between instances.
 */
public class DMResource {
    /**
     * This cache is the caching mechanism for the resource bundle, so that
     * when many instances are created locally, a common hash can be used
     * between them so they don't need to be loaded many many times.
     */
    protected static Hashtable<String, Object> m_bundleCache = null;
    /**
     * The structure that holds the entire messages file defined by locales.
     */
    protected ResourceBundle m_bundle;
    /**
     * A means of quiting in one place if we can't find resources
     */
    protected boolean m_bResourceFileMissing = false;
    /**
     * The name of the resource file used for accessing resources
     */
    protected String m_strResourceFileName;
    /**
     * A class-version-independent way of loading resources
     */
    protected ClassLoader m_classLoader;

    /**
     * Utility methods for handling languages
     */
    class Language {
        /**
         * The currently selected language
         */
        public static final String gs_SelectedLanguage = "";
    }

    /**
     * This stray semicolon is an empty member declaration and has no effect.
     */
    ;

    /**
     * Constructor that creates a PropertyResourceBundle from a String.
     *
     * @param fName resource bundle name (just the filename)
     */
    public DMResource(String fName) {
        m_bundle = _getBundle(fName);
    }

    /**
     * Constructor that creates a ResourceBundle from a source class.
     * <p/>
     * Utility method uses the class's package name to generate a bundle name.
     *
     * @param source class instance
     */
    public DMResource(Class<?> source) {
        String strClassName = source.getName();
        String strPackageName = strClassName.substring(0,
                strClassName.lastIndexOf('.'));
        // For com.ralnoro.dm.UI the bundle base name becomes "com.ralnoro.dm.PropertyBundle", so all
        // classes in one package share a bundle.
        m_bundle = _getBundle(strPackageName + ".PropertyBundle");
    }

    protected ResourceBundle getCachedBundle(String key) {
        if (m_bundleCache == null) {
            // The cache is static and shared by every instance; it is created lazily on first
            // lookup.
            m_bundleCache = new Hashtable<String, Object>();
        }
        return (ResourceBundle) m_bundleCache.get(key);
    }

    protected void cacheBundle(String key, ResourceBundle bundle) {
        // This assumes getCachedBundle ran first; _getBundle always calls it before caching.
        m_bundleCache.put(key, bundle);
    }

    /**
     * Load a resource bundle.
     *
     * @param strBundlePath text name of resource bundle file (without the "_no"
     *                      ending - and even without a .properties ending - only the base name
     *                      of the file is required.
     * @return resource bundle
     */
    protected ResourceBundle _getBundle(String strBundlePath) {
        ResourceBundle returnValue = getCachedBundle(strBundlePath);

        if (returnValue != null) return returnValue;

        // Only the language code is kept, so the country never takes part in choosing the bundle;
        // Chinese locales are folded by localeTwoLangCode.
        Locale locale = new Locale(localeTwoLangCode(Locale.getDefault()));

        // First try to load an ordinary resource bundle
        try {
            returnValue = ResourceBundle.getBundle(strBundlePath, locale);
        } catch (Throwable e) {
            // If that doesn't work - try to load a property resource bundle
            try {
                // PropertyResourceBundle inherits the static getBundle, so this repeats the same
                // lookup as the first attempt.
                returnValue = PropertyResourceBundle.getBundle(strBundlePath, locale);
            } catch (Throwable e2) {
                m_bResourceFileMissing = true;
                // A failed load is not cached, so the next instance with the same name tries to
                // load it again.
                return null;
            }
        }
        cacheBundle(strBundlePath, returnValue);
        // This is set only on a fresh load; an instance served from the cache leaves it null.
        m_strResourceFileName = strBundlePath;
        return returnValue;
    }

    /**
     * Clear the cache of the bundle.
     */
    public void clearBundleCache() {
        m_bundleCache.clear();
    }

    /**
     * Provide the value of a string key.
     *
     * @param key the key value
     * @return the resource matching key
     */
    public String getString(String key) {
        // With no bundle or a missing file, every key yields an empty string rather than null.
        String retValue = "";
        if (m_bundle == null) {
            try {
                throw new Throwable();
            } catch (Throwable t) {
            }
        } else if (!m_bResourceFileMissing) {
            try {
                retValue = m_bundle.getString(key);
            } catch (Throwable t) {
                // A missing key yields a visible placeholder text so the gap shows in the output
                // instead of failing.
                retValue = "Missing resource " + key;
                System.err.println(retValue + ". Have you copied your resources?");
                System.err.println("Missing resource is called from the following:");
                t.printStackTrace();
            }
        }
        return retValue;
    }

    /**
     * Provide the value of a string key when only literal value is wanted.
     * This returns the value if the key is present, and null if the key is
     * absent.  It is up to the called to supply a *default value* if the
     * key is absent or take other action.
     *
     * @param key the key value
     * @return the resource matching key
     */
    public String getRawString(String key) {
        String retValue = null;

        if (m_bundle != null && !m_bResourceFileMissing) {
            try {
                retValue = m_bundle.getString(key);
                // Raw values are trimmed, unlike getString, which returns them as stored.
                retValue = retValue.trim();     //No extra spaces allowed
            } catch (Throwable t) {
                //No value for this key
                retValue = null;
            }
        }
        return retValue;
    }

    /**
     * get value for a key
     *
     * @param key the key to retrieve
     * @return value if found; zero if not
     */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int notFoundReturnValue) {
        try {
            String strValue = m_bundle.getString(key);
            // Any failure, including a null bundle or a non-numeric value, falls through to the
            // given default.
            return new Integer(strValue);
        } catch (Throwable t) {
        }
        return notFoundReturnValue;
    }

    /**
     * Common method to retrieve icon images.
     *
     * @param sResourceName Resource Name
     * @return imageIcon with given resource name, if defined
     */
    public ImageIcon getImageIcon(String sResourceName) {
        if (sResourceName == null) {
            return null;
        }

        ImageIcon image = null;
        // The image path is the location prefix followed by the value stored under the resource
        // name.
        String sImagePath = getString("ImageLocation.notrans") +
                getString(sResourceName);

        // check in hashtable first
        if (m_bundleCache == null) {
            m_bundleCache = new Hashtable<String, Object>();
        } else {
            // Images share the static cache with bundles, keyed by image path, so a path equal to
            // a bundle name would collide.
            image = (ImageIcon) m_bundleCache.get(sImagePath);
            if (image != null) {
                return image;
            }
        }

        // not found in hashtable, create new one
        try {
            URL url = ClassLoader.getSystemResource(sImagePath);
            image = new ImageIcon(url);
        } catch (Exception e) {
            e.printStackTrace();

            // if above failed, use default image path
            String sDefaultPath = getString("ImageLocation.notrans") +
                    getString("Common.Default.Image");
            try {
                // m_classLoader is never assigned in this class, so this lookup depends on a
                // subclass setting it.
                URL urlDefault = m_classLoader.getResource(sDefaultPath);
                image = new ImageIcon(urlDefault);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // add in hashtable
        if (image != null) {
            m_bundleCache.put(sImagePath, image);
        }
        return image;
    }

    public static String localeTwoLangCode(Locale locale) {
        String language = locale.getLanguage();
        String reigion = locale.getCountry();
        String twoLangCode = null;

        // Chinese maps by region: CN to "zh", TW and HK to "zt", and any other region to "en".
        if (language.equalsIgnoreCase("zh")) {
            if (reigion.equalsIgnoreCase("CN")) {
                twoLangCode = "zh"; //China for simple Chinese
            } else if (reigion.equalsIgnoreCase("TW")) {
                twoLangCode = "zt"; //Taiwan for traditional Chinese
            } else if (reigion.equalsIgnoreCase("HK")) {
                twoLangCode = "zt"; //Hong Kong for traditional Chinese
            } else {
                twoLangCode = "en";
            }
        } else {
            // Locale.ENGLISH keeps the lowercasing independent of the default locale, which
            // matters for letters such as "I" under Turkish rules.
            twoLangCode = language.toLowerCase(Locale.ENGLISH);
        }
        return twoLangCode;
    }

    /**
     * Return a formatted string for display.
     *
     * @param key the key of the value to format
     * @return String the localized message result
     */
    public String messageString(String key) {
        String pattern = getString(key);
        return pattern;
    }

    /**
     * Format a message string using one parameter, with options.
     *
     * @param key   the key of the value to format
     * @param parm1 a string to insert in the above template
     * @return String the localized message result
     */
    public String messageString(String key, Object parm1) {
        String pattern = getString(key);
        // Each argument is turned into a String first, so MessageFormat inserts it as text and
        // applies no number or date formatting; a null argument throws here.
        Object[] args = {parm1.toString()};
        return MessageFormat.format(pattern, args);
    }

    /**
     * Format a message string using two parameters, with options.
     *
     * @param key   the key of the value to format
     * @param parm1 string to insert in the above value
     * @param parm2 string to insert in the above value
     * @return String the localized message result
     */
    public String messageString(String key, Object parm1, Object parm2) {
        String pattern = getString(key);
        Object[] args = {parm1.toString(), parm2.toString()};
        return MessageFormat.format(pattern, args);
    }

    /**
     * Format a message string using three parameters, with options.
     *
     * @param key   the key of the value to format
     * @param parm1 string to insert in the above value
     * @param parm2 string to insert in the above value
     * @param parm3 string to insert in the above value
     * @return String the localized message result
     */
    public String messageString(String key, Object parm1, Object parm2,
                                Object parm3) {
        String pattern = getString(key);
        Object[] args = {parm1.toString(), parm2.toString(), parm3.toString()};
        return MessageFormat.format(pattern, args);
    }

    /**
     * Format a message string using four parameters, with options.
     *
     * @param key   the key of the value to be formatted
     * @param parm1 string to insert in the above value
     * @param parm2 string to insert in the above value
     * @param parm3 string to insert in the above value
     * @param parm4 string to insert in the above value
     * @return String the localized message result
     */
    public String messageString(String key, Object parm1, Object parm2,
                                Object parm3, Object parm4) {
        String pattern = getString(key);
        Object[] args = {parm1.toString(), parm2.toString(), parm3.toString(),
                parm4.toString()};
        return MessageFormat.format(pattern, args);
    }

    /**
     * Format a message string using five parameters, with options.
     *
     * @param key   the key of the value to be formatted
     * @param parm1 string to insert in the above value
     * @param parm2 string to insert in the above value
     * @param parm3 string to insert in the above value
     * @param parm4 string to insert in the above value
     * @param parm5 string to insert in the above value
     * @return String the localized message result
     */
    public String messageString(String key, Object parm1, Object parm2,
                                Object parm3, Object parm4, Object parm5) {
        String pattern = getString(key);
        Object[] args =
                {parm1.toString(), parm2.toString(), parm3.toString(),
                        parm4.toString(), parm5.toString()};
        return MessageFormat.format(pattern, args);
    }

    /**
     * Format a message string using six parameters, with options.
     *
     * @param key   the key of the value to be formatted
     * @param parm1 string to insert in the above value
     * @param parm2 string to insert in the above value
     * @param parm3 string to insert in the above value
     * @param parm4 string to insert in the above value
     * @param parm5 string to insert in the above value
     * @param parm6 string to insert in the above value
     * @return String the localized message result
     */
    public String messageString(String key, Object parm1, Object parm2,
                                Object parm3, Object parm4, Object parm5, Object parm6) {
        String pattern = getString(key);
        Object[] args = {parm1.toString(), parm2.toString(), parm3.toString(),
                parm4.toString(), parm5.toString(), parm6.toString()};
        return MessageFormat.format(pattern, args);
    }


    /**
     * Return the enumeration of the String keys (only).
     *
     * @return Enumeration
     */
    public Enumeration<?> getKeys() {
        return m_bundle.getKeys();
    }
}
