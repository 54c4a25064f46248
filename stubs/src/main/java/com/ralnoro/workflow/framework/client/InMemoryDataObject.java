// Stand-in for the workflow engine client API: a data object of InMemoryWorkflowEngine.
package com.ralnoro.workflow.framework.client;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A named, typed value of a workflow; ID and path are "/Name". Reading or writing it as another
 * type throws DataFormatException. The engine keeps no XML schemas, so getSchema is null.
 */
class InMemoryDataObject extends InMemoryItem implements DataObject {

    private final ObjectType type;
    private final String taskId;
    private Object value;

    InMemoryDataObject(String name, ObjectType type, String taskId) {
        super("/" + name, name, "");
        this.type = type;
        this.taskId = taskId;
    }

    /** @return a copy of this object as read from the given task. */
    InMemoryDataObject copy(String forTaskId) {
        InMemoryDataObject copy = new InMemoryDataObject(getLabel(), type, forTaskId);
        if (value instanceof Date) {
            copy.value = new Date(((Date) value).getTime());
        } else if (value instanceof List) {
            copy.value = new ArrayList<Object>((List<?>) value);
        } else {
            copy.value = value;
        }
        return copy;
    }

    /**
     * Stores a value given in any form: a value of this type, another data object's value, or text
     * (numbers, dates as yyyy-MM-dd or ISO date-time, URLs, comma separated item lists; blank text
     * clears a non-text value).
     */
    void assign(Object newValue) throws DataFormatException {
        Object v = newValue instanceof DataObject ? valueOf((DataObject) newValue) : newValue;
        String s = v instanceof String ? ((String) v).trim() : null;
        try {
            if (v == null || type == ObjectType.TEXT || type == ObjectType.EMAIL || type == ObjectType.XML_OBJECT) {
                value = v == null ? null : v.toString();
            } else if (s != null && s.isEmpty()) {
                value = type == ObjectType.ITEM_LIST ? new ArrayList<String>() : null;
            } else if (type == ObjectType.NUMBER) {
                value = s != null ? new BigDecimal(s) : (Number) v;
            } else if (type == ObjectType.DATE) {
                value = s == null ? (Date) v : Date.from(s.length() == 10
                        ? LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant()
                        : OffsetDateTime.parse(s).toInstant());
            } else if (type == ObjectType.URL) {
                value = s != null ? new URL(s) : (URL) v;
            } else {
                List<String> items = new ArrayList<String>();
                for (Object item : s != null ? Arrays.asList(s.split("\\s*,\\s*")) : (List<?>) v) {
                    items.add(String.valueOf(item));
                }
                value = items;
            }
        } catch (RuntimeException | MalformedURLException e) {
            throw new DataFormatException("Value '" + v + "' does not fit data object " + getLabel() + " of type " + type);
        }
    }

    private static Object valueOf(DataObject data) throws DataFormatException {
        switch (data.getType()) {
        case NUMBER:
            return data.getNumber();
        case DATE:
            return data.getDate();
        case ITEM_LIST:
            return data.getItemList();
        case URL:
            return data.getURL();
        case EMAIL:
            return data.getEmail();
        case XML_OBJECT:
            return data.getXMLValue();
        default:
            return data.getText();
        }
    }

    /** @return the value, when this object has the wanted type. */
    private Object check(ObjectType wanted) throws DataFormatException {
        if (type != wanted) {
            throw new DataFormatException("Data object " + getLabel() + " is " + type + ", not " + wanted);
        }
        return value;
    }

    @Override
    public ObjectType getType() {
        return type;
    }

    @Override
    public String getTaskId() {
        return taskId;
    }

    @Override
    public String getText() throws DataFormatException {
        return (String) check(ObjectType.TEXT);
    }

    @Override
    public void setText(String text) throws DataFormatException {
        check(ObjectType.TEXT);
        value = text;
    }

    @Override
    public Number getNumber() throws DataFormatException {
        return (Number) check(ObjectType.NUMBER);
    }

    @Override
    public void setNumber(Number number) throws DataFormatException {
        check(ObjectType.NUMBER);
        value = number;
    }

    @Override
    public Date getDate() throws DataFormatException {
        return (Date) check(ObjectType.DATE);
    }

    @Override
    public void setDate(Date date) throws DataFormatException {
        check(ObjectType.DATE);
        value = date;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getItemList() throws DataFormatException {
        return (List<String>) check(ObjectType.ITEM_LIST);
    }

    @Override
    public URL getURL() throws DataFormatException {
        return (URL) check(ObjectType.URL);
    }

    @Override
    public String getEmail() throws DataFormatException {
        return (String) check(ObjectType.EMAIL);
    }

    @Override
    public String getXMLValue() throws DataFormatException {
        return (String) check(ObjectType.XML_OBJECT);
    }

    @Override
    public String getSchema() {
        return null;
    }
}
