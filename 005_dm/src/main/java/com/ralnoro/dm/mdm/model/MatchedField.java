/*
 * Pairs a field name with a flag telling whether it matches an entity attribute.
 */
package com.ralnoro.dm.mdm.model;

public class MatchedField {

    public String  field;
    public Boolean matchesEntityAttribute;

    public MatchedField() {
    }

    public MatchedField(String fld, Boolean matches) {
        field = fld;
        matchesEntityAttribute = matches;
    }

}
