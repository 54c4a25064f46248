/*
 * Base for unchecked exceptions that carry an error code and an ordered list of message variables
 * for building a localized message key. The String, Throwable, three-argument and varargs
 * constructors all end in the list constructor, which copies the variables and records the list
 * and the code in a parameter map under MESSAGE_PARAM_KEY and MESSAGE_KEY.
 */
package com.ralnoro.dm.services.common.exception.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractLocalizableException extends RuntimeException {
   private static final long serialVersionUID = -5934738779870449049L;
   Map<String, Object> oMapExceptionParameters = new HashMap<String,Object> ();
   String sErrorCode;
   public static final String GENERIC_ERROR_CODE ="GENERIC_ERROR_001";
   public static final String MESSAGE_PARAM_KEY = "MESSAGE_PARAM_KEY";
   public static final String MESSAGE_KEY = "MESSAGE_KEY";
   public static final String EXCEPTION_OBJECT = "EXCEPTION_OBJECT";
   
   
   List<String> lMessageVariables = new ArrayList<String>();

   /**
    * Skips the list constructor, so the map stays empty and the generic code is set only on the
    * field.
    */
   public AbstractLocalizableException(){
	   super();
	   setErrorCode(GENERIC_ERROR_CODE);
   }
   
   public AbstractLocalizableException(String message) {
      this(message, null, GENERIC_ERROR_CODE);
   }

   public AbstractLocalizableException(Throwable cause) {
      // Passes an empty message rather than the cause's own text.
      this("", cause, GENERIC_ERROR_CODE);
   }

   public AbstractLocalizableException(String message, Throwable cause,
         String sSetErrorCode) {
      this(message, cause, sSetErrorCode, (List<String>) null);
   }

   public AbstractLocalizableException(String message, Throwable cause,
         String sSetErrorCode, String... messages) {
      this(message, cause, sSetErrorCode, Arrays.asList(messages));
   }

   public AbstractLocalizableException(String message, Throwable cause,
         String sSetErrorCode, List<String> lAddParameters) {
      super(message, cause);
      sErrorCode = sSetErrorCode;
      if (lAddParameters != null){
         for(int iParam =0; iParam < lAddParameters.size(); iParam++){
            this.lMessageVariables.add(lAddParameters.get(iParam));
         }
      }
    // The map holds the live list, not a copy, so later addMessageVariable calls also appear under
    // MESSAGE_PARAM_KEY, whereas a later setErrorCode does not update MESSAGE_KEY.
    oMapExceptionParameters.put(MESSAGE_PARAM_KEY, lMessageVariables);
    oMapExceptionParameters.put(MESSAGE_KEY, sErrorCode);
   }

   /**
    * Sets neither code nor map entries; sErrorCode stays null, so callers of getErrorCode must
    * handle null.
    */
   public AbstractLocalizableException(String message, Throwable cause) {
      super(message, cause);
   }

   public String getErrorCode() {
      return sErrorCode;
   }

   public void setErrorCode(String sErrorCode) {
      this.sErrorCode = sErrorCode;
   }

   public void addMessageVariable(String sVariable) {
      this.lMessageVariables.add(sVariable);
   }
   
   /**
    * Adds a keyed value to the exception parameters map.
    * @param key the parameter key
    * @param oValue the parameter value
    */
   public void addMessageParameter(String key, Object oValue){
	  this.oMapExceptionParameters.put(key, oValue);
   }

   public List<String> getMessageParameters() {
      return lMessageVariables;
   }
   
   public Map <String,Object> getExceptionParametersMap(){
   	  return oMapExceptionParameters;
   }
}
