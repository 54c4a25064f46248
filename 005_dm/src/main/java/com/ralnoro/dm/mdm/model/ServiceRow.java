/*
 * One row of service data, with string values keyed by ServiceField over a field definition list
 * and writable through Mutable.
 */
package com.ralnoro.dm.mdm.model;

import java.util.List;

public interface ServiceRow {

    public List<ServiceField> getDefinition();

    public String getValue(ServiceField fld);

    public interface Mutable extends ServiceRow {

        public void setDefinition(List<ServiceField> fields);

        public void setValue(ServiceField fld, String value);
    }
}
