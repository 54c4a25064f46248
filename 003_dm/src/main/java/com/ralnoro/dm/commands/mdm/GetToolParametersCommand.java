/*
 * Works out which inputs of the server job behind a tool must be prompted for, given an entity
 * type, and renders them into text through a Velocity template. execute checks that a tool and an
 * entity type were given, records them with the withInput flag and hands off to the inherited
 * execute. run picks a server lookup by the tool's type character. It collects field names into
 * promptAttrs and variable names into promptMacros, and calls emit only when it collected at least
 * one name. The DMServer must be injected through setDmServer before running.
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

/**
 * Given a tool and optionally an entity, determine which tool parameters are
 * required.
 * 
 */
public class GetToolParametersCommand extends AbstractCommand {

    protected ToolDTO tool;
    protected EntityTypeDTO entityType;
    protected boolean withInput;
    protected DMServer dmServer;
    /**
     * Input field names of a 'D' job that must be prompted for; only the 'D' branch adds to this
     * list.
     */
    protected List<String> promptAttrs = new ArrayList<String>();
    /**
     * Input variable names from any of the three job kinds that must be prompted for, with the
     * ignored names left out.
     */
    protected List<String> promptMacros = new ArrayList<String>();
    protected String results;

    public GetToolParametersCommand execute(DfxPrincipal principal,
            ToolDTO tool, EntityTypeDTO entityType, boolean withInput)
            throws CommandException {
        this.tool = tool;
        this.entityType = entityType;
        this.withInput = withInput;
        // Both inputs are required even when withInput is false, and a missing one fails before
        // any server call; the fields are already assigned by then.
        if (tool == null) {
            throw new CommandException(
                    Messages.msgNoToolProvided(getDefaultLocale()));
        }
        if (entityType == null) {
            throw new CommandException(
                    Messages.msgNoEntityTypeProvided(getDefaultLocale()));
        }
        super.execute(principal);
        return this;
    }

    @Override
    protected void run() throws CommandException {
        try {
            // The type is a Character. A null type throws inside the try and surfaces as the
            // wrapped CommandException. Any letter other than 'D', 'B' or 'P' collects nothing and
            // leaves results null.
            if (tool.getType().charValue() == 'D') {
                DataJobParameters ddfParams = dmServer
                        .getDataServiceParameters(getPrincipal(),
                                tool.getJobName());
                for (FieldDefinition fldDef : ddfParams
                        .getInputFieldDefinitions()) {
                    // A field is kept when withInput is false, or when the entity type has no
                    // attribute of that name. For example, with withInput true and an attribute
                    // named CITY, a field CITY is dropped while a field ZIP with no matching
                    // attribute is kept.
                    if (!withInput
                            || entityType.getAttributeTypeByName(fldDef
                                    .getName()) == null) {
                        promptAttrs.add(fldDef.getName());
                    }
                }
                // The ignore test runs first, so a name such as VA_USER is dropped before the
                // entity type is consulted; the same two-step filter repeats in the other
                // branches.
                for (String ipVar : ddfParams.getInputVariableNames()) {
                    // remove SAS Lineage Macro Variable :
                    // mdm_user_roles, va_user, va_password
                    if (!shouldIgnoreInputVariable(ipVar)
                            && (!withInput || entityType
                                    .getAttributeTypeByName(ipVar) == null)) {
                        promptMacros.add(ipVar);
                    }
                }
            } else if ('B' == tool.getType().charValue()) {
                // The 'B' and 'P' branches read only input variable names, so for them promptAttrs
                // stays empty.
                ProcessJobParameters djfParams = dmServer
                        .getArchitectJobParams(getPrincipal(),
                                tool.getJobName(), true);
                for (String ipVar : djfParams.getInputVariableNames()) {
                    // remove SAS Lineage Macro Variable :
                    // mdm_user_roles, va_user, va_password
                    if (!shouldIgnoreInputVariable(ipVar)
                            && (!withInput || entityType
                                    .getAttributeTypeByName(ipVar) == null)) {
                        promptMacros.add(ipVar);
                    }
                }
            } else if ('P' == tool.getType().charValue()) {
                ProcessServiceParameters djfParams = dmServer
                        .getProcessJobParams(getPrincipal(),
                                tool.getJobName(), true);
                for (String ipVar : djfParams.getInputVariableNames()) {
                    // remove SAS Lineage Macro Variable :
                    // mdm_user_roles, va_user, va_password
                    if (!shouldIgnoreInputVariable(ipVar)
                            && (!withInput || entityType
                                    .getAttributeTypeByName(ipVar) == null)) {
                        promptMacros.add(ipVar);
                    }
                }
            }
            if ((!promptAttrs.isEmpty()) || (!promptMacros.isEmpty())) {
                results = emit(promptAttrs, promptMacros);
            }
        } catch (Throwable th) {
            // Every failure, whether from the server, the template or a null type, is reported
            // with the job name and keeps the original as its cause.
            throw new CommandException(
                    Messages.msgUnableToRetrieveServiceParameters(
                            tool.getJobName(), getDefaultLocale()), th);
        }
    }

    /**
     * Null before run, and also whenever run found nothing to prompt for, so callers must check
     * for null.
     */
    public String getResults() {
        return results;
    }

    /**
     * Whether an input variable should be left out of the prompted
     * parameters.
     * 
     * @param varName The variable name.
     * @return true if the variable should be ignored; false otherwise.
     */
    protected boolean shouldIgnoreInputVariable(String varName) {
        // Matches the three names case-insensitively; a null name matches none and so is kept.
        return "mdm_user_roles".equalsIgnoreCase(varName)
                || "va_user".equalsIgnoreCase(varName)
                || "va_password".equalsIgnoreCase(varName);
    }

    /**
     * Builds a new VelocityEngine on each call, loading templates from the classpath with Velocity
     * logging switched off, and merges the template, read as UTF-8, into a string.
     */
    private String emit(final List<String> promptAttrs,
            final List<String> promptMacros) throws Exception {
        final StringWriter postString = new StringWriter();
        VelocityContext vCtx = new VelocityContext();
        VelocityEngine ve;
        try {
            ve = new VelocityEngine();
            ve.setProperty("resource.loader", "class");
            ve.setProperty("class.resource.loader.class",
                    "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            ve.setProperty("runtime.log.logsystem.class",
                    "org.apache.velocity.runtime.log.NullLogSystem");
            ve.init();
            // The template sees this command as emitter, the entity type, and the two lists as
            // unmatchedAttrs and unmatchedMacros; renaming any key means changing the template
            // too.
            vCtx.put("emitter", this);
            vCtx.put("entityType", entityType);
            vCtx.put("unmatchedAttrs", promptAttrs);
            vCtx.put("unmatchedMacros", promptMacros);
            ve.mergeTemplate("uib_ET_tool_unmatchedAttrs.vm", "UTF-8", vCtx,
                    postString);
            ve = null;
        } finally {
            ve = null;
            vCtx = null;
        }
        return postString.toString();
    }

    /**
     * run dereferences this server, so a null one fails inside the try and is reported as a
     * parameter retrieval failure.
     */
    public void setDmServer(DMServer dmServer) {
        this.dmServer = dmServer;
    }
}
