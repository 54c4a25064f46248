/*
 * Each call returns a new Criteria or Query; saveOrUpdate and close do nothing, so a Session keeps
 * no state.
 */
package com.ralnoro.dm.database;

import com.ralnoro.dm.model.ModelObject;

public class Session {
    /**
     * The argument is not read.
     */
    public <E extends ModelObject> Criteria<E> createCriteria(E clazz) {
        Criteria<E> criteria = new Criteria<>();
        return criteria;
    }

    public <E extends ModelObject> Query<E> createQuery(String aQuery) {
        return new Query<E>();
    }

    public void saveOrUpdate(Object anObject) {
        // do nothing
    }

    public void close() {
        // do nothing
    }

}
