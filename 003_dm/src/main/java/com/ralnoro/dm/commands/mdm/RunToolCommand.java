/*
 * Runs a configured job on the DM server and wraps its output as a tool result. execute stores the
 * tool, records and prompt inputs; run then asks the server for the job's parameters, builds input
 * macros from prompts, the first record and the caller's credentials, and dispatches on the tool
 * type to a batch, data-service or process-service call. Data and process responses become field
 * definitions plus rows, wrapped according to the tool's result type, while a batch job only
 * yields a one-row status. setDmServer must be called before execute, and getResults reads the
 * outcome afterwards.
 */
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
import com.ralnoro.util.Encryption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This command executes a tool. The result of the tool can be obtained from a getter method.
 * 
 */
public class RunToolCommand extends AbstractCommand {

	protected ToolDTO tool;
	protected DMServer dmServer;
	protected String fqJobName;// fully qualified job name
	/**
	 * Filled by initializeToolParamsFor for the current tool type; only data-service tools get
	 * input and output field definitions, the other types get just the macro list.
	 */
	protected ToolParameters toolParams = new ToolParameters();
	protected List<Record> recordList;
	protected Map<String, String> promptInputs = new HashMap<String, String>();
	/**
	 * Stays null until a job finishes with a recognised result type, so callers must handle a null
	 * result.
	 */
	protected AbstractToolResult result = null;

	/*
	 * Method signature of a base class.
	 */
	public RunToolCommand execute(DfxPrincipal principal, ToolDTO aTool, List<Record> records,
	                              Map<String, String> promptInputs) throws CommandException
 {
		// Rejects a missing tool or job name before any field changes, so a failed call leaves the
		// earlier state untouched.
		if (null == aTool || (null == aTool.getJobName())) {
			throw new CommandException(Messages.msgNoJobProvided(this.getDefaultLocale()));
		}
		this.tool = aTool;
		fqJobName = aTool.getJobName();
		// A null record list becomes an empty list, which buildDataRowInputs relies on when it
		// calls isEmpty.
		recordList = records == null ? new ArrayList<Record>() : records;
		this.promptInputs = promptInputs;
		// run reads tool, fqJobName, recordList and promptInputs, so all of them are assigned
		// before the base execute.
		super.execute(principal);
		return this;
	}

	@Override
	protected void run() throws CommandException {
		try {
			// Parameters are loaded first because buildInputMacros and buildDataRowInputs read the
			// macro list and input fields set here.
			initializeToolParamsFor(tool);
			Map<String, String> inputMacros = buildInputMacros();

			// A type code other than B, D or P runs nothing and leaves the result null.
			switch (tool.getType()) {
			case 'B':
				runBatchJob(inputMacros);
				break;
			case 'D':
				runDataServiceJob(buildDataRowInputs(), inputMacros);
				break;
			case 'P':
				runProcessServiceJob(inputMacros);
				break;
			}
		} catch (Throwable th) {
			// Every failure, including server errors and runtime exceptions, reaches the caller as
			// a CommandException.
			throw new CommandException(th);
		}
	}

	protected void runDataServiceJob(List<DataRow> inputs, Map<String, String> inputMacros)
 throws DMServerException {
		RunDataJobResponse response = dmServer.runService(this.getPrincipal(), fqJobName,
		        toolParams.getInputFields(), inputs, inputMacros, true);
		// A null response leaves result unchanged.
		if (response != null) {
			saveJobResults(response.getOutputFieldDefinitions(), response.getOutputDataRows());
		}
	}

	protected void runProcessServiceJob(Map<String, String> inputMacros)
 throws DMServerException {
		RunProcessServiceResponse response = dmServer.runProcessService(this.getPrincipal(), fqJobName,
		        inputMacros, true);
		if (response != null) {
			Map<String, String> outputMacros = response.getOutputVariables();
			List<FieldDefinition> outputFieldDefs = new ArrayList<FieldDefinition>();
			List<DataRow> outputDataRows = new ArrayList<DataRow>();

			// Flattens the output variables into a one-row table: each key becomes a column name
			// and its value goes at the same position in the row, e.g. {status=OK, count=3} gives
			// columns [status, count] and row [OK, 3] in the map's iteration order. A null map
			// saves empty definitions and rows.
			if (outputMacros != null) {
				List<String> dataRowStringValues = new ArrayList<String>();
				for (String key : outputMacros.keySet()) {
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
	 * The job is only started and no output is read back, so the result is always a status table
	 * with one "status" column holding the localized started message, whatever the tool's result
	 * type.
	 */
	protected void runBatchJob(Map<String, String> inputMacros)
 throws DMServerException {
		// roll this job off into the enterprise now
		dmServer.runArchitectJob(getPrincipal(), fqJobName, inputMacros, true);

		List<FieldDefinition> outputFieldDefs = new ArrayList<FieldDefinition>();
		List<DataRow> outputDataRows = new ArrayList<DataRow>();

		FieldDefinition fd = new FieldDefinition();
		fd.setName("status");
		outputFieldDefs.add(fd);

		List<String> dataRowStringValues = new ArrayList<String>();
		dataRowStringValues.add(Messages.msgBatchToolStarted(this.getDefaultLocale()));

		outputDataRows.add(new DataRow(dataRowStringValues));

		result = new StatusToolResult(outputFieldDefs, outputDataRows);
	}

	protected Map<String, String> buildInputMacros() {
		Map<String, String> inputMacros = new HashMap<String, String>();

		// Only the first record supplies macro values; further records are not consulted here.
		Record baseRecord = null != recordList && 0 < recordList.size() ? recordList.get(0) : null;

		if (null != toolParams.getMacroList()) {
			// For each macro name the first source with a value wins: prompt inputs looked up by
			// the lower-cased name, then the first record's attribute of that name, then the
			// caller's credentials for va_user or va_password; otherwise the macro is logged and
			// left out. The map is keyed by the name as the server gave it, e.g. DB_HOST with
			// prompt db_host=srv gives DB_HOST=srv.
			for (String key : toolParams.getMacroList()) {
				if (key != null) {
					if (promptInputs.containsKey(key.toLowerCase())) {

						// Handle the case of password differently since it is not being encrypted
						if (key.equalsIgnoreCase("db_password")) {
							inputMacros.put(key, Encryption.encrypt(promptInputs.get(key.toLowerCase())));
						} else {
							inputMacros.put(key, promptInputs.get(key.toLowerCase()));
						}
					} else if ((null != baseRecord) && (null != baseRecord.getAttributeByName(key))
					        && (null != baseRecord.getAttribute(baseRecord.getAttributeByName(key)))) {
						// TODO - this may be the wrong way to reference the records properties
						inputMacros.put(key, baseRecord.getAttribute(baseRecord.getAttributeByName(key)).toString());
					} else if (key.equalsIgnoreCase("va_user") || key.equalsIgnoreCase("va_password")) {
						// Credentials are supplied only when neither the prompts nor the record
						// provide these names.
						inputMacros.put(key, getUserCredentials(key));
					} else {
						Logger.getLogger(this.getClass()).info("buildInputMacros: macro " + key
						        + " required by the tool " + fqJobName + " but was not provided");
					}
				}
			}
		}

		return inputMacros;
	}

	/**
	 * Matches case-insensitively; the user id is returned as is, the password passes through
	 * Encryption.encrypt, and any other name returns null.
	 */
	protected String getUserCredentials(String varName) {
		String retValue = null;

		if ("va_user".equalsIgnoreCase(varName)) {
			retValue = getPrincipal().getUserId();
		} else if ("va_password".equalsIgnoreCase(varName)) {
			retValue = Encryption.encrypt(getPrincipal().getPassword());
		}

		return retValue;
	}

	/**
	 * Builds one row per record, or a single row from the prompt inputs when there are no records;
	 * each row holds one value per input field in field order, so values line up with the input
	 * field definitions sent alongside them.
	 */
	protected List<DataRow> buildDataRowInputs() {
		List<DataRow> inputs = new ArrayList<DataRow>();
		if (toolParams.getInputFields() == null) {
			return inputs;
		}
		// Relies on execute having replaced a null record list with an empty one.
		if (recordList.isEmpty()) {
			List<String> input = new ArrayList<String>();
			for (FieldDefinition fldDef : toolParams.getInputFields()) {
				if (promptInputs.containsKey(fldDef.getName().toLowerCase())) {
					input.add(promptInputs.get(fldDef.getName().toLowerCase()));
				} else {
					// A missing field is sent as null, so later values stay under their own fields.
					input.add(null);
					Logger.getLogger(this.getClass()).info("buildDataRowInputs: input field " + fldDef.getName()
					        + " required by the tool " + fqJobName + " but was not provided");
				}
			}
			DataRow inputDataRow = new DataRow(input);
			inputs.add(inputDataRow);
		} else {
			for (Record rec : recordList) {
				List<String> input = new ArrayList<String>();
				for (FieldDefinition fldDef : toolParams.getInputFields()) {
					String key = fldDef.getName().toLowerCase();
					// The record attribute is looked up by the lower-cased field name and takes
					// precedence over a prompt of the same name; e.g. fields [Name, City] with a
					// record holding only name=Ann and prompt city=Oslo give the row [Ann, Oslo].
					AttributeTypeDTO attrType = rec.getAttributeByName(key);
					if (null != attrType) {
						String rawValue = dmServer.fromObject(rec.getAttribute(attrType));
						// A blank converted value is sent as null, the same as a missing field.
						input.add(StringUtils.isBlank(rawValue) ? null : rawValue);
					} else if (promptInputs.containsKey(key)) {
						input.add(promptInputs.get(key));
					} else {
						// Keeps the row as wide as the field list so later values stay in their
						// own columns.
						input.add(null);
						Logger.getLogger(this.getClass()).info("buildDataInputRows: input field " + fldDef.getName()
						        + " required by the tool " + fqJobName + " but was not provided");
					}
				}
				DataRow inputDataRow = new DataRow(input);
				inputs.add(inputDataRow);
			}
		}
		return inputs;
	}

	/**
	 * Only the data-service branch sets input and output fields; when the server returns no
	 * parameters, toolParams keeps whatever it already held.
	 */
	private void initializeToolParamsFor(ToolDTO aTool)
 throws DMServerException {
		if ('D' == aTool.getType()) {
			DataJobParameters jobParams = this.dmServer.getDataServiceParameters(this.getPrincipal(), fqJobName);

			if (jobParams != null) {
				toolParams.setInputFields(jobParams.getInputFieldDefinitions());
				toolParams.setOutputFields(jobParams.getOutputFieldDefinitions());
				toolParams.setMacroList(jobParams.getInputVariableNames());
			}
		} else if ('B' == aTool.getType()) {
			ProcessJobParameters jobParams = this.dmServer
			        .getArchitectJobParams(this.getPrincipal(), fqJobName, true);

			if (jobParams != null) {
				toolParams.setMacroList(jobParams.getInputVariableNames());
			}
		} else if ('P' == aTool.getType()) {
			ProcessServiceParameters jobParams = this.dmServer.getProcessJobParams(this.getPrincipal(),
			        fqJobName, true);

			if (jobParams != null) {
				toolParams.setMacroList(jobParams.getInputVariableNames());
			}
		}
	}

	private void saveJobResults(List<FieldDefinition> outputFieldDefs, List<DataRow> outputDataRows) {
		// The tool's result type picks the wrapper for the same definitions and rows; an
		// unrecognised code leaves result as it was.
		switch (tool.getResultType()) {
		case 'A':
			this.result = new AttributeToolResult(outputFieldDefs, outputDataRows);
			break;
		case 'S':
			this.result = new StatusToolResult(outputFieldDefs, outputDataRows);
			break;
		case 'T':
			this.result = new TableToolResult(outputFieldDefs, outputDataRows);
			break;
		case 'U':
			this.result = new URLToolResult(outputFieldDefs, outputDataRows);
			break;
		}
	}

	/*
	 * Getters and Setters
	 */

	public AbstractToolResult getResults() {
		return this.result;
	}

	/**
	 * Needed before execute, since run uses this server both to fetch job parameters and to run
	 * the job.
	 */
	public void setDmServer(DMServer dmServer) {
		this.dmServer = dmServer;
	}
}
