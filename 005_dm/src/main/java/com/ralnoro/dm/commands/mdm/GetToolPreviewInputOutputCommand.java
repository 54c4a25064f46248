/*
 * Lists every input and every output of a tool's server job, and flags each name by whether the
 * entity type has an attribute of that name, for a preview. execute checks that the tool and the
 * type are non-null, stores them and passes the principal to the inherited execute. run picks the
 * server call by the tool's type code and appends one MatchedField per name to the results object.
 * The results object is created in the constructor, so getResults never returns null. It stays
 * empty when the type code is not 'D', 'B' or 'P' or when the server returns no parameters. Unlike
 * GetToolParametersCommand, no name is filtered out, so "mdm_user_roles" appears here when the job
 * declares it.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dms.DMServer;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.MatchedField;
import com.ralnoro.dm.mdm.model.ToolPreviewParameters;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.mdm.model.instance.ToolDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.svcs.dmserver.client.DataJobParameters;
import com.ralnoro.svcs.dmserver.client.FieldDefinition;
import com.ralnoro.svcs.dmserver.client.ProcessJobParameters;
import com.ralnoro.svcs.dmserver.client.ProcessServiceParameters;

public class GetToolPreviewInputOutputCommand extends AbstractCommand {

    private ToolDTO tool;

    private EntityTypeDTO entityType;

    private DMServer dmServer;

    /**
     * Only appended to by run and never cleared, so each instance is meant to collect the fields
     * of one execution.
     */
    private ToolPreviewParameters results;

    public GetToolPreviewInputOutputCommand() {
        results = new ToolPreviewParameters();
    }

    public GetToolPreviewInputOutputCommand execute(DfxPrincipal principal, ToolDTO tool, EntityTypeDTO type)
            throws CommandException {
        this.tool = tool;
        this.entityType = type;
        // The fields are assigned before the checks, but a null argument still throws before
        // super.execute, so run never sees null.
        if (tool == null)
            throw new CommandException(Messages.msgNoToolProvided(this.getDefaultLocale()));
        if (type == null)
            throw new CommandException(Messages.msgNoEntityTypeProvided(this.getDefaultLocale()));
        super.execute(principal);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    protected void run() throws CommandException {
        try {
            // Data jobs ('D') report field definitions, while 'B' and 'P' jobs report variable
            // names. All three branches record the same kind of MatchedField.
            if (tool.getType().charValue() == 'D') {
            	// read data job input and output field definitions, and record the matching/non-matching value to the results
            	DataJobParameters jobParams = dmServer.getDataServiceParameters(getPrincipal(), tool.getJobName());
        		// A null parameter object leaves the results empty instead of raising an error.
        		if (jobParams != null) {
	        		// inputs
	            	for (FieldDefinition fldDef: jobParams.getInputFieldDefinitions()) {
	                    // determine if the attribute type name is known
                        MatchedField inputField = new MatchedField(fldDef.getName(),
                                (entityType.getAttributeTypeByName(fldDef.getName()) != null));
                        // Worked example: if the entity type has an attribute "EMAIL", the input
                        // field "EMAIL" is recorded as MatchedField("EMAIL", true); a field "FAX"
                        // with no attribute is recorded with false.
                        results.addInputField(inputField);
	            	}
					// outputs
	                for (FieldDefinition fldDef: jobParams.getOutputFieldDefinitions()) {
	                    // determine if the attribute type name is known
	                    MatchedField outputField = new MatchedField(fldDef.getName(),
                                (entityType.getAttributeTypeByName(fldDef.getName()) != null));
	                    results.addOutputField(outputField);
	                }
        		}
            } else if ('B' == tool.getType().charValue()) {
            	// read architect job input and output variables and record whether each one matches
                ProcessJobParameters jobParams = dmServer.getArchitectJobParams(getPrincipal(), tool.getJobName(), true);
                // Same null guard as the data-job branch. getArchitectJobParams is called with
                // true, as in GetToolParametersCommand.
                if (jobParams != null) {
                    // inputs
                    for (String inputMacro : jobParams.getInputVariableNames()) {
                        MatchedField inputField = new MatchedField(inputMacro,
                                (entityType.getAttributeTypeByName(inputMacro) != null));
                        results.addInputField(inputField);
	            	}
					// outputs
	                for (String outputMacro : jobParams.getOutputVariableNames()) {
	                    MatchedField outputField = new MatchedField(outputMacro,
                                (entityType.getAttributeTypeByName(outputMacro) != null));
	                        // Output variables are matched against the same entity type attributes
	                        // as the inputs.
	                        results.addOutputField(outputField);
	                }
                }
            } else if ('P' == tool.getType().charValue()) {
            	// read process job input and output variables and record whether each one matches
                ProcessServiceParameters jobParams = dmServer.getProcessJobParams(getPrincipal(), tool.getJobName(), true);
                if (jobParams != null) {
                    // inputs
                    for (String inputMacro : jobParams.getInputVariableNames()) {
                        MatchedField inputField = new MatchedField(inputMacro,
                                (entityType.getAttributeTypeByName(inputMacro) != null));
                        results.addInputField(inputField);
	            	}
					// outputs
	                for (String outputMacro : jobParams.getOutputVariableNames()) {
	                    MatchedField outputField = new MatchedField(outputMacro,
                                (entityType.getAttributeTypeByName(outputMacro) != null));
	                    results.addOutputField(outputField);
	                }
                }
            }
        } catch(Throwable th) {
            // Wraps any failure, including a null type code unboxed in the branch tests, into a
            // CommandException that names the job.
            throw new CommandException(Messages.msgUnableToRetrieveServiceParameters(tool.getJobName(), getDefaultLocale()), th);
        }
    }

    public ToolPreviewParameters getResults() {
        return results;
    }

    /**
     * Required before execute, because run calls dmServer without checking it.
     */
    public void setDmServer(DMServer dmServer) {
        this.dmServer = dmServer;
    }
}
