/*
 * Query whose parameter setting and update calls have no effect, and whose list call always
 * returns the same empty collection.
 */
package com.ralnoro.dm.database;

import com.ralnoro.dm.model.ModelObject;

import java.util.Collection;
import java.util.Collections;

public class Query<E extends ModelObject>  {
    
    @SuppressWarnings("unused")
    public void setParameterList(String name, Object value) {
        // Do nothing
    }
    
    @SuppressWarnings("unused")
    public void executeUpdate() {
        // Do nothing
    }

    public Collection<E> list() {
        // Collections.emptyList is immutable, so callers cannot add to the result.
        return Collections.emptyList();
    }
    
}
