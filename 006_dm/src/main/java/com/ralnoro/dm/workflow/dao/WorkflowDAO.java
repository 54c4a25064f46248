/*
 * Bridges the command layer to three workflow services: the task service for details, claims,
 * starts, stops and transitions; the query service for the full work list; and the definition
 * service for creating and starting workflows and finding a task's definition. Work list methods
 * return WorkListDetails in pairs, a child or current task followed by its root, both labelled
 * with the definition label. Writes first convert caller data into a TaskDataMap. The nested
 * version class orders definitions by major.minor and is reused by WorkflowDefinitionDAO.
 */
package com.ralnoro.dm.workflow.dao;

import com.ralnoro.dm.workflow.model.DataObjectImpl;
import com.ralnoro.dm.workflow.model.DataValueDTO;
import com.ralnoro.dm.workflow.model.TaskImpl;
import com.ralnoro.dm.workflow.model.WorkListDetails;
import com.ralnoro.dm.workflow.model.WorkflowCreateResult;
import com.ralnoro.workflow.framework.client.DataFormatException;
import com.ralnoro.workflow.framework.client.DataObject;
import com.ralnoro.workflow.framework.client.Participant;
import com.ralnoro.workflow.framework.client.ProcessDefinitionInfo;
import com.ralnoro.workflow.framework.client.QueryOptions;
import com.ralnoro.workflow.framework.client.Task;
import com.ralnoro.workflow.framework.client.TaskDataMap;
import com.ralnoro.workflow.framework.client.TaskInfo;
import com.ralnoro.workflow.framework.client.Transition;
import com.ralnoro.workflow.framework.client.WorkflowDefinitionService;
import com.ralnoro.workflow.framework.client.WorkflowServiceException;
import com.ralnoro.workflow.framework.client.WorkflowTaskQueryService;
import com.ralnoro.workflow.framework.client.WorkflowTaskService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Class that communicates with the workflow task, task query and definition services.
 * 
 */
public class WorkflowDAO {

    private WorkflowTaskService workflowTaskService;
    private WorkflowTaskQueryService workflowTaskQueryService;
    private WorkflowDefinitionService workflowDefinitionService;

    /**
     * Queries every task from item 0 with no practical limit, newest start date first. It keeps
     * tasks whose root id is in idList but which are not the root itself. Each match costs three
     * service calls and adds two entries, the task then its root. Example: idList [A] with tasks
     * (B, root A) and (A, root A) yields [B, A]. A root with several children repeats once per
     * child, and so does a repeated id in idList.
     */
    public List<WorkListDetails> getUserTaskWorkList(List<String> idList) throws WorkflowServiceException, DataFormatException {

        QueryOptions options = new QueryOptions();
        options.setOnlyTaggedFlows(false);
        options.setFirstItem(0);
        options.setMaxItems(Integer.MAX_VALUE);
        options.setSortOrder(QueryOptions.SortOrder.START_DATE);
        options.setSortDirection(QueryOptions.SortDirection.DESCENDING);
        Logger.getLogger(getClass()).log(Level.DEBUG, "Retrieving user tasks from workflow");

        List<Task> workList = workflowTaskQueryService.queryWorkListDetails(options, WorkflowTaskQueryService.QueryFilter.NONE, null, null, null);
        List<WorkListDetails> tasks = new ArrayList<>();

        for (int i = 0; i < idList.size(); i++) {
            for (Task item : workList) {
                if (item.getRootId().equals(idList.get(i))) {
                    if (!item.getId().equals(item.getRootId())) {
                        Task task = workflowTaskService.getDetails(item.getId());
                        Task rootTask = workflowTaskService.getDetails(item.getRootId());
                        ProcessDefinitionInfo processDef = workflowDefinitionService.getWorkflowDefinitionbyTaskId(rootTask.getId());
                        tasks.add(new WorkListDetails(new TaskImpl(task), processDef.getLabel()));
                        tasks.add(new WorkListDetails(new TaskImpl(rootTask), processDef.getLabel()));
                    }
                }
            }
        }

        return tasks;
    }
    
    /**
     * Loads the task for each id, then the first STARTED subtask of that task's root. It adds the
     * subtask then the loaded task, labelled with the definition found for the loaded task's id.
     * An id adds nothing when either lookup comes back as an empty TaskImpl.
     */
    public List<WorkListDetails> getWorkList(List<String> workflowIdList) throws WorkflowServiceException, DataFormatException {

    	List<WorkListDetails> tasks = new ArrayList<WorkListDetails>();

        for (int i = 0; i < workflowIdList.size(); i++) {

        	TaskImpl rootTask = getTaskDetails(workflowIdList.get(i));
            TaskImpl task = getCurrentTaskDetails(rootTask.getRootId());

            if (rootTask.getId() != null && rootTask.getId().isEmpty() == false) {
                if (task.getId() != null && task.getId().isEmpty() == false) {
                    ProcessDefinitionInfo processDef = workflowDefinitionService.getWorkflowDefinitionbyTaskId(rootTask.getId());
                    tasks.add(new WorkListDetails(task, processDef.getLabel()));
                    tasks.add(new WorkListDetails(rootTask, processDef.getLabel()));
                }
            }
        }
        
        return tasks;
    }

    /**
     * Creates a workflow from the definition name and title, then reads back the new task and its
     * root to fill taskDetails with a pair whose labels are empty strings. Both entries are added
     * only after both lookups succeed. A WorkflowServiceException there is printed and swallowed,
     * so the result still carries the new id and issueId with an empty list.
     */
    public WorkflowCreateResult createWorkflow(String name, String title, Integer issueId) throws WorkflowServiceException, DataFormatException {

        String id = workflowDefinitionService.createWorkflow(name, title);

        List<WorkListDetails> tasks = new ArrayList<WorkListDetails>();

        try {
            Task task = workflowTaskService.getDetails(id);
            Task rootTask = workflowTaskService.getDetails(task.getRootId());
            tasks.add(new WorkListDetails(new TaskImpl(task), ""));
            tasks.add(new WorkListDetails(new TaskImpl(rootTask), ""));

        } catch (WorkflowServiceException e) {
        	System.out.println("Error fulfilling the request: " + e.getResponseMessage() + " ReturnCode:" + e.getResponseCode());
        }

        WorkflowCreateResult result = new WorkflowCreateResult();
        result.id = id;
        result.issueId = issueId;
        result.taskDetails = tasks;

        return result;
    }

    /**
     * A null taskData starts with an empty map. The returned string is the id passed in, not a
     * value from the service.
     */
    public String startWorkflow(String id, String title, Map<String, Object> taskData) throws WorkflowServiceException, DataFormatException {

        TaskDataMap workflowData = new TaskDataMap();
        if (taskData != null) {
            workflowData.putAll(taskData);
        }

        workflowTaskService.start(id, workflowData);

        return id;
    }

    /**
     * Converts each DataObject into a plain value by its type name: DATE stores getDate, NUMBER
     * stores getNumber, and any other type stores getText. Each value must be a DataObjectImpl or
     * the cast throws ClassCastException.
     */
    public String startIssueWorkflow(String id, Map<String, DataObject> taskData) throws WorkflowServiceException, DataFormatException {

        TaskDataMap taskDataMap = new TaskDataMap();
        if (taskData != null) {
        	for (Map.Entry<String, DataObject> entry : taskData.entrySet()) {
        		DataObjectImpl dataObject = (DataObjectImpl)entry.getValue();
        		
        		if (dataObject.getType().name().equals("DATE"))
                	taskDataMap.put(entry.getKey(), entry.getValue().getDate());
        		else if (dataObject.getType().name().equals("NUMBER"))
        			taskDataMap.put(entry.getKey(), entry.getValue().getNumber());
        		else
        			taskDataMap.put(entry.getKey(), entry.getValue().getText());
            }
        }

        workflowTaskService.start(id, taskDataMap);

        return id;
    }
    
    /**
     * Unlike startIssueWorkflow, this passes the DataObject values unconverted and returns the id
     * the definition service reports.
     */
    public String startWorkflowById2(String id, String title, Map<String, DataObject> taskData) throws WorkflowServiceException, DataFormatException {

        TaskDataMap taskDataMap = new TaskDataMap();
        if (taskData != null) {
            for (Map.Entry<String, DataObject> entry : taskData.entrySet()) {
                taskDataMap.put(entry.getKey(), entry.getValue());
            }
        }

        return workflowDefinitionService.startWorkflowbyId(id, taskDataMap, title);
    }

    public void stopTask(Task task) throws WorkflowServiceException {
        // Claim the task before stopping it
        workflowTaskService.claim(task.getId());
        // Stop runs only if the claim returned normally. A WorkflowServiceException from either
        // call propagates and skips the pause.
        workflowTaskService.stop(task.getId());
        try {
            // Sleep briefly after stopping the task
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Converts each DataValueDTO with asValueObject and claims the task only when no participant
     * holds ACTUAL_OWNER. It then performs the task along the transition's path. An interrupt
     * during the pause ends it early without rethrowing.
     */
    public void performTask(Task task, Transition transition, Map<String, DataValueDTO> taskData) throws WorkflowServiceException, DataFormatException {

        TaskDataMap taskDataMap = new TaskDataMap();
        if (taskData != null) {
            for (Map.Entry<String, DataValueDTO> entry : taskData.entrySet()) {
                taskDataMap.put(entry.getKey(), entry.getValue().asValueObject());
            }
        }

        boolean hasActualOwner = false;

        for (Participant p : task.getParticipants()) {
            if (Participant.WorkflowRole.ACTUAL_OWNER == p.getRole()) {
                hasActualOwner = true;
                break;
            }
        }

        if (!hasActualOwner) {
            workflowTaskService.claim(task.getId());
        }

        workflowTaskService.perform(task.getId(), taskDataMap, transition.getPath());

        try {
            // Sleep briefly after performing the task
            Thread.sleep(3000L);

        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns "NOT_FOUND" when the service has no info for the id, otherwise the state's toString
     * text.
     */
    public String getTaskState(String id) throws WorkflowServiceException {
        TaskInfo info = workflowTaskService.getInfo(id);
        if (info == null) {
            return "NOT_FOUND";
        }
        return info.getState().toString();
    }

    static class ProcessDefinitionInfoVersion implements Comparable<ProcessDefinitionInfoVersion> {
        private int majorVersion;
        private int minorVersion;

        /**
         * Splits at the first dot: "2.10" gives major 2, minor 10, so 2.10 ranks above 2.9. With
         * no dot, indexOf returns -1 and substring throws. "1.2.3" throws NumberFormatException
         * because the minor part "2.3" is not an integer.
         */
        static ProcessDefinitionInfoVersion fromProcessDefinitionInfo(ProcessDefinitionInfo defInfo) {
            String version = defInfo.getVersion();
            ProcessDefinitionInfoVersion infoVersionObj = new ProcessDefinitionInfoVersion();
            infoVersionObj.majorVersion = Integer.parseInt(version.substring(0, version.indexOf('.')));
            infoVersionObj.minorVersion = Integer.parseInt(version.substring(version.indexOf('.') + 1));
            return infoVersionObj;
        }

        /**
         * Compares the major part first and the minor part only on a tie, returning -1, 0 or 1;
         * 2.0 ranks above 1.12.
         */
        @Override
        public int compareTo(ProcessDefinitionInfoVersion o) {
            if (this.majorVersion < o.majorVersion) {
                return -1;
            }

            if (this.majorVersion > o.majorVersion) {
                return 1;
            }

            if (this.minorVersion > o.minorVersion) {
                return 1;
            }

            if (this.minorVersion < o.minorVersion) {
                return -1;
            }

            return 0;
        }
    }

    /**
     * Never returns null: an unknown id yields an empty TaskImpl, so callers test the id for
     * emptiness.
     */
    public TaskImpl getTaskDetails(String taskId) throws WorkflowServiceException, DataFormatException {
        Logger.getLogger(getClass()).log(Level.DEBUG, "Calling WorkflowTaskService.getDetails with id=" + taskId);
        Task task = workflowTaskService.getDetails(taskId);
        return task != null ? new TaskImpl(task) : new TaskImpl();
    }

    /**
     * Returns the first STARTED subtask in the order the subtask map yields them, reloaded with
     * full details, or an empty TaskImpl when none is started.
     */
    public TaskImpl getCurrentTaskDetails(String taskRootId) throws WorkflowServiceException, DataFormatException {
        Task rootTask = getTaskDetails(taskRootId);

        for (TaskInfo subTaskInfo : rootTask.getSubtasks().values()) {
            if (subTaskInfo.getState().equals(TaskInfo.TaskState.STARTED)) {
                Task subTtask = workflowTaskService.getDetails(subTaskInfo.getId());
                return new TaskImpl(subTtask);
            }
        }

        return new TaskImpl();

    }

    public WorkflowTaskService getWorkflowTaskService() {
        return workflowTaskService;
    }

    public void setWorkflowTaskService(WorkflowTaskService workflowTaskService) {
        this.workflowTaskService = workflowTaskService;
    }

    public WorkflowTaskQueryService getWorkflowTaskQueryService() {
        return workflowTaskQueryService;
    }

    public void setWorkflowTaskQueryService(WorkflowTaskQueryService workflowTaskQueryService) {
        this.workflowTaskQueryService = workflowTaskQueryService;
    }

    public WorkflowDefinitionService getWorkflowDefinitionService() {
        return workflowDefinitionService;
    }

    public void setWorkflowDefinitionService(WorkflowDefinitionService workflowDefinitionService) {
        this.workflowDefinitionService = workflowDefinitionService;
    }
}
