package com.ralnoro.dm.model;

/**
 * A persistent model object, identified by its id and shown by its label.
 */
public interface ModelObject {

    /**
     * Integer, so an id may be null.
     */
    Integer getId();

    void setId(Integer id);

    String getLabel();
}
