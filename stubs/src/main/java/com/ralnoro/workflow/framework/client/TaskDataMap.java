// Stand-in for the workflow engine client API (com.ralnoro.workflow.framework.client).
package com.ralnoro.workflow.framework.client;

import java.util.HashMap;

/**
 * Values to write into a workflow's data objects, keyed by data object path ("/Name") or name.
 * A value is a String, Number, Date, List, URL or another DataObject.
 */
public class TaskDataMap extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
