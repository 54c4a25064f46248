/*
 * Decides which input variables of a source tool are left out of its parameter list, adding rules
 * on top of the inherited check; the inherited tool field must hold a SourceToolDTO for the cast
 * to succeed.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.mdm.model.instance.SourceToolDTO;

/**
 * Construction of a list of parameters that define the options for an MDM source tool.
 */
public class GetSourceToolParametersCommand extends GetToolParametersCommand {
    
    protected final Character ADD_UPDATE_JOB_CODE = 'A';
    
    @Override
    protected boolean shouldIgnoreInputVariable(String varName) {
        boolean addUpdateShouldIgnoreInputVariables = false;
        // Only a tool whose code equals this constant drops the commit, load and connection
        // variables listed below.
        if (((SourceToolDTO) tool).getCode().equals(ADD_UPDATE_JOB_CODE)) {
            addUpdateShouldIgnoreInputVariables = (
                    "COMMIT_INTERVAL".equalsIgnoreCase(varName)
                    || "PARALLEL_PROCESS_COUNT".equalsIgnoreCase(varName)
                    || "IS_MAX_LOAD".equalsIgnoreCase(varName)
                    || "MDM_USER".equalsIgnoreCase(varName)
                    || "MDM_DBSERVER".equalsIgnoreCase(varName)
                    || "MDM_DB".equalsIgnoreCase(varName)
                    || "MDM_PASSWORD".equalsIgnoreCase(varName)
                    );
        }
        // A variable is ignored if any one rule matches, and names compare case-insensitively; for
        // example "mdm_db" is ignored only for the add/update tool, while "mdm_src_sys_id" is
        // ignored for every source tool.
        return super.shouldIgnoreInputVariable(varName) 
                || "MDM_ENTITY_TYPE_ID".equalsIgnoreCase(varName)
                || "MDM_SRC_SYS_ID".equalsIgnoreCase(varName)
                || addUpdateShouldIgnoreInputVariables;
    }
}
