package com.ralnoro.dm.model.util;

/**
 * Null-safe string helpers (isBlank, isEmpty, equals, equalsIgnoreCase, join ...), as commons-lang
 * provides them.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {
}
