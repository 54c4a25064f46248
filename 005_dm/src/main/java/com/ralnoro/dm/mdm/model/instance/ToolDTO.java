package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.mdm.model.Tool;

/**
 * Tool.
 * 
 */
public class ToolDTO {

    private Integer id;

    private String label;

    private String description;

    /**
     * entityTypeId is the only link to an entity type. Nothing here checks that the type exists.
     */
    private Integer entityTypeId;

    /**
     * jobName is copied as given, with no check for null or blank values.
     */
    private String jobName;

    /**
     * sortOrder is boxed and may be null.
     */
    private Integer sortOrder;

    /**
     * type, cardinality and resultType are boxed Characters, so each may be null when the model
     * leaves it unset.
     */
    private Character type;

    private Character cardinality;

    private Character resultType;

    private String contact;

    /**
     * Constructeur par défaut.
     */
    public  ToolDTO() {
      
    }
    
    /**
     * Constructeur du DTO à partir du modèle.
     * @param model
     *      le modèle source.
     */
    public  ToolDTO(Tool model) {
      // Copies each field of the model once. Later changes to the model are not reflected, and
      // model must not be null.
      this.id = model.getId();
      this.label = model.getLabel();
      this.description = model.getDescription();
      this.entityTypeId = model.getEntityTypeId();
      this.jobName = model.getJobName();
      this.sortOrder = model.getSortOrder();
      this.type = model.getType();
      this.cardinality = model.getCardinality();
      this.resultType = model.getResultType();
      this.contact = model.getContact();
    }
    
    /**
     * @return the id
     */
    public Integer getId() {
      return id;
    }

    /**
     * @param id
     *      the id to set
     */
    public void setId(Integer id) {
      this.id = id;
    }

    /**
     * @return the label
     */
    public String getLabel() {
      return label;
    }

    /**
     * @param label
     *      the label to set
     */
    public void setLabel(String label) {
      this.label = label;
    }

    /**
     * @return the description
     */
    public String getDescription() {
      return description;
    }

    /**
     * @param description
     *      the description to set
     */
    public void setDescription(String description) {
      this.description = description;
    }

    /**
     * @return the entityTypeId
     */
    public Integer getEntityTypeId() {
      return entityTypeId;
    }

    /**
     * @param entityTypeId
     *      the entityTypeId to set
     */
    public void setEntityTypeId(Integer entityTypeId) {
      this.entityTypeId = entityTypeId;
    }

    /**
     * @return the jobName
     */
    public String getJobName() {
      return jobName;
    }

    /**
     * @param jobName
     *      the jobName to set
     */
    public void setJobName(String jobName) {
      this.jobName = jobName;
    }

    /**
     * @return the sortOrder
     */
    public Integer getSortOrder() {
      return sortOrder;
    }

    /**
     * @param sortOrder
     *      the sortOrder to set
     */
    public void setSortOrder(Integer sortOrder) {
      this.sortOrder = sortOrder;
    }

    /**
     * @return the type
     */
    public Character getType() {
      return type;
    }

    /**
     * @param type
     *      the type to set
     */
    public void setType(Character type) {
      this.type = type;
    }

    /**
     * @return the cardinality
     */
    public Character getCardinality() {
      return cardinality;
    }

    /**
     * @param cardinality
     *      the cardinality to set
     */
    public void setCardinality(Character cardinality) {
      this.cardinality = cardinality;
    }

    /**
     * @return the resultType
     */
    public Character getResultType() {
      return resultType;
    }

    /**
     * @param resultType
     *      the resultType to set
     */
    public void setResultType(Character resultType) {
      this.resultType = resultType;
    }

    /**
     * @return the contact
     */
    public String getContact() {
      return contact;
    }

    /**
     * @param contact
     *      the contact to set
     */
    public void setContact(String contact) {
      this.contact = contact;
    }

}
