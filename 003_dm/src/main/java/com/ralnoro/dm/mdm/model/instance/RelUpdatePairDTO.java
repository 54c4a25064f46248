package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.model.util.Pair;

import java.util.Date;

/**
 * The result of writing a relationship: its id first, the date it took effect second.
 */
public class RelUpdatePairDTO extends Pair<Integer, Date> {

    private static final long serialVersionUID = 1L;

    /**
     * This is the only constructor. The id and date are filled in after construction.
     */
    public RelUpdatePairDTO() {
    }
}
