/*
 * Holds one retirement request as a serializable bean: a relationship type and the list of cluster
 * pairs to retire. Each accessor reads or writes its field directly, with no checks.
 */
package com.ralnoro.dm.mdm.model.instance;

import java.io.Serializable;
import java.util.List;

public class RetireRelationshipDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * le type de relation.
     */
    private RelationshipTypeDTO relationship;
    
    /**
     * la liste des paires de clusters à retirer.
     */
    private List<ClusterPairDTO> clusterPairs;

    public RelationshipTypeDTO getRelationship() {
        return relationship;
    }

    public void setRelationship(RelationshipTypeDTO relationshipType) {
        this.relationship = relationshipType;
    }

    public List<ClusterPairDTO> getClusterPairs() {
        return clusterPairs;
    }

    /**
     * Keeps the caller's list reference as given, and accepts null.
     */
    public void setClusterPairs(List<ClusterPairDTO> clusterPairs) {
        this.clusterPairs = clusterPairs;
    }
    
    
}
