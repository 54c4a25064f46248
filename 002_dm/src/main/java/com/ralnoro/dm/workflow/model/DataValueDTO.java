package com.ralnoro.dm.workflow.model;

import com.ralnoro.workflow.framework.client.DataFormatException;

/**
 * A data value sent with a task transition, handed to the workflow engine as its typed value.
 */
public interface DataValueDTO {

    /**
     * @return the value as it goes into a TaskDataMap: a Date, a Number, a list of items or a String.
     */
    Object asValueObject() throws DataFormatException;
}
