package com.ralnoro.dm.dms;

import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.StringUtils;
import com.ralnoro.svcs.config.client.ApplicationNotFoundException;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.dmserver.client.Credentials;
import com.ralnoro.svcs.dmserver.client.DataJobParameters;
import com.ralnoro.svcs.dmserver.client.DataJobService;
import com.ralnoro.svcs.dmserver.client.DataRow;
import com.ralnoro.svcs.dmserver.client.FieldDefinition;
import com.ralnoro.svcs.dmserver.client.FieldType;
import com.ralnoro.svcs.dmserver.client.JobHistoryService;
import com.ralnoro.svcs.dmserver.client.JobStatusQueryOptions;
import com.ralnoro.svcs.dmserver.client.ProcessJobParameters;
import com.ralnoro.svcs.dmserver.client.ProcessJobService;
import com.ralnoro.svcs.dmserver.client.ProcessJobStatus;
import com.ralnoro.svcs.dmserver.client.ProcessServiceParameters;
import com.ralnoro.svcs.dmserver.client.ProcessServiceService;
import com.ralnoro.svcs.dmserver.client.RunDataJobResponse;
import com.ralnoro.svcs.dmserver.client.RunProcessJobResponse;
import com.ralnoro.svcs.dmserver.client.RunProcessServiceResponse;
import com.ralnoro.svcs.dmserver.client.ServerObject;
import com.ralnoro.svcs.dmserver.client.ServerObjectQueryOptions;
import com.ralnoro.svcs.dmserver.client.ServerObjectQueryService;
import com.ralnoro.svcs.dmserver.client.ServerObjectService;

import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Thin wrapper over the DMS client services: every call resolves the server address and a client
 * bean on demand and wraps any failure in DMServerException.
 */
public class DMServer {

  @Autowired
  private ApplicationContext applicationContext;
  
  @Autowired
  private ConfigurationServiceInterface _configService;
  
  // subfolder prefix prepended to service names on the DMS
  protected String subFolderPrefix = "sasmdm/";

  /**
   * Filled lazily by getDmsAddress; volatile so the double-checked read there sees a fully
   * published value.
   */
  private volatile String dmsAddress;


  /**
   * Both patterns carry no time zone, so parsing and formatting use the JVM default zone.
   */
  public final static SimpleDateFormat ISO_9601_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  public final static SimpleDateFormat ISO_9601_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
  // when these messages are thrown we want to tell users an appropriate reason
  protected static final String ARCH_SERVICE_FILE_NOT_FOUND           = "Object Not Found";
  /**
   * Matched as substrings of exception messages in asServerException; changing the text changes
   * which exception type callers get.
   */
  protected static final String SECURITY_AUTHORIZATION_FORBIDDEN      = "(403)Forbidden";
  protected static final String OUT_OF_MEMORY_PREFIX                  = "Out of Memory";

  // some data services use a dummy DDF that has a single field named 'unused' to
  // declare that they take no
  // input or output DDF
  public static final FieldDefinition[] UNUSED_FIELD_DEF = new FieldDefinition[] {new FieldDefinition("unused", FieldType.BOOLEAN, 1)};


  /************************************
   * Job Listing Operations
   ************************************/

  
  /**
   * Get all data jobs.
   * 
   * @param user credentials; will be checked against the DMS
   * @return paths of all data jobs
   * @throws DMServerException DMS-related problem; can not connect or insufficient authority
   */
  public List<String> getDataJobs(DfxPrincipal user) throws DMServerException {
    // Same as getJobs for DATA_JOB; getDataServices delegates here.
    return getJobs(user, ServerObject.Type.DATA_JOB);
  }


  /**
   * Get all data jobs.
   * 
   * @param user principal
   * @return all jobs
   * @throws DMServerException DMS-related problem
   * 
   * @deprecated use {@link #getDataJobs(DfxPrincipal)}
   */
  @Deprecated
  public List<String> getDataServices(final DfxPrincipal user) throws DMServerException {
    return getDataJobs(user);
  }


  /**
   * Get all architect or batch jobs.
   * 
   * @param user credentials
   * @return all jobs
   * @throws DMServerException
   */
  public List<String> getBatchJobs(DfxPrincipal user) throws DMServerException {
    return getJobs(user, ServerObject.Type.PROCESS_JOB);
  }


  /**
   * Get all profile jobs.
   */
  public List<String> getProfileJobs(DfxPrincipal user) throws DMServerException {
    return getJobs(user, ServerObject.Type.PROFILE_JOB);
  }


  public List<String> getProcessJobs(DfxPrincipal user) throws DMServerException {
    return getJobs(user, ServerObject.Type.PROCESS_SERVICE);
  }


  /**
   * Returns the paths of all server objects of one type, in the order the query service returns
   * them.
   */
  private List<String> getJobs(DfxPrincipal user, ServerObject.Type type) throws DMServerException {
    List<String> jobNames = new ArrayList<String>();
    try {
      ServerObjectQueryOptions options = new ServerObjectQueryOptions();
      // Only the requested type is included, so the result map is read under that same key.
      options.getIncludedTypes().add(type);
      // The raw cast re-types the map value as a list of ServerObject.
      List<ServerObject> objects = (List<ServerObject>) (List) getServerObjectQueryService().queryObjects(options, new URL(getDmsAddress()), null, 0, new DfxCredentials(user)).get(type);
      for (ServerObject obj : objects) {
        jobNames.add(obj.getPath());
      }
    }
    catch (Throwable th) {
      throw new DMServerException(th);
    }
    return jobNames;
  }

  /************************************
   * Data Job Operations
   ************************************/  
  public DataJobParameters getUnqualifiedDataServiceParameters(DfxPrincipal user, String jobName) throws DMServerException {
    // convert service name to a path that contains subFolderPrefix
    jobName = checkIfServiceNameHasSubFolderPrefix(jobName);
    // The name is always prefixed here; use getDataServiceParameters for an exact path.
    return getDataServiceParameters(user, jobName);
  }
  
  /**
   * Get job parameter definition for a data job.
   * 
   * @param user credentials
   * @param fqJobName FDN name of a data job
   * @return service parameters
   * @throws DMServerException DMS-related problem
   */
  public DataJobParameters getDataServiceParameters(DfxPrincipal user, String fqJobName) throws DMServerException {

    try {
      // No macros and a timeout argument of 0; the address is re-read on each call.
      DataJobParameters result = getDataJobService().getDataJobParameters(fqJobName, Collections.emptyMap(), /* sasBackLevel */null, /* host */new URL(getDmsAddress()),/* locale */ null, 0, //
        new DfxCredentials(user));
      return result;
    }
    catch (Throwable th) {
      throw asServerException(th, fqJobName);
    }
  } 
   
  /**
   * Convenience overload: no macros, name gets the subfolder prefix.
   */
  public RunDataJobResponse runService(DfxPrincipal user, String jobName, List<FieldDefinition> fields, List<DataRow> inputs) throws DMServerException {
    return runService(user, jobName, fields, inputs, Collections.<String,String>emptyMap());
  }  
   /**
   * Runs a data job with the specified input data.
   *
   * @param jobName Name of the job to run
   * @param fields Fields to input
   * @param inputs Input data rows
   * @return Run data job results
   */
  public RunDataJobResponse runService(DfxPrincipal user, String jobName, List<FieldDefinition> fields, List<DataRow> inputs, Map<String,String> macros) throws DMServerException {
    return runService(user, jobName, fields, inputs, macros, false);
  }
  
  
  /**
   * useExactJobName skips the prefix check, for callers that already hold a full server path.
   */
  public RunDataJobResponse runService(DfxPrincipal user, String jobName, List<FieldDefinition> fields, List<DataRow> inputs, Map<String,String> macros, boolean useExactJobName) throws DMServerException {
    try {
      // convert service name to a path that contains subFolderPrefix
      if (!useExactJobName) {
        // Done inside the try, so a null name surfaces as DMServerException rather than escaping
        // unwrapped.
        jobName = checkIfServiceNameHasSubFolderPrefix(jobName);
      }
      
      Logger.getLogger(getClass()).info("DMServer.runService running " + jobName);
      // Wall-clock timing covers only the remote call, not name resolution.
      long startTime = System.currentTimeMillis();        
      RunDataJobResponse response =  getDataJobService().runDataJob(jobName, fields,  inputs, //
          macros,  /* sasBackLevel */null, 0, /* host */new URL(getDmsAddress()), //
          /* locale */ null, 0, new DfxCredentials(user)); 
      long stopTime = System.currentTimeMillis();        
      Logger.getLogger(getClass()).info("DMServer.runService(" + jobName + ") took " + (stopTime-startTime) + " milliseconds");
      return response;

    }
    catch (Throwable th) {
      // The reported name is the resolved one, including any added prefix.
      throw asServerException(th, jobName);
    }
  } 
  
  /************************************
   * Architect Job Operations
   ************************************/
  public RunProcessJobResponse runArchitectJob(DfxPrincipal user, String jobName, Map<String,String> macros) throws DMServerException {
    return runArchitectJob(user, jobName, macros, false);
  }
  
  /**
   * Runs a process job with macros and no input rows; the empty list and false flag are passed
   * unchanged to the client.
   */
  public RunProcessJobResponse runArchitectJob(DfxPrincipal user, String jobName, Map<String,String> macros, boolean useExactJobName) throws DMServerException {
    try {
      if (!useExactJobName) {
        // convert service name to a path that contains subFolderPrefix
        jobName = checkIfServiceNameHasSubFolderPrefix(jobName);
      }
      
      Logger.getLogger(getClass()).info("DMServer.runArchitectJob running " + jobName);
      long startTime = System.currentTimeMillis();        
      RunProcessJobResponse response = getProcessJobService().runProcessJob(jobName, null, macros, Collections.emptyList(), false, /* sasBackLevel */null, 
          /* host */new URL(getDmsAddress()), //
          /* locale */ null, 0, new DfxCredentials(user)); 
      long stopTime = System.currentTimeMillis();        
      Logger.getLogger(getClass()).info("DMServer.runArchitectJob(" + jobName + ") took " + (stopTime-startTime) + " milliseconds");
      return response;
      
    }
    catch (Throwable th) {
      throw asServerException(th, jobName);
    }
  } 
  
  
  /*****************
   * Process Service routines
   *****************/ 
  public RunProcessServiceResponse runProcessService(DfxPrincipal user, String jobName, Map<String,String> macros) throws DMServerException {
    return runProcessService(user, jobName, macros, false);
  }
  
  /**
   * Same prefix rule as runArchitectJob, but calls the process-service client.
   */
  public RunProcessServiceResponse runProcessService(DfxPrincipal user, String jobName, Map<String,String> macros, boolean useExactJobName) throws DMServerException {
    try {
      if (!useExactJobName) {
        // convert service name to a path that contains subFolderPrefix
        jobName = checkIfServiceNameHasSubFolderPrefix(jobName);
      }
      Logger.getLogger(getClass()).info("DMServer.runArchitectJob running " + jobName);
      long startTime = System.currentTimeMillis();        
      RunProcessServiceResponse response = getProcessService().runProcessService(jobName, macros, /* sasBackLevel */null, 
          /* host */new URL(getDmsAddress()), //
          /* locale */ null, 0, new DfxCredentials(user)); 
      long stopTime = System.currentTimeMillis();        
      Logger.getLogger(getClass()).info("DMServer.runProcessService(" + jobName + ") took " + (stopTime-startTime) + " milliseconds");
      return response;
    }
    catch (Throwable th) {
      throw asServerException(th, jobName);
    }
  }
  
  /**
   * Get job parameter definition for a process (architect job).
   * 
   * @param user credentials
   * @param serviceName name of a process job
   * @return job parameters
   * @throws DMServerException DMS-related problem
   */
  public ProcessJobParameters getArchitectJobParams(DfxPrincipal user, String serviceName) throws DMServerException {
    return getArchitectJobParams(user, serviceName, false);
  }
  
  /**
   * Get job parameter definition for a process (architect job).
   * 
   * @param user credentials
   * @param serviceName name of a process job
   * @param useExactJobName when false, the subfolder prefix is added if missing
   * @return job parameters
   * @throws DMServerException DMS-related problem
   */
  public ProcessJobParameters getArchitectJobParams(DfxPrincipal user, String serviceName, boolean useExactJobName) throws DMServerException {
    // Fetches process-job parameters; the name is resolved the same way the run methods resolve
    // it, so lookup and run hit one path.
    try {
      // convert service name to a path that contains subFolderPrefix
      if (!useExactJobName) {
        serviceName = checkIfServiceNameHasSubFolderPrefix(serviceName);
      }
      Logger.getLogger(getClass()).info("DMServer.getArchitectJobParams for " + serviceName);
      long startTime = System.currentTimeMillis();        
      ProcessJobParameters response = getProcessJobService().getProcessJobParameters(serviceName, /* sasBackLevel */null, new URL(getDmsAddress()),
                                                                                     /* locale */ null, 0, new DfxCredentials(user)); 
      long stopTime = System.currentTimeMillis();        
      Logger.getLogger(getClass()).info("DMServer.getArchitectJobParams(" + serviceName + ") took " + (stopTime-startTime) + " milliseconds");
      return response;
    }
    catch (Throwable th) {
      throw asServerException(th, serviceName);
    }
  }
  
  public ProcessServiceParameters getProcessJobParams(DfxPrincipal user, String serviceName) throws DMServerException {
    return getProcessJobParams(user, serviceName, false);
  }
    
  /*****************
   * Process Service routines
   *****************/ 
  public ProcessServiceParameters getProcessJobParams(DfxPrincipal user, String serviceName, boolean useExactJobName) throws DMServerException {
    // Parameters for a process service, not a process job; pairs with runProcessService.
    try {
      // convert service name to a path that contains subFolderPrefix
      if (!useExactJobName) {
        serviceName = checkIfServiceNameHasSubFolderPrefix(serviceName);
      }
      Logger.getLogger(getClass()).info("DMServer.getProcessJobParams for " + serviceName);
      long startTime = System.currentTimeMillis();        
      ProcessServiceParameters response = getProcessService().getProcessServiceParameters(serviceName, /* sasBackLevel */null, new URL(getDmsAddress()), //
          /* locale */ null, 0, new DfxCredentials(user)); 
      long stopTime = System.currentTimeMillis();        
      Logger.getLogger(getClass()).info("DMServer.getProcessJobParams(" + serviceName + ") took " + (stopTime-startTime) + " milliseconds");
      return response;
    }
    catch (Throwable th) {
      throw asServerException(th, serviceName);
    }
  } 
          
  /**
   * Get job status for the given job ID.
   */
  public ProcessJobStatus getJobStatus(DfxPrincipal user, String jobId) throws DMServerException {
    // Looks up one job's history entry by ID without metadata.
    try {
      long startTime = System.currentTimeMillis();        
      JobStatusQueryOptions options = new JobStatusQueryOptions();
      options.setJobId(jobId);
      List<ProcessJobStatus> response = getJobHistoryService().queryJobHistoryWithoutMetadata(options, new URL(getDmsAddress()), null, 0, new DfxCredentials(user));
      long stopTime = System.currentTimeMillis();        
      Logger.getLogger(getClass()).info("DMServer.getJobStatus(" + jobId + ") took " + (stopTime-startTime) + " milliseconds");
      // Only the first entry is returned; an empty result throws inside the try and becomes
      // DMServerException.
      return response.get(0);
    }
    catch (Throwable th) {
      throw asServerException(th, jobId);
    }
  }
  
  /**
   * Terminate job by job ID.
   * @param user
   * @param jobId
   * @throws DMServerException 
   */
  public void terminateJob(DfxPrincipal user, String jobId) throws DMServerException {
    // Requests delayed termination of a running job.
    try {
      long startTime = System.currentTimeMillis();
      getProcessJobService().terminateJob(jobId, 
                                         true/*delayed*/,
                                         null, // sasBackLevel
                                         new URL(getDmsAddress()), // host
                                         null, // locale
                                         0, // timeout
                                         new DfxCredentials(user)); 
      long stopTime = System.currentTimeMillis();        
      Logger.getLogger(getClass()).info("DMServer.terminateJob(" + jobId + ") took " + (stopTime-startTime) + " milliseconds");
    }
    catch (Exception e) {
      Logger.getLogger(getClass()).error("DMServer.terminateJob(" + user + "," + jobId + ") failed", e);
      // Only the message is kept; the cause is logged above.
      throw new DMServerException(e.getMessage());
    }
  }

  /************************************
   * Object POST Operation
   ************************************/

  public void publishService(DfxPrincipal user, String fileName, byte[] contents, boolean overwrite) throws DMServerException {
    // The file extension picks the server object type: ".ddf" means data job, anything else
    // process job.
    boolean isDataService = fileName.endsWith(".ddf");
    // Publishing always prepends the prefix if one is set, without checking for one already
    // present, so a name already starting with the prefix gets it twice.
    String targetName = appendSubFolderPrefixToService(fileName);
    // try and write; if that fails and overwrite is set, delete first
    try {
      getServerObjectService().postObject(targetName, isDataService ? ServerObject.Type.DATA_JOB : ServerObject.Type.PROCESS_JOB, contents, new URL(getDmsAddress()), null, 0,
        new DfxCredentials(user));
    }
    catch (Throwable th) {
      if (!overwrite) {
        Logger.getLogger(getClass()).error("DMServer.publishDataService failed", th);
        throw new DMServerException(th.getMessage());
      }
      else {
        // overwrite: delete, then recreate
        try {
          // Not atomic: if the repost fails after the delete succeeds, the object is gone from the
          // server.
          getServerObjectService().deleteObject(targetName, isDataService ? ServerObject.Type.DATA_JOB : ServerObject.Type.PROCESS_JOB, new URL(getDmsAddress()), null, 0,
            new DfxCredentials(user));
          getServerObjectService().postObject(targetName, isDataService ? ServerObject.Type.DATA_JOB : ServerObject.Type.PROCESS_JOB, contents, new URL(getDmsAddress()), null, 0,
            new DfxCredentials(user));
        }
        catch (Throwable th2) {
          Logger.getLogger(getClass()).error("DMServer.publishDataService failed", th2);
          throw new DMServerException(th.getMessage());
        }
      }
    }
  }

  /************************************
   * helper methods
   ************************************/

  protected ServerObjectQueryService getServerObjectQueryService() {
    // Beans are fetched on each call rather than injected, so subclasses can override these
    // getters to supply other clients.
    return applicationContext.getBean(ServerObjectQueryService.class);
  }


  protected ServerObjectService getServerObjectService() {
    return applicationContext.getBean(ServerObjectService.class);
  }  
  
  protected DataJobService getDataJobService() {
    return applicationContext.getBean(DataJobService.class);
  } 
  
  protected ProcessJobService getProcessJobService() {
    return applicationContext.getBean(ProcessJobService.class);
  }

  protected ProcessServiceService getProcessService() {
    return applicationContext.getBean(ProcessServiceService.class);
  }
  
  protected JobHistoryService getJobHistoryService() {
    return applicationContext.getBean(JobHistoryService.class);
  }  

  
  // these get/set methods are for the spring bean to set into this instance
  public String getSubFolderPrefix() {
    return subFolderPrefix;
  }
  
  
  public void setSubFolderPrefix(String subFolderPrefix) {
    this.subFolderPrefix = subFolderPrefix;
  }
  
  /**
   * Prepends the subfolder prefix (when one is set) to the concatenated name
   * parts so the result can be used for service lookup on the DMS.
   *
   * @param serviceNameStrings path + service name
   * @return prefix + path + name
   */
  protected String appendSubFolderPrefixToService(final String... serviceNameStrings) {
    StringBuilder name = new StringBuilder();

    // A blank or null prefix adds nothing, so names pass through unchanged.
    if (StringUtils.isNotBlank(subFolderPrefix)) {
      name.append(getSubFolderPrefix());
    }

    // Parts are joined with no separator; callers include any slashes, e.g. ("dir/", "job.ddf")
    // with prefix "sasmdm/" gives "sasmdm/dir/job.ddf".
    for (final String serviceNamePart : serviceNameStrings) {
      name.append(serviceNamePart);
    }

    return name.toString();
  }


  /************************************
   * Data marshalling and un-marshalling helper methods
   ************************************/

  public Map<String, Integer> getFieldMap(List<FieldDefinition> fieldDefns) {
    Map<String, Integer> fieldMap = new HashMap<String, Integer>();
    for (int idx = 0; idx < fieldDefns.size(); idx++) {
      fieldMap.put(fieldDefns.get(idx).getName().toLowerCase(), idx);
    }
    return fieldMap;
  }


  public Serializable fromField(DataRow aRow, int idx, FieldDefinition field) {
    // Boolean fields go through the Y/1 conversion unless the four-argument form overrides it.
    return fromField(aRow, idx, field, field.getType() == FieldType.BOOLEAN);
  }


  /**
   * booleanOverride forces boolean conversion whatever the declared type; null row or values
   * yields null.
   */
  public Serializable fromField(DataRow aRow, int idx, FieldDefinition field, boolean booleanOverride) {
    Serializable value = null;
    if (aRow != null && aRow.getValues() != null) {
      value = fromField(aRow, idx, booleanOverride ? FieldType.BOOLEAN : field.getType());
    }
    return value;
  }


  /**
   * Types other than the five handled here yield null, and unparsable text also yields null rather
   * than an error.
   */
  public Serializable fromField(DataRow aRow, int idx, FieldType type) {
    Serializable value = null;
    String valueStr = aRow.getValue(idx);
    if (FieldType.STRING == type) {
      value = valueStr;
    }
    else if (FieldType.DATE == type) {
      value = toDate(valueStr);
    }
    else if (FieldType.BOOLEAN == type) {
      value = toBoolean(valueStr);
    }
    else if (FieldType.INTEGER == type) {
      value = toInteger(valueStr);
    }
    else if (FieldType.REAL == type) {
      value = toBigDecimal(valueStr);
    }

    return value;
  }


  /**
   * Inverse of fromField: booleans become Y/N, dates use the datetime pattern, anything else its
   * trimmed string form.
   */
  public String fromObject(Object obj) {
    String str = null;
    if (null != obj) {
      if (obj instanceof Boolean) {
        str = fromBoolean((Boolean) obj);
      }
      else if (obj instanceof Date) {
        str = fromDate((Date) obj);
      }
      else {
        str = String.valueOf(obj).trim();
      }
    }
    return str;
  }


  public Date getDateValue(DataRow aRow, int idx) {
    Date value = null;
    if (aRow != null && aRow.getValues() != null) {
      value = toDate(aRow.getValue(idx));
    }
    return value;
  }


  /**
   * Blank or unparsable input gives null; date-only text such as "2020-01-02" fails the datetime
   * pattern and returns null.
   */
  public Date toDate(String value) {
    Date aDate = null;
    try {
      if (!StringUtils.isBlank(value)) {
        synchronized (ISO_9601_DATETIME_FORMAT) {
          aDate = ISO_9601_DATETIME_FORMAT.parse(value);
        }
      }
    }
    catch (ParseException pe) {
      // just leave null
    }
    return aDate;
  }


  public String fromDate(Date value) {
    if (null == value) {
      return null;
    }
    synchronized (ISO_9601_DATETIME_FORMAT) {
      return ISO_9601_DATETIME_FORMAT.format(value);
    }
  }


  /**
   * Reduces a date or datetime text to its date part, e.g. "2020-01-02 10:30:00" gives
   * "2020-01-02". Blank or unparsable text is returned unchanged.
   */
  public String asDateOnlyString(String value) {
    try {
      if (StringUtils.isBlank(value)) {
        return value;
      }
      synchronized (ISO_9601_DATE_FORMAT) {
        return ISO_9601_DATE_FORMAT.format(ISO_9601_DATE_FORMAT.parse(value));
      }
    }
    catch (ParseException pe) {
      return value;
    }
  }


  public Integer getIntegerValue(DataRow aRow, int idx) {
    Integer value = null;
    if (aRow != null && aRow.getValues() != null) {
      value = toInteger(aRow.getValue(idx));
    }
    return value;
  }


  /**
   * Blank, non-numeric or out-of-int-range text gives null, e.g. "3.5" or "99999999999".
   */
  public Integer toInteger(String value) {
    Integer num = null;
    try {
      if (!StringUtils.isBlank(value)) {
        num = Integer.valueOf(value);
      }
    }
    catch (Exception e) {
      // ignore
    }
    return num;

  }


  public String fromInteger(Integer value) {
    return (null == value) ? null : value.toString();
  }


  public Float getFloatValue(DataRow aRow, int idx) {
    Float value = null;
    if (aRow != null && aRow.getValues() != null) {
      value = toFloat(aRow.getValue(idx));
    }
    return value;
  }


  /**
   * Blank or non-numeric text gives null; values beyond float range parse to infinity rather than
   * failing.
   */
  public Float toFloat(String value) {
    Float num = null;
    try {
      if (!StringUtils.isBlank(value)) {
        num = Float.valueOf(value);
      }
    }
    catch (Exception e) {
      // ignore
    }
    return num;
  }


  public String fromFloat(Float value) {
    return (null == value) ? null : value.toString();
  }


  public String fromBigDecimal(BigDecimal value) {
    return (null == value) ? null : value.toString();
  }


  public BigDecimal getBigDecimalValue(DataRow aRow, int idx) {
    BigDecimal value = null;

    if (aRow != null && aRow.getValues() != null) {
      value = toBigDecimal(aRow.getValue(idx));
    }

    return value;
  }


  /**
   * Keeps the exact decimal text, so "1.50" stays scale 2; bad input gives null.
   */
  public BigDecimal toBigDecimal(String value) {
    BigDecimal num = null;
    try {
      if (!StringUtils.isBlank(value)) {
        num = new BigDecimal(value);
      }
    }
    catch (Exception e) {
      // ignore
    }
    return num;
  }


  public Boolean getBooleanValue(DataRow aRow, int idx) {
    Boolean value = null;
    if (aRow != null && aRow.getValues() != null) {
      value = toBoolean(aRow.getValue(idx));
    }
    return value;
  }


  /**
   * Only "Y" in any case or exactly "1" is true; any other non-blank text, such as "true", is
   * false.
   */
  public Boolean toBoolean(String value) {
    return StringUtils.isBlank(value) ? null : Boolean.valueOf("Y".equalsIgnoreCase(value) || "1".equals(value));
  }


  public String fromBoolean(Boolean value) {
    // Pairs with toBoolean: the output always reads back as the same value.
    return (null == value) ? null : (value ? "Y" : "N");
  }


  public Character getCharacterValue(DataRow aRow, int idx) {
    Character value = null;
    if (aRow != null && aRow.getValues() != null) {
      value = toCharacter(aRow.getValue(idx));
    }
    return value;
  }


  public Character toCharacter(String value) {
    // Keeps only the first character; "" gives null.
    return (value.length() == 0) ? null : Character.valueOf(value.charAt(0));
  }


  public String fromCharacter(Character value) {
    return (null == value) ? null : value.toString();
  }


  /**
   * A row counts as empty when every value is the empty string; whitespace such as " " counts as
   * content.
   */
  public Boolean isDataRowEmpty(DataRow row) {
    boolean isEmpty = true;

    for (String value : row.getValues()) {
      if (!value.isEmpty()) {
        isEmpty = false;
        break;
      }
    }

    return isEmpty;
  }


  /**
   * Use {@link MessageFormat#format(String, Object[])} to convert the job template name to its canonical lower-case form.
   * 
   * @param template like {@code /applications/custservice/configuration/{0}}
   * @param entityType the entity type code to use in the {@code {0}} placeholder
   * @return job FDN form, or null if either argument is null
   */
  protected String asJobNameFor(String template, String entityType) {
    String value = null;
    if (template != null && entityType != null) {
      // MessageFormat also treats single quotes and braces in the template specially, and the
      // whole result is lower-cased, template included.
      value = MessageFormat.format(template, entityType).toLowerCase();
    }
    return value;
  }


  /**
   * make sure the service name begins with subFolderPrefix; add it if not
   * 
   * @param jobName service name
   * @return value with subfolder prefix name used at upload time
   */
  protected String checkIfServiceNameHasSubFolderPrefix(String jobName) {
    // make sure the service name begins with subFolderPrefix; add it if not
    if (!jobName.startsWith(subFolderPrefix) || (jobName.length() <= subFolderPrefix.length())) {
      jobName = appendSubFolderPrefixToService(jobName);
    }
    return jobName;
  }


  private DMServerException asServerException(Throwable th, String jobName) {
    DMServerException ex = null;
    // Every mapped failure is logged once here with its stack trace, so callers need not log
    // again.
    Logger.getLogger(getClass()).error("DMServer.runJob failed (" + th.getClass().getName() + "); serviceName=" + jobName, th);
    // Not-found messages are checked first and get the job name appended, even if they also
    // mention memory.
    if (th.getMessage() != null && th.getMessage().indexOf(ARCH_SERVICE_FILE_NOT_FOUND) != -1) {
      ex = new DMServerException(th.getMessage() + ": " + jobName);
    }
    else {
      // Out-of-memory is detected by a direct OutOfMemoryError cause or by the message text, and
      // gets its own exception type.
      if ((th.getCause() instanceof OutOfMemoryError) || (th.getMessage() != null && th.getMessage().indexOf(OUT_OF_MEMORY_PREFIX) != -1)) {
        ex = new OutOfMemoryException(th.getMessage(), jobName);
      }
      else {
        // Other failures keep only the message; the original cause is available only in the log.
        ex = new DMServerException(th.getMessage());
      }
    }
    return ex;
  }


  /**
   * Copies user ID and password from the principal when created; later principal changes are not
   * seen.
   */
  private class DfxCredentials implements Credentials, Serializable {
    private static final long serialVersionUID = 1L;

    private String username;
    private String password;


    public DfxCredentials(DfxPrincipal principal) {
      username = principal.getUserId();
      password = principal.getPassword();
    }


    @Override
    public String getUserId() {
      return username;
    }


    @Override
    public String getPassword() {
      return password;
    }
  } 
  
  /**
   * Resolved once from the configuration service and cached for the life of the bean; later config
   * changes need a new instance.
   */
  public String getDmsAddress()
  {
    // Double-checked locking: the unsynchronized read serves the common case, the second read
    // under the lock stops two threads from loading config.
    String result = dmsAddress;
    if ( null == result )
    {
      synchronized(this)
      {
        result = dmsAddress;
        if ( null == result )
        {
          try
          {
            // An unknown application is treated like a missing property and falls back to the
            // default below; other runtime failures propagate.
            Properties props = _configService.getSettings("MDM 4.1");
            result = null == props ? null : props.getProperty("sas.dm.mdm.dmserver");
          }
          catch(ApplicationNotFoundException anf)
          {
            // Ignore here, use default
          }
          if ( null == result )
          {
            // This is the default
            Logger.getLogger(getClass()).debug("No DMServer property found; using defaults");
            // The fallback is cached too, so a later config entry is not picked up.
            result = "http://localhost:21036";
          }
          dmsAddress = result;
        }
      }
    }
    // Logs on every call, not only on first resolution.
    Logger.getLogger(getClass()).debug("Using DMS server at '" + dmsAddress + "'");
    return result;
  }
}
