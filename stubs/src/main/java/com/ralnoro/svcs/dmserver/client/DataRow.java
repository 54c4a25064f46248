// Stand-in for the DM server client's data row: the values of one row, in field order.
package com.ralnoro.svcs.dmserver.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of a data job's input or output; values are text, in the order of the field definitions.
 */
public class DataRow implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<String> values;

    /**
     * @param values copied, so the row's own list can be changed through {@link #getValues()}
     */
    public DataRow(List<String> values) {
        this.values = new ArrayList<String>(values);
    }

    public List<String> getValues() {
        return values;
    }

    public String getValue(int index) {
        return values.get(index);
    }
}
