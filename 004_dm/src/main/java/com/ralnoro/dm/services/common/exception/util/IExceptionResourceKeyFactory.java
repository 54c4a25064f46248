/*
 * Turns a localizable exception's code and parameters into one resource key string.
 */
package com.ralnoro.dm.services.common.exception.util;

public interface IExceptionResourceKeyFactory {
  String generateResourceKey(AbstractLocalizableException e);
}
