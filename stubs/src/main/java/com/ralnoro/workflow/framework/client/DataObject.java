// Stand-in for the workflow engine client API (com.ralnoro.workflow.framework.client).
package com.ralnoro.workflow.framework.client;

import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * A typed value of a workflow. The getter and setter of a type other than the object's own throw
 * DataFormatException.
 */
public interface DataObject extends WorkflowCommon {

    /** Kind of value a data object holds. */
    enum ObjectType {
        TEXT, NUMBER, DATE, ITEM_LIST, URL, EMAIL, XML_OBJECT
    }

    ObjectType getType();

    /** @return the ID of the task this data object was read from. */
    String getTaskId();

    String getText() throws DataFormatException;

    void setText(String text) throws DataFormatException;

    Number getNumber() throws DataFormatException;

    void setNumber(Number number) throws DataFormatException;

    Date getDate() throws DataFormatException;

    void setDate(Date date) throws DataFormatException;

    List<String> getItemList() throws DataFormatException;

    URL getURL() throws DataFormatException;

    String getEmail() throws DataFormatException;

    String getXMLValue() throws DataFormatException;

    String getSchema();
}
