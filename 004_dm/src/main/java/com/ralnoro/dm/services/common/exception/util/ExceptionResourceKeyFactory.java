package com.ralnoro.dm.services.common.exception.util;

import java.util.List;

/**
 * Keys have the form Class_CODE~~p1~~p2; for example code "E1" with params "a","b" gives
 * "MyEx_E1~~a~~b".
 */
public class ExceptionResourceKeyFactory implements
                                       IExceptionResourceKeyFactory {

  /**
   * Exception resources use this delimiter to string the parameters of the message together after the resource key.
   */
  public static final String    PARAM_DELIM         = "~~";
  public static final String    NAME_CODE_DELIM     = "_";
  public static final String    RESOURCE_KEY_FORMAT = "%1$s_%2$s";

  @Override
  public String generateResourceKey(AbstractLocalizableException e) {
    return combineResourceKeyWithParamString(generateResourceKeyPartFromException(e),
        generateParameterPartFromException(e));
  }

  protected String generateResourceKeyPartFromException(AbstractLocalizableException e) {
    if (e == null) {
      return null;
    }
    String code = e.getErrorCode();
    if (null == code) {
        // if we don't have an error code that is specific to this exception, then
        // assume it's the generic error code and provide the generic error code.
        code = AbstractLocalizableException.GENERIC_ERROR_CODE;
    }
    
    String className = null;
    // Generic codes always resolve against the base class name, so subclasses share one generic
    // resource entry.
    if (AbstractLocalizableException.GENERIC_ERROR_CODE.equals(code)) {
      className = "AbstractLocalizableException";
    } else {
      className = e.getClass().getSimpleName();
    }
    return String.format(RESOURCE_KEY_FORMAT, className, code);
  }

  protected String generateParameterPartFromException(AbstractLocalizableException e) {
    if (e == null) {
      return null;
    }
    List<String> params = e.getMessageParameters();
    // With no parameters, a generic code with a cause uses the cause's localized message as the
    // parameter part, appended after the key with the parameter delimiter.
    if (params == null || params.size() == 0) {
      if (AbstractLocalizableException.GENERIC_ERROR_CODE.equals(e.getErrorCode())
          && e.getCause() != null) {
        String causeMsg = e.getCause().getLocalizedMessage();
        return causeMsg == null ? null : PARAM_DELIM + causeMsg;
      }
      // An empty list falls through and yields "", leaving the key bare.
      if (params == null) {
        return null;
      }
    }
    StringBuilder sb = new StringBuilder();
    for (String param : params) {
      sb.append(PARAM_DELIM).append(param);
    }
    String paramStr = sb.toString();
    return paramStr;
  }
  
  /**
   * A null key makes the whole result null, whatever the parameters.
   */
  protected String combineResourceKeyWithParamString(String resourceKey, String paramStr) {
    if (resourceKey == null) {
      return null;
    }
    if (paramStr == null) {
      return resourceKey;
    }
    return new StringBuilder(resourceKey).append(paramStr).toString();
    
  }
}
