/*
 * Pairs one relationship type with a list of cluster pairs as a single bean, holding whatever the
 * setters are given without copying or checks.
 */
package com.ralnoro.dm.mdm.model.instance;

import java.util.List;

public class RetireRelationshipDTO {
	private RelationshipTypeDTO relationship;
	private List<ClusterPairDTO> clusterPairs;
	
	public RelationshipTypeDTO getRelationship() {
		return relationship;
	}
	
	public void setRelationship(RelationshipTypeDTO relationship) {
		this.relationship = relationship;
	}
	
	public List<ClusterPairDTO> getClusterPairs() {
		return clusterPairs;
	}
	
	public void setClusterPairs(List<ClusterPairDTO> clusterPairs) {
		this.clusterPairs = clusterPairs;
	}
}
