// Stand-in for the workflow engine client API (com.ralnoro.workflow.framework.client), served by
// the in-memory engine InMemoryWorkflowEngine.
package com.ralnoro.workflow.framework.client;

import java.util.Map;

/**
 * Identity, display texts and attributes shared by tasks, transitions and data objects.
 */
public interface WorkflowCommon {

    String getId();

    String getLabel();

    String getDescription();

    String getLabeledEntityIdForName();

    String getLabeledEntityIdForDescription();

    String getResourceBundleKeyForName();

    String getResourceBundleKeyForDescription();

    Map<String, String> getAttributes();
}
