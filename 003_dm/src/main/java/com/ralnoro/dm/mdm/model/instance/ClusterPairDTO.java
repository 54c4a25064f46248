package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.model.util.Pair;

/**
 * A relationship between two entity clusters: the source cluster id first, the target second.
 */
public class ClusterPairDTO extends Pair<Integer, Integer> {

    private static final long serialVersionUID = 1L;

    /**
     * This is the only constructor. The two cluster ids are filled in after construction.
     */
    public ClusterPairDTO() {
    }
}
