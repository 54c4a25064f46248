/*
 * Adds a batch of relationships of one type through the relationship DAO on behalf of a principal.
 * Callers set the DAO, call execute with the type and cluster pairs, then read getResults; any
 * failure from the DAO is wrapped in a CommandException carrying a localized message.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.RelationshipDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.instance.ClusterPairDTO;
import com.ralnoro.dm.mdm.model.instance.RelUpdatePairDTO;
import com.ralnoro.dm.mdm.model.instance.RelationshipTypeDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.List;

public class AddRelationshipsCommand extends AbstractCommand {
	private RelationshipDAO relationshipDao;
	private List<ClusterPairDTO> rels;
	private RelationshipTypeDTO relType;
	
	private List<RelUpdatePairDTO> result = null;
	
	/**
	 * Stores the type and pairs in fields because run reads its inputs from there, then delegates
	 * to the inherited execute and returns this so getResults can be chained.
	 */
	public AddRelationshipsCommand execute(DfxPrincipal principal, RelationshipTypeDTO relType, List<ClusterPairDTO> rels) throws CommandException {
		this.relType = relType;
		this.rels = rels;
		
		super.execute(principal);
		
		return this;
	}

	@Override
	protected void run() throws CommandException {
		try {
			result = getRelationshipDao().addRelationships(getPrincipal(), this.relType, this.rels);
		} catch (Throwable th) {
			throw new CommandException(Messages.msgUnableToAddRelationships(getDefaultLocale()), th);
		}
	}
	
	public List<RelUpdatePairDTO> getResults() {
		return this.result;
	}

	// Getters and Setters
	private RelationshipDAO getRelationshipDao() {
		return relationshipDao;
	}

	public void setRelationshipDao(RelationshipDAO relationshipDao) {
		this.relationshipDao = relationshipDao;
	}
}
