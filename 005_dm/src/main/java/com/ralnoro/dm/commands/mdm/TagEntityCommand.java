package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.mdm.model.Record;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.List;

/**
 * A command to tag a list of entity records.
 */
public class TagEntityCommand extends AbstractCommand {

    /**
     * Only hands the principal to the base class; the records, title, tag text and priority are
     * not stored, so run() receives none of them.
     */
    public TagEntityCommand execute(DfxPrincipal principal, List<Record> records, String title, String tagText, Integer priority) throws CommandException {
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
