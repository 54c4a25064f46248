/*
 * Works out which inputs of a server job still need a value from the user, and renders them
 * through a Velocity template for the UI. execute stores the tool, the entity type and the
 * withInput flag, rejects a null tool or type, and then passes the principal to the inherited
 * execute. run uses the DMServer given through setDmServer to read the job's parameters, choosing
 * the call by the tool's type code. It gathers every name that no attribute of the entity type
 * covers into promptAttrs or promptMacros. When either list is non-empty, run stores the rendered
 * text that getResults returns.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dms.DMServer;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.mdm.model.instance.ToolDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.svcs.dmserver.client.DataJobParameters;
import com.ralnoro.svcs.dmserver.client.FieldDefinition;
import com.ralnoro.svcs.dmserver.client.ProcessJobParameters;
import com.ralnoro.svcs.dmserver.client.ProcessServiceParameters;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class GetToolParametersCommand extends AbstractCommand {

    private ToolDTO tool;

    private EntityTypeDTO entityType;

    /**
     * When this is false, the short-circuit in each filter adds every name, whether or not the
     * entity type has a matching attribute.
     */
    private boolean withInput;

    private DMServer dmServer;

    /**
     * Holds input field names from data jobs ('D') only; the 'B' and 'P' branches never add to it.
     */
    private List<String> promptAttrs = new ArrayList<String>();

    private List<String> promptMacros = new ArrayList<String>();

    /**
     * Stays null when no names need prompting, so callers of getResults must handle null.
     */
    private String results;

    public GetToolParametersCommand execute(DfxPrincipal principal, ToolDTO tool, EntityTypeDTO type, boolean withInput)
            throws CommandException {
        this.tool = tool;
        this.entityType = type;
        this.withInput = withInput;
        // Both checks run before super.execute, so run can dereference tool and entityType without
        // null checks.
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
            // getType() is unboxed through charValue(), so a null type code throws a
            // NullPointerException. The catch below wraps it into a CommandException. A type code
            // other than 'D', 'B' or 'P' matches no branch and leaves both lists empty.
            if (tool.getType().charValue() == 'D') {
            	// read data job input field definitions
            	// only prompt for attributes that don't match
        		DataJobParameters ddfParams = dmServer.getDataServiceParameters(getPrincipal(), tool.getJobName());
        		// collect the field names that have no matching attribute
        		for (FieldDefinition fldDef: ddfParams.getInputFieldDefinitions()) {
                    // Worked example with withInput true: a field "NAME" that is an attribute of
                    // the entity type is skipped, while a field "ZIP" with no such attribute is
                    // added. With withInput false, both are added.
                    if (! withInput || entityType.getAttributeTypeByName(fldDef.getName()) == null) {
                    	promptAttrs.add(fldDef.getName());
                    }
                }
				// read data job input variables and only prompt for the ones that don't match
                for (String ipVar : ddfParams.getInputVariableNames()) {
                    // "mdm_user_roles" is never prompted for in any case, because the match
                    // ignores case; "MDM_USER_ROLES" is excluded too.
                    if(!"mdm_user_roles".equalsIgnoreCase(ipVar) &&
                            (! withInput || entityType.getAttributeTypeByName(ipVar) == null)) {
                        promptMacros.add(ipVar);
                    }
                }
            } else if('B' == tool.getType().charValue()) {
            	// read architect job input variables and filter out ones that match
                ProcessJobParameters djfParams = dmServer.getArchitectJobParams(getPrincipal(), tool.getJobName(), true);
                for (String ipVar : djfParams.getInputVariableNames()) {
                    if(!"mdm_user_roles".equalsIgnoreCase(ipVar) &&
                            (! withInput || entityType.getAttributeTypeByName(ipVar) == null)) {
                        promptMacros.add(ipVar);
                    }
                }
            } else if('P' == tool.getType().charValue()) {
            	// read process job input variables and filter out ones that match
                ProcessServiceParameters djfParams = dmServer.getProcessJobParams(getPrincipal(), tool.getJobName(), true);
                for (String ipVar : djfParams.getInputVariableNames()) {
                    if(!"mdm_user_roles".equalsIgnoreCase(ipVar) &&
                            (! withInput || entityType.getAttributeTypeByName(ipVar) == null)) {
                        promptMacros.add(ipVar);
                    }
                }
            }
            
            // Rendering happens only when at least one list has a name; otherwise results keeps
            // its previous value.
            if (!(promptAttrs.isEmpty() && promptMacros.isEmpty()))
            	results = emit(promptAttrs, promptMacros); // send params to UI
        } catch(Throwable th) {
            // Every failure, including server errors, template errors and runtime exceptions, is
            // reported as one CommandException naming the job, with the cause attached.
            throw new CommandException(Messages.msgUnableToRetrieveServiceParameters(tool.getJobName(), getDefaultLocale()), th);
        }
    }

    public String getResults() {
        return results;
    }

    /**
     * Builds a new engine on each call, loads templates from the classpath and discards Velocity's
     * log output. It exposes this command as "emitter", the entity type and both name lists to the
     * template uib_ET_tool_unmatchedAttrs.vm, merges it as UTF-8, and returns the text written.
     */
    private String emit(List<String> promptAttrs, List<String> promptMacros) throws Exception {
        StringWriter postString = null;
        VelocityContext vCtx = null;
        VelocityEngine velocityEngine = null;

        try {
            postString = new StringWriter();
            vCtx = new VelocityContext();

            velocityEngine = new VelocityEngine();
            velocityEngine.setProperty( "resource.loader", "class" );
            velocityEngine.setProperty( "class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader" );
            velocityEngine.setProperty( "runtime.log.logsystem.class" , "org.apache.velocity.runtime.log.NullLogSystem");
            velocityEngine.init();

            vCtx.put("emitter", this);
            vCtx.put("entityType", entityType);
            vCtx.put("unmatchedAttrs", promptAttrs);
            vCtx.put("unmatchedMacros", promptMacros);
            velocityEngine.mergeTemplate("uib_ET_tool_unmatchedAttrs.vm", "UTF-8", vCtx, postString);
            velocityEngine = null;
            vCtx = null;
        }
        finally {
            velocityEngine = null;
            vCtx = null;
        }

        return postString.toString();
    }

    /**
     * Must be called before execute, because run calls dmServer directly with no null check.
     */
    public void setDmServer(DMServer dmServer) {
        this.dmServer = dmServer;
    }
}
