/*
 * Base class that gives tool result types a way to look up one column value in a returned DataRow
 * by field name.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.svcs.dmserver.client.DataRow;
import com.ralnoro.svcs.dmserver.client.FieldDefinition;

import java.util.List;

public class AbstractToolResult {
	
    /*
     *  Return the value for a specific attribute/field (column) in the table  
     */
    protected String getFieldValue(String field, List<FieldDefinition> outputFieldDefs, DataRow row){
        
        if(outputFieldDefs!=null){
            for(int i=0; i<outputFieldDefs.size(); i++){
                FieldDefinition fd = outputFieldDefs.get(i);
                if(fd!=null){
                    String fdName = fd.getName();
                    // Names match case-insensitively, and the definition's position i doubles as
                    // the column index in the row. The first match wins, and no match or a null
                    // definition list gives null.
                    if(fdName.equalsIgnoreCase(field)){
                        //we have the match
                        return row.getValue(i);
                    }
                }
            }   
        }
        return null;
    }//method

}
