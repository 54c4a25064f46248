/*
 * Holds one typed workflow value: an ObjectType tag plus one field per kind of value, on top of
 * the common data inherited from WorkflowCommonImpl. The copy constructor reads only the getter
 * that matches the source's type, so the other value fields stay null. The setters neither change
 * the tag nor clear the other fields, so callers keep the tag and the filled field in step.
 * Equality falls back to the inherited check only once an id exists.
 */
package com.ralnoro.dm.workflow.model;

import com.ralnoro.workflow.framework.client.DataFormatException;
import com.ralnoro.workflow.framework.client.DataObject;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DataObjectImpl extends WorkflowCommonImpl implements DataObject, Serializable {

    private static final long serialVersionUID = 1L;

    private static final String MISSING_ASSOCIATED_SCHEMA = "Missing associated schema.";
    private static final String ACTUAL_TYPE = " Actual Type: ";
    private static final String EXPECTED_TYPE = "ExpectedType: ";

    /**
     * Tells which of the value fields below holds the meaningful value; for XML_OBJECT both schema
     * and xmlValue apply.
     */
    private DataObject.ObjectType type;

    private String textValue;
    private Number numberValue;
    private Date dateValue;
    private List<String> itemListValue;
    private URL urlValue;
    private String emailValue;
    private String xmlValue;
    private String taskId;
    private String schema;

    /**
     * Leaves every field, the type included, null until the setters fill them.
     */
    public DataObjectImpl() {

    }

    /**
     * After the common data is copied by super(obj), one branch copies the matching value. For
     * example, a NUMBER source fills only numberValue, and an XML_OBJECT source fills both schema
     * and xmlValue.
     */
    public DataObjectImpl(DataObject obj) throws DataFormatException {
        super(obj);
        this.type = obj.getType();

        if (obj.getType() == DataObject.ObjectType.TEXT) {
            textValue = obj.getText();
        } else if (obj.getType() == DataObject.ObjectType.NUMBER) {
            numberValue = obj.getNumber();
        } else if (obj.getType() == DataObject.ObjectType.DATE) {
            dateValue = obj.getDate();
        } else if (obj.getType() == DataObject.ObjectType.ITEM_LIST) {
            itemListValue = obj.getItemList();
        } else if (obj.getType() == DataObject.ObjectType.URL) {
            urlValue = obj.getURL();
        } else if (obj.getType() == DataObject.ObjectType.EMAIL) {
            emailValue = obj.getEmail();
        } else if (obj.getType() == DataObject.ObjectType.XML_OBJECT) {
            this.schema = obj.getSchema();
            this.xmlValue = obj.getXMLValue();
        } else {
            throw new IllegalArgumentException("The ObjectType " + this.type + " does not exist.");
        }

        // Copied only after a branch succeeds, because the throw above aborts construction first.
        this.taskId = obj.getTaskId();

    }

    @Override
    public DataObject.ObjectType getType() {
        return this.type;
    }

    /**
     * Changing the tag does not move or clear any stored value, so the getter for the new type may
     * return null.
     */
    public void setType(DataObject.ObjectType type) {
        this.type = type;
    }

    @Override
    public String getTaskId() {
        return this.taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void setDate(Date date) throws DataFormatException {
        this.dateValue = date;

    }

    @Override
    public Date getDate() throws DataFormatException {
        return this.dateValue;
    }

    @Override
    public void setNumber(Number number) {
        this.numberValue = number;

    }

    @Override
    public Number getNumber() throws DataFormatException {
        return this.numberValue;
    }

    @Override
    public void setText(String text) throws DataFormatException {
        this.textValue = text;
    }

    @Override
    public String getText() throws DataFormatException {
        return this.textValue;
    }

    public void setEmail(String email) throws DataFormatException {
        this.emailValue = email;
    }

    @Override
    public String getEmail() throws DataFormatException {
        return this.emailValue;
    }

    public void setURL(URL url) throws DataFormatException {
        this.urlValue = url;
    }

    @Override
    public URL getURL() throws DataFormatException {
        return this.urlValue;
    }

    /**
     * Returns null when no URL is set, rather than a string form of it.
     */
    public String getUrlAsString() throws DataFormatException {
        URL url = getURL();
        if (null != url) {
            return url.toString();
        } else {
            return null;
        }
    }

    public void setXMLValue(String xml) throws DataFormatException {
        // Blank or whitespace-only input is stored as null, and other input is trimmed, so "  <a/>
        // " is stored as "<a/>".
        this.xmlValue = StringUtils.trimToNull(xml);
    }

    @Override
    public String getXMLValue() throws DataFormatException {
        return this.xmlValue;
    }

    public void setItemList(List<String> items) throws DataFormatException {
        this.itemListValue = items;
    }

    @Override
    public List<String> getItemList() throws DataFormatException {
        return this.itemListValue;
    }

    public void setSchema(String schema) throws DataFormatException {
        this.schema = schema;
    }

    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    public String toString() {
        return "DataObject: label: " + this.getLabel() + "  ID: " + this.getId();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;   // same java object
        }
        // Two different instances without an id are therefore never equal, even when their fields
        // match.
        if (this.getId() == null) {
            return false;  // doesn't have an id yet
        }
        return super.equals(obj);  // go for real equals
    }

}
