package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dms.DMServer;
import com.ralnoro.dm.dms.DMServerException;
import com.ralnoro.dm.mdm.model.DmsProperties;
import com.ralnoro.dm.mdm.model.FieldType;
import com.ralnoro.dm.mdm.model.ServiceField;
import com.ralnoro.dm.mdm.model.ServiceParameters;
import com.ralnoro.dm.mdm.model.ServiceRow;
import com.ralnoro.dm.mdm.model.impl.DmsPropertiesImpl;
import com.ralnoro.dm.mdm.model.impl.ServiceFieldImpl;
import com.ralnoro.dm.mdm.model.impl.ServiceParametersImpl;
import com.ralnoro.dm.mdm.model.impl.ServiceRowImpl;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.svcs.dmserver.client.DataJobParameters;
import com.ralnoro.svcs.dmserver.client.DataRow;
import com.ralnoro.svcs.dmserver.client.FieldDefinition;
import com.ralnoro.svcs.dmserver.client.ProcessJobParameters;
import com.ralnoro.svcs.dmserver.client.ProcessJobStatus;
import com.ralnoro.svcs.dmserver.client.RunProcessJobResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The ServiceDAO runs and inspects jobs and data services on the DM server.
 */
public class ServiceDAO {
  /**
   * Length given to job input parameters.
   */
  public static final int ARBITRARY_LENGTH = 257;
  
  /** Reference to the DMServer */
  private DMServer dmServer;
  
  /**
   * Default constructor
   */
  public ServiceDAO() {
    // The DM server must be set through setDmServer before any other method is used; every call
    // reads that field.
    super();
  }

  /**
   * Get the data services, batch jobs and profile jobs of this deployment.
   * 
   * @return DmsProperties a return value object
   * @throws DMServerException if an error occurs
   */  
  public DmsProperties getDmsProperties(DfxPrincipal user)
      throws DMServerException {
    DmsPropertiesImpl properties = new DmsPropertiesImpl();    
    properties.setDataServices(dmServer.getDataJobs(user));
    properties.setBatchJobs(dmServer.getBatchJobs(user));
    properties.setProfileJobs(dmServer.getProfileJobs(user));
    return properties;
  }
  
  /**
   * Get the parameters of a data service job
   * 
   * @param fqJobName the fully qualified job name
   * @return ServiceParameters a return value object
   * @throws DMServerException if an error occurs
   */ 
  public ServiceParameters getServiceParameters(DfxPrincipal user, String fqJobName)
      throws DMServerException {
    ServiceParametersImpl properties = new ServiceParametersImpl();
    DataJobParameters jobParams = dmServer.getDataServiceParameters(user, fqJobName);
    // Inputs and outputs keep the server's field order, which runService later relies on when
    // mapping output values by position.
    for (FieldDefinition fldDef : jobParams.getInputFieldDefinitions()) {
      properties.addInput(convertField(fldDef));
    }
    for (FieldDefinition fldDef : jobParams.getOutputFieldDefinitions()) {
      properties.addOutput(convertField(fldDef));
    }
    return properties;
  }

  /**
   * Get the parameters of an Architect job
   * 
   * @param fqJobName the fully qualified job name
   * @return ServiceParameters a return value object
   * @throws DMServerException if an error occurs
   */ 
  public ServiceParameters getJobParameters(DfxPrincipal user, String fqJobName)
      throws DMServerException {
    ServiceParametersImpl properties = new ServiceParametersImpl();
    ProcessJobParameters jobParams = dmServer.getArchitectJobParams(user, fqJobName);
    for (String parmName : jobParams.getInputVariableNames()) {
      // Architect jobs only give variable names, so every input is typed as a string of this fixed
      // length.
      properties.addInput(new ServiceFieldImpl(parmName, FieldType.STRING, ARBITRARY_LENGTH));
    }
    return properties;
  }

  /**
   * Run a data service on the given input rows.
   * 
   * @param service the input and output fields of the service
   * @param inputs the input rows
   * @return List the output rows
   * @throws DMServerException if an error occurs
   */
  public List<ServiceRow> runService(DfxPrincipal user, String fqJobName, 
                                     ServiceParameters service, List<ServiceRow> inputs, 
                                     Map<String, String> macros) 
      throws DMServerException {
    List<ServiceField> inputFields = service.getInputs();
    // The field definitions are sent in the order of service.getInputs(), which should match the
    // order each input row was built with.
    List<FieldDefinition> afd = new ArrayList<FieldDefinition>(inputFields.size());
    for (ServiceField aField : inputFields) {
      afd.add(convertField(aField));
    }
    List<DataRow> adr = new ArrayList<DataRow>(inputs.size());
    for (ServiceRow sr : inputs) {
      adr.add(convertRow(sr));        
    }
    List<DataRow> results = dmServer.runService(user, fqJobName, afd, adr, 
                                                macros).getOutputDataRows();
    List<ServiceRow> asr = new ArrayList<ServiceRow>(results.size());
    for (DataRow aRow : results) {
      // Output values are matched to service.getOutputs() by index, so the outputs must be listed
      // in the order the server returns them.
      asr.add(convertRow(aRow, service.getOutputs()));
    }
    return asr;
  }

  /**
   * Run an Architect job
   * 
   * @param fqJobName the fully qualified job name
   * @return String the ID of the job run
   * @throws DMServerException if an error occurs
   */
  public String runJob(DfxPrincipal user, String fqJobName, Map<String, String> macros) 
      throws DMServerException {
    RunProcessJobResponse response = dmServer.runArchitectJob(user, fqJobName, macros);
    String jobId = response.getId();
    return jobId;
  }

  /**
   * Get the status of an Architect job
   * 
   * @param jobId the ID of the job run
   * @return Status the job status
   * @throws DMServerException if an error occurs
   */
  public ProcessJobStatus.Status getJobStatus(DfxPrincipal user, String jobId)
      throws DMServerException {
    return dmServer.getJobStatus(user, jobId).getStatus();
  }

  /**
   * Terminate an Architect job
   * 
   * @param jobId the ID of the job run
   * @throws DMServerException if an error occurs
   */
  public void terminateJob(DfxPrincipal user, String jobId)
      throws DMServerException {
    dmServer.terminateJob(user, jobId);
  }
  
  
  // private helper methods to marshall the DM server data types into the data types
  // handled by this service.
  private com.ralnoro.svcs.dmserver.client.FieldType convertType(FieldType type) {
    // The conversion goes through the server's enum text, so the local FieldType constant names
    // must equal those values.
    return com.ralnoro.svcs.dmserver.client.FieldType.fromDMServerEnumValue(type.toString());
  }

  private FieldType convertType(com.ralnoro.svcs.dmserver.client.FieldType type) {
    // valueOf throws IllegalArgumentException when the server returns a type with no local
    // constant of that name.
    return FieldType.valueOf(type.getDMServerEnumValue());
  }

  private FieldDefinition convertField(ServiceField field) {
    return new FieldDefinition(field.getFieldName(), 
                               convertType(field.getFieldType()), 
                               field.getFieldLength());
  }

  private ServiceFieldImpl convertField(FieldDefinition field) {
    return new ServiceFieldImpl(field.getName(), 
                                convertType(field.getType()), 
                                field.getLength());
  }

  private ServiceRow convertRow(DataRow row, List<ServiceField> def) {
    ServiceRowImpl sr = new ServiceRowImpl(def);
    // An output row with more values than def has fields throws IndexOutOfBoundsException; fewer
    // values leave the remaining fields unset.
    for (int i = 0; i < row.getValues().size(); i++) {
      sr.setValue(def.get(i), row.getValue(i));
    }
    return sr;
  }

  private DataRow convertRow(ServiceRow row) {
    List<String> strs = new ArrayList<String>();
    // The cast means only ServiceRowImpl rows can be sent; any other ServiceRow throws
    // ClassCastException.
    for (ServiceField def : ((ServiceRowImpl) row).getDefinition()) {
      // A null value is sent as a missing value rather than as text.
      Object value = row.getValue(def);
      strs.add(value == null ? null : String.valueOf(value));
    }
    return new DataRow(strs);
  }
  
  /**
   * Sets the DM server to use.
   * 
   * @param dmServer the DMServer instance to use
   */
  public void setDmServer(DMServer dmServer) {
    this.dmServer = dmServer;
  }
}
