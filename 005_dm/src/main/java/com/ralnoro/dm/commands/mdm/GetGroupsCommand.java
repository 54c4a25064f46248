/*
 * Lists identity groups as entries pairing display name and id. Without a filter it lists all
 * groups; with one it lists only the groups matching it. execute stores the filter, and run
 * chooses the service call, converts each returned group into a StringEntry and appends it to the
 * result list.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.mdm.model.StringEntry;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.StringUtils;
import com.ralnoro.svcs.identity.client.Group;
import com.ralnoro.svcs.identity.client.IdentityInformationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class GetGroupsCommand extends AbstractCommand {

    /**
     * Filled in by Spring autowiring; the class has no setter for it.
     */
    @Autowired
    private IdentityInformationService identityInformationService;

    private List<StringEntry> result = new ArrayList<StringEntry>();
    private String filterBy;

    public GetGroupsCommand execute(DfxPrincipal principal, String filterBy) throws CommandException {
        this.filterBy = filterBy;

        super.execute(principal);
        return this;
    }

    @Override
    protected void run() throws CommandException {

        try {
            // The StringUtils.isEmpty check on the filter picks the call: getAllGroups when it is
            // empty, searchGroups otherwise. Entries follow the iteration order of the returned
            // set.
            Set<Group> groups = StringUtils.isEmpty(filterBy)
                             ? identityInformationService.getAllGroups()
                             : identityInformationService.searchGroups(filterBy);

            for( Group aGroup : groups ) {
                // The display name goes first and the group id second.
                result.add( new StringEntry( aGroup.getDisplayName(), aGroup.getId() ) );
            }

        } catch( Throwable th ) {
            // The cause's localized message is reused as the command's message. Entries added
            // before the failure remain in result.
            throw new CommandException( th.getLocalizedMessage(), th );
        }
    }

    public List<StringEntry> getResults() {
        return result;
    }
}
