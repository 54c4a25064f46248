/*
 * Chainable criteria object whose configuration calls ignore their arguments and return this, so
 * calls can be strung together. Its list method always yields an empty, immutable list.
 */
package com.ralnoro.dm.database;

import com.ralnoro.dm.model.ModelObject;

import java.util.Collections;
import java.util.List;

public class Criteria<E extends ModelObject> {

    public Criteria<E> setFirstResult(int startIndex) {
        return this;
    }

    public Criteria<E> setMaxResults(int count) {
        return this;
    }

    public Criteria<E> addOrder(Order anOrder) {
        return this;
    }

    public List<E> list() {
        return Collections.emptyList();
    }
}
