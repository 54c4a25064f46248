/*
 * Checks hierarchy search criteria and, if they are usable, searches through the injected
 * HierarchyDAO, keeping the hierarchies for getResults. Validation runs inside run's try block, so
 * rejected criteria surface as the same localized search-failure CommandException as a DAO error,
 * with the IllegalArgumentException as its cause.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.HierarchyDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.Hierarchy;
import com.ralnoro.dm.mdm.model.HierarchySearchCriteria;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Search for hierarchies matching the given criteria
 *
 */
public class SearchHierarchyCommand extends AbstractCommand {

    private HierarchyDAO hierarchyDAO;
    /**
     * Stays an empty list until a search assigns it, so getResults does not return null before
     * then.
     */
    private List<Hierarchy> result = new ArrayList<Hierarchy>();
    private HierarchySearchCriteria criteria;

    /**
     * Execute this command
     * @param criteria
     * @throws CommandException
     */
    public SearchHierarchyCommand execute(DfxPrincipal principal, HierarchySearchCriteria criteria) throws CommandException{
        this.criteria = criteria;
        super.execute(principal);
        return(this);
    }

    /**
     * Run this command
     */
    protected void run() throws CommandException {
        try{
        	validateHierarchySearchCriteria(criteria);
        	result = hierarchyDAO.search(getPrincipal(), criteria);
        } catch(Throwable th){
            throw new CommandException(Messages.msgUnableToCompleteSearch(this.getDefaultLocale()), th);
        }
    }
    
    /**
     * Ensure search parameters are valid prior to attempting query
     * @param criteria
     * @throws IllegalArgumentException
     */
    protected void validateHierarchySearchCriteria(HierarchySearchCriteria criteria) throws IllegalArgumentException {
    	String message = "";
    	// A positive cluster id means an entity hierarchy query, which needs a non-null, non-zero
    	// entity type id; cluster 5 with type id null or 0 is rejected. A null, zero or negative
    	// cluster id instead needs at least one of hierarchy type, description or name, where
    	// blank text counts as absent.
    	if(null!=criteria.getEntityClusterId() && criteria.getEntityClusterId() > 0) {
    		if(null==criteria.getEntityTypeId() || criteria.getEntityTypeId() == 0)
    			message = message + "No type identified for entity hierarchy query.";
    	}else if(null==criteria.getHierarchyType() && StringUtils.isBlank(criteria.getHierarchyDescription()) && StringUtils.isBlank(criteria.getHierarchyName()) )
    		message = message + "No search parameters were provided";
    	
    	// At most one of the two texts can be set, and an empty message means the criteria passed.
    	if(!StringUtils.isEmpty(message))
    		throw new IllegalArgumentException(message);
    }

    public List<Hierarchy> getResults(){
        return(result);
    }
    
    public void setHierarchyDAO(HierarchyDAO hierarchyDAO) {
        this.hierarchyDAO = hierarchyDAO;
    }
}
