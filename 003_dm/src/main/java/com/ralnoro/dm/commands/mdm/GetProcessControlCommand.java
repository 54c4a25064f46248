package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.EntityTypeDAO;
import com.ralnoro.dm.dao.mdm.ProcessControlDAO;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.instance.ProcessControlEntryDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gets the result of the process control search
 */
public class GetProcessControlCommand extends AbstractCommand {

    private Integer sourceSystemId;

    private Integer entityTypeId;

    /**
     * The list is created once per instance. Running the same instance again appends to earlier
     * results.
     */
    private List<ProcessControlEntryDTO> result = new ArrayList<>();

    private Integer age;

    private ProcessControlDAO processControlDao;

    private EntityTypeDAO entityTypeDao;

    /**
     * Sets the parameters and executes the command. The caller must use
     * {@link #getResults()} to retrieve the results.
     * 
     * @param principal the user or process that is executing the command.
     * @param sourceSystemId source system id to search for.
     * @param entityTypeId entity type id to search for.
     * @param age age of job to search for.
     * @return a reference to this command.
     * @throws CommandException see {@link AbstractCommand#execute(DfxPrincipal)}.
     * @see AbstractCommand#execute
     */
    public GetProcessControlCommand execute(DfxPrincipal principal, Integer sourceSystemId, Integer entityTypeId, Integer age)
            throws CommandException {
        this.sourceSystemId = sourceSystemId;
        this.entityTypeId = entityTypeId;
        this.age = age;

        super.execute(principal);

        return this;
    }

    @Override
    protected void run() throws CommandException {
        // default age when none is given
        if (null == age) {
            age = 30;
        }

        try {
            // Every entity type is read in one page, then narrowed to those visible to the
            // principal's groups.
            List<EntityType> entityTypeExtent = entityTypeDao.list(true, 0, Integer.MAX_VALUE, null, true, getDefaultLocale());
            List<EntityType> entityTypes = entityTypeDao.subsetEntityTypesBasedOnGroups(entityTypeExtent, getPrincipal().getGroups());

            // The map is keyed by id only so that membership can be checked in constant time.
            Map<Integer, EntityType> entityTypesMap = new HashMap<>();
            for(EntityType entityType: entityTypes) {
                entityTypesMap.put(entityType.getId(), entityType);
            }

            // keep only the entries for entity types visible to the principal's groups
            List<ProcessControlEntryDTO> tempResult = processControlDao.list(getPrincipal(), sourceSystemId, entityTypeId, age);
            for(ProcessControlEntryDTO dto : tempResult) {
                // Entries whose entity type is not visible to the principal are dropped, even if
                // the DAO returned them.
                if(entityTypesMap.containsKey(dto.getEntityTypeId())) {
                    result.add(dto);
                }
            }
        } catch (Throwable x) {
            
            // Failures are wrapped without a localized message.
            throw new CommandException(x);
        }
    }

    /**
     * Gets the results of the command execution.
     * 
     * @return the results of the process control search.
     * @see GetProcessControlCommand#execute
     */
    public List<ProcessControlEntryDTO> getResults() {
        return result;
    }

    /*************************************************************************************************************
     * Setters
     *************************************************************************************************************/
    /**
     * @param processControlDao the processControlDao to set
     */
    public void setProcessControlDao(ProcessControlDAO processControlDao) {
        this.processControlDao = processControlDao;
    }

    /**
     * @param entityTypeDao the entityTypeDao to set
     */
    public void setEntityTypeDao(EntityTypeDAO entityTypeDao) {
        this.entityTypeDao = entityTypeDao;
    }
}
