package com.ralnoro.dm.model.impl;

import com.ralnoro.dm.model.ModelObject;

import java.io.Serializable;

/**
 * Base class of the persistent model objects: the id (null until first saved) and a dirty flag
 * that tells the DAOs whether the object has unsaved changes.
 */
public abstract class ModelObjectImpl implements ModelObject, Serializable {

    private static final long serialVersionUID = 1L;

    protected Integer id;

    private boolean dirty = false;

    public ModelObjectImpl() {
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Objects of the same class are equal when they have the same id; an object without an id
     * (not yet saved) equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass keeps subclasses apart; an unsaved object (null id) equals nothing but itself.
        if (obj == null || getClass() != obj.getClass() || id == null) {
            return false;
        }
        return id.equals(((ModelObjectImpl) obj).id);
    }

    @Override
    public int hashCode() {
        // All unsaved objects hash to 0. Setting the id changes the hash, so add objects to hash
        // sets only after they are saved.
        return (id == null) ? 0 : id.hashCode();
    }
}
