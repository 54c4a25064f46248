/*
 * Clears the attributes of one relationship, chosen by type and id, through the relationship DAO.
 * Nothing is returned; any failure is wrapped in a CommandException with a localized message.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.RelationshipDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.instance.RelationshipTypeDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;

public class ClearRelationshipAttributesCommand extends AbstractCommand {
	private RelationshipDAO relationshipDao;
	
	private RelationshipTypeDTO relType;
	private Integer relId;
	
	/**
	 * Stores the type and id for run, then delegates to the inherited execute; a null id is passed
	 * on to the DAO as it is.
	 */
	public ClearRelationshipAttributesCommand execute(DfxPrincipal principal, RelationshipTypeDTO relType, Integer relId) throws CommandException {
		this.relType = relType;
		this.relId = relId;
		
		super.execute(principal);
		
		return this;
	}

	@Override
	protected void run() throws CommandException {
		try {
			getRelationshipDao().clearRelationshipAttributes(getPrincipal(), this.relType, this.relId);
		} catch (Throwable th) {
			throw new CommandException(Messages.msgUnableToClearRelattributes(getDefaultLocale()), th);
		}
	}

	// Getters and Setters
	private RelationshipDAO getRelationshipDao() {
		return relationshipDao;
	}

	public void setRelationshipDao(RelationshipDAO relationshipDao) {
		this.relationshipDao = relationshipDao;
	}
}
