package com.ralnoro.dm.mdm.model;

/**
 * Enumeration used to identify the jobs (specifically the process flows)
 * used to accomplish operations against specific entity types.
 *
 */
public enum EntityJobs {

    /**
     * The process flow used to add or update a single record at a time
     */
    AddUpdate("add_update_ET.djf"),
    /**
     * The process flow used to archive records
     */
    Archive("mdm_archive_ET.djf"),
    /**
     * The process flow/DDF that is used to query individual source
     * survivor fields for an entity
     */
    QuerySurvivor("mdm_query_survivor_ET.ddf"),
    /**
     * The process flow/DDF that is used to query relationships for an
     * entity
     */
    QueryRelationship("mdm_query_relationship_ET.ddf"),
    /**
     * The process flow/DDF that is used to query clusters for an
     * entity
     */
    QueryCluster("mdm_query_cluster_ET.ddf"),

    /**
     * The process flow used to standardize the data in the entity
     * table
     */
    Standardize("mdm_stnd_ET.ddf"),
    /**
     * The process flow used to extract data
     */
    Extract("mdm_extract_ET.ddf"),
    /**
     * The process flow used to push data back to the repository
     */
    Push("mdm_push_ET.ddf"),
    /**
     * The process flow used to mark data to survive
     */
    Survive("mdm_survive_ET.ddf"),
    /**
     * The process flow used to add records
     */
    Add("mrm_add_ET.ddf"),
    /**
     * The process flow used to move records
     */
    Move("mrm_move_ET_records.ddf"),
    /**
     * The process flow used to undo move records
     */
    RevertMove("mrm_revert_move_ET.ddf"),

    /**
    * The process flow used to read remediation entities
    */
   ReadRemediationRecord("mrm_read_remediation_ET.ddf"),
   /**
    * The process flow used to write transient entities
    */
   WriteTransientRecord("mrm_write_ET.ddf"),
   /**
    * The process flow used to read workflow entities
    */
   ReadWorkflowRecord("mrm_read_workflow_ET.ddf"),    
   
   /**
   * The process flow used to cluster records
   */
  Cluster("mdm_cluster_ET.ddf");
    
    /**
     * The name of the process flow associated with the job
     */
    private String  templateName;

    /**
     * Leaves templateName null. Every declared constant uses the other constructor.
     */
    EntityJobs() {}

    /**
     * Create an instance of the enumeration associated with the
     * supplied system resource template name
     * @param templateName the name of the template associated with
     *                     the job operation
     */
    EntityJobs( String templateName ) {
        // The string is a resource name that identifies the job template.
        this.templateName = templateName;
    }

    /**
     * Get the resource template name associated with the instance
     * of the enumeration
     * @return the name of the template associated with the job
     *         operation represented by the instance of the
     *         enumeration
     */
    public String asTemplateName() {
        // Returns null only for a constant built with the no-argument constructor; none of the
        // declared constants are.
        return templateName;
    }
}
