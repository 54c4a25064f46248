// Stand-in for the workflow engine client API: a transition as InMemoryWorkflowEngine hands it out.
package com.ralnoro.workflow.framework.client;

/**
 * A transition of a task; ID and path are "/task/transition", the description names the task it
 * leads to (or END).
 */
class InMemoryTransition extends InMemoryItem implements Transition {

    InMemoryTransition(String path, String label, String target) {
        super(path, label, target);
    }

    @Override
    public String getPath() {
        return getId();
    }
}
