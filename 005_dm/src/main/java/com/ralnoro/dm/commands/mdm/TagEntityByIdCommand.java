package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.List;

/**
 * A command to tag entities identified by their IDs.
 */
public class TagEntityByIdCommand extends AbstractCommand {

    /**
     * Only hands the principal to the base class; the entity IDs, title, tag text and priority are
     * not stored, so run() has nothing from them to act on.
     */
    public TagEntityByIdCommand execute(DfxPrincipal principal, List<Integer> entityIds, String title, String tagText, Integer priority) throws CommandException {
        super.execute(principal);
        return this;
    }
    
    /**
     * {@inheritDoc} Performs the actual command action.
     */
    @Override
    protected void run() throws CommandException {
        
    }

    

}
