package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dms.DMServer;
import com.ralnoro.dm.dms.DMServerException;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.AbstractToolResult;
import com.ralnoro.dm.mdm.model.AttributeToolResult;
import com.ralnoro.dm.mdm.model.Record;
import com.ralnoro.dm.mdm.model.StatusToolResult;
import com.ralnoro.dm.mdm.model.TableToolResult;
import com.ralnoro.dm.mdm.model.ToolParameters;
import com.ralnoro.dm.mdm.model.URLToolResult;
import com.ralnoro.dm.mdm.model.instance.AttributeTypeDTO;
import com.ralnoro.dm.mdm.model.instance.ToolDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.StringUtils;
import com.ralnoro.svcs.dmserver.client.DataJobParameters;
import com.ralnoro.svcs.dmserver.client.DataRow;
import com.ralnoro.svcs.dmserver.client.FieldDefinition;
import com.ralnoro.svcs.dmserver.client.ProcessJobParameters;
import com.ralnoro.svcs.dmserver.client.ProcessServiceParameters;
import com.ralnoro.svcs.dmserver.client.RunDataJobResponse;
import com.ralnoro.svcs.dmserver.client.RunProcessServiceResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Run a DM tool
 */
public class RunToolCommand extends AbstractCommand{

	/**
	 * Set by execute() before run(); run() reads its type to choose how the job is called and its
	 * result type to choose the result class.
	 */
	private ToolDTO tool;
    private DMServer dmServer;	
    private String fqJobName;
    private ToolParameters toolParams = new ToolParameters();
    private List<Record> recordList;
    //optional prompt inputs
    private Map<String,String> promptInputs = new HashMap<String,String>();

    /**
     * Stays null when the result type is not one of A, S, T or U, or when a DATA or PROCESS
     * service returns no response.
     */
    private AbstractToolResult result = null;

    /**
     * Execute this command
     * 
     * @param principal
     * @param tool
     * @param recordList
     * @param promptInputs
     * @return
     * @throws CommandException
     */
    public RunToolCommand execute(DfxPrincipal principal, ToolDTO tool, List<Record> recordList, Map<String,String> promptInputs) throws CommandException{
    	// A tool without a job name cannot be run, so this fails before any state is kept or the
    	// server is called.
    	if(null==tool || null==tool.getJobName())
    		throw new CommandException(Messages.msgNoJobProvided(this.getDefaultLocale()));
    	this.tool = tool;
    	fqJobName = tool.getJobName();
    	// A null record list becomes an empty list, so buildDataRowInputs can call isEmpty()
    	// without a null check.
    	this.recordList = recordList==null? new ArrayList<Record>():recordList;
    	// Kept as given: a null map here makes buildInputMacros and buildDataRowInputs fail on
    	// containsKey, because the HashMap from the field initializer is replaced.
    	this.promptInputs = promptInputs;

    	// super.execute is expected to call run(), so every field that run() reads must be set
    	// before this call.
    	super.execute(principal);
        return(this);
    }

    /**
     * Run the tool
     */
    protected void run() throws CommandException {
        try{
        	// Must come before the input builders, because they read the field and macro lists it
        	// fills in.
        	initializeToolParamsFor(tool);
        	Map<String,String> inputMacros = buildInputMacros();

        	// A type other than P, B or D does nothing, and the result stays null.
        	switch(tool.getType()){
        	case 'P':
            	runProcessServiceJob(inputMacros);
        		break;
        		
        	case 'B':
        		runBatchJob(inputMacros);
        		break;
        		
        	case 'D':
                List<DataRow> inputs = buildDataRowInputs();
            	runDataServiceJob(inputs,inputMacros);
        		break;
        		
        	}
         }catch(Throwable th){
            // Everything, server errors included, reaches the caller as a CommandException.
            throw new CommandException(th);
        }
    }
	
    /**
     * Run a DATA service job
     * 
     * @param inputs
     * @throws DMServerException
     */
    protected void runDataServiceJob(List<DataRow> inputs, Map<String,String> inputMacros) throws DMServerException{
        RunDataJobResponse response = this.dmServer.runService( getPrincipal()//user credentials
        														,fqJobName //Job name
        														,toolParams.getInputFields() //input column names for DATA service job
        														,inputs //input data as strings row by row
        														,inputMacros //input variables
        														,true //is fully qualified
        														);
        // With no response, result keeps its old value, null on a first run.
        if(null!=response){ //get the output metadata from result
            saveJobResults(response.getOutputFieldDefinitions(), response.getOutputDataRows());
        }
    }

    /**
     * Run a PROCESS service job
     * 
     * @param inputMacros
     * @throws DMServerException
     */
    protected void runProcessServiceJob(Map<String, String> inputMacros) throws DMServerException{
    	// The trailing true marks fqJobName as fully qualified, as in the DATA service call.
    	RunProcessServiceResponse response = this.dmServer.runProcessService(getPrincipal(), fqJobName, inputMacros, true); 
        if(null!=response){ //get the output metadata from result
            //the output variables
            Map<String,String> outputMacros = response.getOutputVariables();
            // Output variables become a single row: one field for each variable name, with the
            // values in the same order. For example, {a=1, b=2} becomes fields [a, b] and one row
            // [1, 2].
            List<FieldDefinition>outputFieldDefs = new ArrayList<FieldDefinition>();
            List<DataRow> outputDataRows = new ArrayList<DataRow>();
            // With no output variables, empty lists still go to saveJobResults, so an empty result
            // is stored.
            if(null!=outputMacros){
                List<String> dataRowStringValues = new ArrayList<String>();
                for(String key:outputMacros.keySet()){
            		FieldDefinition fd = new FieldDefinition();
            		fd.setName(key);
            		outputFieldDefs.add(fd);
            		dataRowStringValues.add(outputMacros.get(key));
                }
                outputDataRows.add(new DataRow(dataRowStringValues));
            }
            saveJobResults(outputFieldDefs, outputDataRows);
        }
    }

    /**
     * Run a BATCH job
     * 
     * @param inputMacros
     * @throws DMServerException
     */
    protected void runBatchJob(Map<String, String> inputMacros) throws DMServerException{
    	// Any output of the batch job is not read here; the result reports only that the job
    	// started.
    	this.dmServer.runArchitectJob(getPrincipal(), fqJobName, inputMacros, true); 

    	//only report that the job was started
        List<FieldDefinition>outputFieldDefs = new ArrayList<FieldDefinition>();
        List<DataRow> outputDataRows = new ArrayList<DataRow>();    	
        FieldDefinition fd = new FieldDefinition();
        fd.setName("status");
		outputFieldDefs.add(fd);
        List<String> dataRowStringValues = new ArrayList<String>();
        dataRowStringValues.add(Messages.msgBatchToolStarted(this.getDefaultLocale()));
        outputDataRows.add(new DataRow(dataRowStringValues));
        // Always a StatusToolResult, whatever the tool's result type, because saveJobResults is
        // not used here.
        result = new StatusToolResult(outputFieldDefs,outputDataRows);
    }
    
    /**
     * Input variables from selected record and/or user prompts
     * 
     * @return
     */
    protected Map<String,String> buildInputMacros(){
        Map<String,String> inputMacros = new HashMap<String,String>();
        //use the 1st selected record as the base record
        Record baseRecord = null==recordList || 0 >=recordList.size()? null:recordList.get(0);
        if(null!=toolParams.getMacroList()){
        	for(String key: toolParams.getMacroList()){
        		if(key==null) continue;
            	// Prompt keys are looked up in lower case, so the map must hold lower-case keys. A
            	// prompt value wins over a record attribute with the same name.
            	if(promptInputs.containsKey(key.toLowerCase())){ //prompt
            		inputMacros.put(key, promptInputs.get(key.toLowerCase()));
        		}else if(null!=baseRecord && null!=baseRecord.getAttributeByName(key) && null!=baseRecord.getAttribute(baseRecord.getAttributeByName(key))){ //a record attribute
            		inputMacros.put(key,baseRecord.getAttribute(baseRecord.getAttributeByName(key)).toString());
        		}else (Logger.getLogger(this.getClass())).info("buildInputMacros: macro "+ key+" required by the tool "+fqJobName+" but was not provided");
            }  
        }
        return(inputMacros);
    }
	
	
    /**
     * Build the data rows to pass into the DATA service job comprised of data from selected record and/or user prompts
     * 
     * @return
     */
    protected List<DataRow> buildDataRowInputs(){
        List<DataRow> inputs = new ArrayList<DataRow>();
        // A tool with no input fields gets no rows. For a DATA job this means an empty input list.
        if(toolParams.getInputFields()==null) return(inputs); //none
        
        //no selected record -> only possible inputs may be prompts
    	if(recordList.isEmpty()){
    		// A field with no prompt value is sent as null, so the column stays in its position.
    		List<String> input = new ArrayList<String>();
			for(FieldDefinition fldDef:toolParams.getInputFields()){
        		//do user prompts
        		if(promptInputs.containsKey(fldDef.getName().toLowerCase())){
        			input.add(promptInputs.get(fldDef.getName().toLowerCase()));
        		}else{
        			(Logger.getLogger(this.getClass())).info("buildDataRowInputs: input field "+fldDef.getName()+" required by the tool "+fqJobName+" but was not provided");
        			input.add(null);
        		}
            }
        	//DataRow strings 
			DataRow inputDataRow = new DataRow(input);
			inputs.add(inputDataRow);
    	}else{
	        //each selected record gets its own row
	        for(Record rec: recordList){
	    		List<String> input = new ArrayList<String>(); //the row
	        	for(FieldDefinition fldDef:toolParams.getInputFields()){
	        		// Record attributes and prompts are both matched on the lower-cased field
	        		// name. Here a record attribute wins over a prompt, the reverse of
	        		// buildInputMacros.
	        		String key = fldDef.getName().toLowerCase(); //field names are matched in lower case
	        		AttributeTypeDTO attrType = rec.getAttributeByName(key);
	        		if(null!=attrType){//a record attribute
	        			String rawValue = dmServer.fromObject(rec.getAttribute(attrType)); //the field name should be an attribute type on the entity
	        			// A blank value is sent as null, so the column stays in its position.
	        			input.add(StringUtils.isBlank(rawValue)?null:rawValue);
	        		}else if(promptInputs.containsKey(key)){ //prompt
	            			input.add(promptInputs.get(key));
	            	}else{
	            		(Logger.getLogger(this.getClass())).info("buildDataInputRows: input field "+fldDef.getName()+" required by the tool "+fqJobName+" but was not provided");
	            		input.add(null);
	            	}
	        	}
	        	//DataRow strings 
				DataRow inputDataRow = new DataRow(input);
				inputs.add(inputDataRow);
	        }
        }
        return(inputs);
    }
	
    /**
     * Get indicator for the type of tool to know how the inputs should be handled
     * 
     * @param tool
     */
	private void initializeToolParamsFor(ToolDTO tool) throws DMServerException{
		//three types: DATA, BATCH and PROCESS
		if('D' == tool.getType().charValue()){ //only DATA type takes input fields
			DataJobParameters jobParams = this.dmServer.getDataServiceParameters(getPrincipal(), fqJobName);
			// With no parameters from the server, the lists keep their previous values, null on a
			// new command, and no inputs are built.
			if (null!= jobParams) {
				toolParams.setInputFields(jobParams.getInputFieldDefinitions());
				toolParams.setOutputFields(jobParams.getOutputFieldDefinitions());
				toolParams.setMacroList(jobParams.getInputVariableNames());
			}
		}else if('B' == tool.getType().charValue()){ //only need to be concerned with input variables
			ProcessJobParameters jobParams = this.dmServer.getArchitectJobParams(getPrincipal(), fqJobName, true);
			if (null!= jobParams) {
				toolParams.setMacroList(jobParams.getInputVariableNames());
			}
		}else if('P' == tool.getType().charValue()){ //only need to be concerned with input variables
			ProcessServiceParameters jobParams = this.dmServer.getProcessJobParams(getPrincipal(), fqJobName, true);
			if (null!= jobParams) {
				toolParams.setMacroList(jobParams.getInputVariableNames());
			}
		}
	}
	
    /**
     * Ensure we get a result to display
     * @param outputFieldDefs
     * @param outputDataRows
     */
    private void saveJobResults( List<FieldDefinition>outputFieldDefs, List<DataRow> outputDataRows) {
        // An unknown result type leaves result unchanged.
        switch(tool.getResultType()){
        case 'A':
            result = new AttributeToolResult(outputFieldDefs,outputDataRows);
            break;
        case 'S':
            result = new StatusToolResult(outputFieldDefs,outputDataRows);
            break;
        case 'T':
            result = new TableToolResult(outputFieldDefs,outputDataRows);
            break;
        case 'U':
            result = new URLToolResult(outputFieldDefs,outputDataRows);
            break;
        }
    }

    public AbstractToolResult getResults(){ 
    	return(result);
    }

	/**
	 * @param dmServer
	 */
	public void setDmServer(DMServer dmServer) {
		this.dmServer = dmServer;
	}

}
