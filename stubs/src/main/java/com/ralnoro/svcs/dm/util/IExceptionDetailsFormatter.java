// Stand-in for the platform's error details formatter.
package com.ralnoro.svcs.dm.util;

/**
 * Turns an exception into the details text of an error response.
 */
public interface IExceptionDetailsFormatter {

    String getErrorDetails(Exception e);
}
