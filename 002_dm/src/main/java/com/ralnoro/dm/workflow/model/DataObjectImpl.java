package com.ralnoro.dm.workflow.model;

import com.ralnoro.workflow.framework.client.DataFormatException;
import com.ralnoro.workflow.framework.client.DataObject;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Serializable snapshot of a workflow data object. Only the value field matching the type is
 * filled by the copy constructor; the others stay null.
 */
public class DataObjectImpl extends WorkflowCommonImpl
        implements DataObject, DataValueDTO, Serializable {
    private static final long serialVersionUID = 1L;

    private static final String MISSING_ASSOCIATED_SCHEMA = "Missing associated schema.";
    private static final String ACTUAL_TYPE = " Actual Type: ";
    private static final String EXPECTED_TYPE = "ExpectedType: ";

    private ObjectType type;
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
     * Default constructor
     */
    public DataObjectImpl() {
    }

    /**
     * Copies only the value that belongs to obj's type, so getters for other kinds return null. An
     * unknown or null type throws IllegalArgumentException after the common fields were copied.
     */
    public DataObjectImpl(DataObject obj) throws DataFormatException {
        super(obj);
        this.type = obj.getType();
        if (obj.getType() == DataObject.ObjectType.TEXT) {
            this.textValue = obj.getText();
        }
        else if (obj.getType() == DataObject.ObjectType.NUMBER) {
            this.numberValue = obj.getNumber();
        }
        else if (obj.getType() == DataObject.ObjectType.DATE) {
            this.dateValue = obj.getDate();
        }
        else if (obj.getType() == DataObject.ObjectType.ITEM_LIST) {
            // The list reference is shared with the source object, so later changes to either list
            // show in both.
            this.itemListValue = obj.getItemList();
        }
        else if (obj.getType() == DataObject.ObjectType.URL) {
            this.urlValue = obj.getURL();
        }
        else if (obj.getType() == DataObject.ObjectType.EMAIL) {
            this.emailValue = obj.getEmail();
        }
        else if (obj.getType() == DataObject.ObjectType.XML_OBJECT) {
            // Schema is copied only for XML objects; other types leave it null.
            this.schema = obj.getSchema();
            this.xmlValue = obj.getXMLValue();
        }
        else {
            // this.type was already assigned above, so the message names the unrecognised type, or
            // null.
            throw new IllegalArgumentException(
                    "The ObjectType " + this.type + " does not exist.");
        }
        // Task ID is copied last, after the type check, so it is never set when the type is
        // rejected.
        this.taskId = obj.getTaskId();
    }

    /**
     * @return the data object type.
     */
    @Override
    public ObjectType getType() {
        return this.type;
    }

    /**
     * Changing the type does not clear or convert the stored values, so the old value stays in its
     * own field.
     */
    public void setType(ObjectType type) {
        this.type = type;
    }

    /**
     * @return the ID of the task that contains this data object, null if it
     *         has not been set yet.
     */
    @Override
    public String getTaskId() {
        return this.taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * Sets the date value of the data object.
     *
     * @param date
     *            The new date value.
     */
    public void setDate(Date date) throws DataFormatException {
        this.dateValue = date;
    }

    /**
     * @return the date value of a data object.
     */
    @Override
    public Date getDate() throws DataFormatException {
        return this.dateValue;
    }

    public void setNumber(Number number) {
        this.numberValue = number;
    }

    /**
     * @return the number value of a data object.
     */
    @Override
    public Number getNumber() throws DataFormatException {
        return this.numberValue;
    }

    /**
     * Sets the text value of the data object.
     *
     * @param text
     *            The new text value of the data object object.
     */
    public void setText(String text) throws DataFormatException {
        this.textValue = text;
    }

    /**
     * @return the text value of a data object.
     */
    @Override
    public String getText() throws DataFormatException {
        return this.textValue;
    }

    public void setEmail(String email) throws DataFormatException {
        this.emailValue = email;
    }

    /**
     * @return the email value of a data object.
     */
    @Override
    public String getEmail() throws DataFormatException {
        return this.emailValue;
    }

    /**
     * @param url
     *            set the URL value of a data object.
     */
    public void setURL(URL url) throws DataFormatException {
        this.urlValue = url;
    }

    /**
     * @return the URL value of a data object as a URL
     */
    @Override
    public URL getURL() throws DataFormatException {
        return this.urlValue;
    }

    /**
     * Returns null rather than throwing when no URL is set.
     */
    public String getUrlAsString() throws DataFormatException {
        URL url = this.getURL();
        if (null != url) {
            return url.toString();
        }
        return null;
    }

    /**
     * Same result as getUrlAsString; both names are kept for callers that use either one.
     */
    public String getUrlString() throws DataFormatException {
        return this.getUrlAsString();
    }

    /**
     * Ignores its argument, so a URL can only be set through setURL.
     */
    public void setUrlString(String urlStr) {
        // Noop
    }

    /**
     * Sets the XML value of the data object.
     *
     * @param value
     *            The new XML value of this object
     */
    public void setXMLValue(String value) throws DataFormatException {
        // Blank or whitespace-only input is stored as null, and other input is trimmed; for
        // example "  <a/> " becomes "<a/>".
        this.xmlValue = StringUtils.trimToNull(value);
    }

    /**
     * @return the XML value of the data object.
     */
    @Override
    public String getXMLValue() throws DataFormatException {
        return this.xmlValue;
    }

    public void setItemList(List<String> items) throws DataFormatException {
        this.itemListValue = items;
    }

    /**
     * @return the list of items present in the list type data object.
     */
    @Override
    public List<String> getItemList() throws DataFormatException {
        return this.itemListValue;
    }

    public void setSchema(String schemaLocation) throws DataFormatException {
        this.schema = schemaLocation;
    }

    @Override
    public String getSchema(){
        return this.schema;
    }

    /**
     * Dates, numbers and item lists keep their typed value; every other type is sent as text, read
     * from the field of its type.
     */
    @Override
    public Object asValueObject() throws DataFormatException {
        if (this.type == ObjectType.DATE) {
            return this.getDate();
        }
        if (this.type == ObjectType.NUMBER) {
            return this.getNumber();
        }
        if (this.type == ObjectType.ITEM_LIST) {
            return this.getItemList();
        }
        if (this.type == ObjectType.URL) {
            return this.getUrlAsString();
        }
        if (this.type == ObjectType.EMAIL) {
            return this.getEmail();
        }
        if (this.type == ObjectType.XML_OBJECT) {
            return this.getXMLValue();
        }
        return this.getText();
    }

    @Override
    public String toString() {
        return "DataObject: label: " + this.getLabel() + "  ID: "
                + this.getId();
    }

    /**
     * An object with a null ID equals only itself. Since getId returns "" rather than null, this
     * check never fires, and the inherited rule that a blank ID matches nothing decides instead.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (this.getId() == null) {
            return false;
        }
        return super.equals(obj);
    }
}
