/*
 * Pairs the criteria of one relationship search with the records it returned, so the client can
 * tell which search a result list answers.
 */
package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.mdm.model.Record;
import com.ralnoro.dm.mdm.model.RelationshipSearchCriteria;

import java.util.List;

/**
 * The records found for one relationship search, with the criteria that found them.
 */
public class RelatedEntitiesDTO {

    private RelationshipSearchCriteria criteria;

    /**
     * Starts null rather than empty, so it must be set before it is read.
     */
    private List<Record> records;

    public RelationshipSearchCriteria getCriteria() {
        return criteria;
    }

    public void setCriteria(RelationshipSearchCriteria criteria) {
        this.criteria = criteria;
    }

    public List<Record> getRecords() {
        return records;
    }

    public void setRecords(List<Record> records) {
        this.records = records;
    }
}
