/*
 * Writes attribute values onto a relationship, creating the relationship first when only its two
 * clusters are known. One execute overload names an existing relationship by id. The other gives
 * source and target clusters; run then adds that single pair through the DAO and uses the id it
 * returns. Any failure is wrapped in a CommandException with a localized message.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EditRelationshipAttributesCommand extends AbstractCommand {
	private RelationshipDAO relationshipDao;
	
	private RelationshipTypeDTO relType;
	private Integer relId;
	private Integer sourceCluster;
	private Integer targetCluster;
	private Map<String, String> values;
	
	/**
	 * Set only when run creates the relationship; it stays null when an id was given.
	 */
	private RelUpdatePairDTO results;
	
	public EditRelationshipAttributesCommand execute(DfxPrincipal principal, RelationshipTypeDTO relType, Integer relId, Map<String, String> values) throws CommandException {
		this.relType = relType;
		this.relId = relId;
		this.values = values;
		
		super.execute(principal);
		
		return this;
	}
	
	public EditRelationshipAttributesCommand execute(DfxPrincipal principal, RelationshipTypeDTO relType, Integer sourceCluster, Integer targetCluster, Map<String, String> values) throws CommandException {
		this.relType = relType;
		this.sourceCluster = sourceCluster;
		this.targetCluster = targetCluster;
		this.values = values;
		
		super.execute(principal);
		
		return this;
	}

	@Override
	protected void run() throws CommandException {
		try {
			// A null id selects the create path. The new id is the first element of the first
			// returned pair, so an empty list from the DAO makes get(0) throw and the attributes
			// are never written.
			if (null == relId) {
				ClusterPairDTO pair = new ClusterPairDTO();
				pair.setFirst(this.sourceCluster);
				pair.setSecond(this.targetCluster);
				List<ClusterPairDTO> rels = new ArrayList<ClusterPairDTO>();
				rels.add(pair);
				
				List<RelUpdatePairDTO> relKeys = getRelationshipDao().addRelationships(getPrincipal(), this.relType, rels);
				this.results = relKeys.get(0);
				this.relId = this.results.getFirst();
			}
			
			getRelationshipDao().writeRelationshipAttributes(getPrincipal(), this.relType, this.relId, this.values);
		} catch (Throwable th) {
			throw new CommandException(Messages.msgUnableToWriteRelattributes(getDefaultLocale()), th);
		}
	}
	
	public RelUpdatePairDTO getResults() {
		return this.results;
	}

	// Getters and Setters
	private RelationshipDAO getRelationshipDao() {
		return relationshipDao;
	}

	public void setRelationshipDao(RelationshipDAO relationshipDao) {
		this.relationshipDao = relationshipDao;
	}
}
