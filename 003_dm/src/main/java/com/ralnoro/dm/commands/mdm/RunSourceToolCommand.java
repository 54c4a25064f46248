package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.mdm.model.Record;
import com.ralnoro.dm.mdm.model.instance.SourceToolDTO;
import com.ralnoro.dm.mdm.model.instance.ToolDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This command executes a tool that has attributes related to entity type and source system (source tool).
 * 
 */
public class RunSourceToolCommand extends RunToolCommand {

	/**
	 * Macro names the source tool fills in from the entity type and source system ids, so a job
	 * can receive them without a record.
	 */
	private enum MACROS {
		MDM_ENTITY_TYPE_ID("MDM_ENTITY_TYPE_ID"), MDM_SRC_SYS_ID("MDM_SRC_SYS_ID");

		private final String name;

		private MACROS(String n) {
			name = n;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Overwritten to prevent runing a tool that has no entity type and source system attributes. 
	 * Method signature of a base class. 
	 */
	@Override
	public RunSourceToolCommand execute(DfxPrincipal principal, ToolDTO tool, List<Record> records,
	                                    Map<String, String> promptInputs) throws CommandException {
		// This method should not be used.
		throw new IllegalStateException("This method should not be used.");
	}

	/**
	 * Method signature used by the Source Tool command.
	 * 
	 * @param principal
	 * @param tool - tool to run
	 * @param entityTypeId - Entity type source tool is associated with
	 * @param srcSystemId - Source System source tool is associated with
	 * @param promptInputs - input parameters
	 * @return command execution handle
	 * @throws CommandException
	 */
	public RunSourceToolCommand execute(DfxPrincipal principal, SourceToolDTO tool, Integer entityTypeId,
	                                    Integer srcSystemId, Map<String, String> promptInputs)
			throws CommandException {
		// Set entity type and source system on the prompt inputs map
		promptInputs.put(MACROS.MDM_ENTITY_TYPE_ID.getName().toLowerCase(), Integer.toString(entityTypeId.intValue()));
		// Keys are lower-cased because buildInputMacros looks prompt inputs up by the lower-cased
		// macro name. Both ids must be non-null, or intValue throws NullPointerException. The
		// caller's map is changed in place.
		promptInputs.put(MACROS.MDM_SRC_SYS_ID.getName().toLowerCase(), Integer.toString(srcSystemId.intValue()));

		// Call super with an empty record list
		super.execute(principal, tool, Collections.<Record> emptyList(), promptInputs);

		// Returns this command so the caller can read the tool result from it.
		return this;
	}
}
