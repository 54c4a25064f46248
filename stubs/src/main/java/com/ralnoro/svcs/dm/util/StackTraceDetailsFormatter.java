// Stand-in for the platform's error details formatter: the stack trace as text.
package com.ralnoro.svcs.dm.util;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Gives the exception's full stack trace, causes included.
 */
public class StackTraceDetailsFormatter implements IExceptionDetailsFormatter {

    @Override
    public String getErrorDetails(Exception e) {
        return ExceptionUtils.getFullStackTrace(e);
    }
}
