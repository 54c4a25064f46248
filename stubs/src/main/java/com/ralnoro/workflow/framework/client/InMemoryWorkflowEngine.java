// Stand-in for the workflow engine behind the client API (com.ralnoro.workflow.framework.client):
// a small in-memory engine. Definitions come from workflow-definitions.txt next to this class on
// the class path; workflows live in memory only and are gone after a restart.
package com.ralnoro.workflow.framework.client;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Task, task query and definition services over workflows kept in memory.
 * <p>
 * A workflow is a root task (labelled with its definition) holding the workflow's data objects
 * and one subtask per definition task it has reached. createWorkflow makes the root and its first
 * subtask, both UNSTARTED; start on the root starts both. perform finishes a started subtask and
 * starts the task its transition leads to, or finishes the root at END; stop terminates the whole
 * workflow. claim makes the signed-in user (Spring Security) the owner. The work list is every
 * started task.
 */
public class InMemoryWorkflowEngine implements WorkflowTaskService, WorkflowTaskQueryService,
        WorkflowDefinitionService {

    /** Class path resource, next to this class, that holds the workflow definitions. */
    public static final String DEFINITIONS = "workflow-definitions.txt";

    /** Transition target that finishes the workflow. */
    private static final String END = "END";

    private final List<Definition> definitions = new ArrayList<Definition>();
    private final Map<String, Node> tasks = new HashMap<String, Node>();

    public InMemoryWorkflowEngine() throws IOException {
        try (InputStream in = InMemoryWorkflowEngine.class.getResourceAsStream(DEFINITIONS)) {
            if (in == null) {
                throw new FileNotFoundException(DEFINITIONS);
            }
            read(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        }
    }

    /** A workflow definition: its data objects and its tasks, the first being where it starts. */
    static final class Definition {
        final ProcessDefinitionInfo info;
        final String description;
        final Map<String, InMemoryDataObject> data = new LinkedHashMap<String, InMemoryDataObject>();
        final Map<String, TaskDef> tasks = new LinkedHashMap<String, TaskDef>();

        Definition(ProcessDefinitionInfo info, String description) {
            this.info = info;
            this.description = description;
        }
    }

    /** A task of a definition: its potential owners and its transitions (label to next task or END). */
    static final class TaskDef {
        final String name;
        final String description;
        final Set<Participant> owners = new LinkedHashSet<Participant>();
        final Map<String, String> transitions = new LinkedHashMap<String, String>();

        TaskDef(String name, String description) {
            this.name = name;
            this.description = description;
        }

        String path(String transition) {
            return "/" + name + "/" + transition;
        }
    }

    /** A task of a running workflow; the root has no TaskDef and holds the data and subtasks. */
    static final class Node {
        final String id = UUID.randomUUID().toString();
        final Definition definition;
        final TaskDef task;
        final Node root;
        final String title;
        final Map<String, InMemoryDataObject> data = new LinkedHashMap<String, InMemoryDataObject>();
        final Map<String, Node> subtasks = new LinkedHashMap<String, Node>();
        TaskInfo.TaskState state = TaskInfo.TaskState.UNSTARTED;
        Date started;
        Date ended;
        String owner;

        Node(Definition definition, TaskDef task, Node root, String title) {
            this.definition = definition;
            this.task = task;
            this.root = root == null ? this : root;
            this.title = title;
        }

        String label() {
            return task == null ? definition.info.getLabel() : task.name;
        }

        String description() {
            return task == null ? definition.description : task.description;
        }
    }

    /** Reads the "keyword|field|..." lines described at the top of the definitions file. */
    private void read(BufferedReader in) throws IOException {
        Definition definition = null;
        TaskDef task = null;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] f = line.trim().split("\\s*\\|\\s*");
            try {
                if (f[0].equals("workflow")) {
                    definition = new Definition(new ProcessDefinitionInfo(f[1], f[2], f[3]), f.length > 4 ? f[4] : "");
                    definitions.add(definition);
                } else if (f[0].equals("data")) {
                    InMemoryDataObject data = new InMemoryDataObject(f[1], DataObject.ObjectType.valueOf(f[2]), null);
                    data.assign(f.length > 3 ? f[3] : null);
                    definition.data.put(data.getId(), data);
                } else if (f[0].equals("task")) {
                    task = new TaskDef(f[1], f.length > 2 ? f[2] : "");
                    definition.tasks.put(task.name, task);
                } else if (f[0].equals("owner")) {
                    task.owners.add(new Participant(f[2], Participant.ParticipantType.valueOf(f[1]),
                            Participant.WorkflowRole.POTENTIAL_OWNER));
                } else if (f[0].equals("go")) {
                    task.transitions.put(f[1], f[2]);
                } else if (!f[0].isEmpty() && !f[0].startsWith("#")) {
                    throw new IllegalArgumentException("unknown entry " + f[0]);
                }
            } catch (RuntimeException | DataFormatException e) {
                throw new IOException("Bad line in " + DEFINITIONS + ": " + line, e);
            }
        }
        for (Definition d : definitions) {
            if (d.tasks.isEmpty()) {
                throw new IOException("Workflow " + d.info.getLabel() + " in " + DEFINITIONS + " has no task");
            }
            for (TaskDef t : d.tasks.values()) {
                for (String target : t.transitions.values()) {
                    if (!END.equals(target) && !d.tasks.containsKey(target)) {
                        throw new IOException("Task " + t.name + " in " + DEFINITIONS + " leads to unknown task " + target);
                    }
                }
            }
        }
    }

    @Override
    public synchronized String createWorkflow(String definition, String title) throws WorkflowServiceException {
        Definition found = null;
        for (Definition d : definitions) {
            if (d.info.getId().equals(definition)) {
                found = d;
                break;
            }
            if (d.info.getLabel().equals(definition) && (found == null || compareVersions(d, found) > 0)) {
                found = d;
            }
        }
        if (found == null) {
            throw new WorkflowServiceException("No workflow definition " + definition, 404);
        }
        Node root = node(found, null, null, title);
        for (InMemoryDataObject data : found.data.values()) {
            root.data.put(data.getId(), data.copy(root.id));
        }
        node(found, found.tasks.values().iterator().next(), root, title);
        return root.id;
    }

    @Override
    public synchronized String startWorkflowbyId(String definition, TaskDataMap data, String title)
            throws WorkflowServiceException {
        String id = createWorkflow(definition, title);
        start(id, data);
        return id;
    }

    @Override
    public synchronized ProcessDefinitionInfo getWorkflowDefinitionbyTaskId(String taskId) throws WorkflowServiceException {
        return find(taskId).definition.info;
    }

    @Override
    public Set<ProcessDefinitionInfo> getWorkflowDefinitions(QueryOptions options) {
        List<ProcessDefinitionInfo> infos = new ArrayList<ProcessDefinitionInfo>();
        for (Definition d : definitions) {
            infos.add(d.info);
        }
        return new LinkedHashSet<ProcessDefinitionInfo>(page(infos, options));
    }

    @Override
    public synchronized Task getDetails(String taskId) {
        Node node = tasks.get(taskId);
        return node == null ? null : new InMemoryTask(node);
    }

    @Override
    public synchronized TaskInfo getInfo(String taskId) {
        Node node = tasks.get(taskId);
        return node == null ? null : new InMemoryTaskInfo(node);
    }

    /** Starts a workflow: the root, with the given data, and its first task. */
    @Override
    public synchronized void start(String taskId, TaskDataMap data) throws WorkflowServiceException {
        Node root = find(taskId);
        if (root != root.root || root.state != TaskInfo.TaskState.UNSTARTED) {
            throw refused(root, "start");
        }
        write(root, data);
        begin(root);
        root.owner = currentUser();
        for (Node subtask : root.subtasks.values()) {
            begin(subtask);
        }
    }

    @Override
    public synchronized void claim(String taskId) throws WorkflowServiceException {
        Node task = find(taskId);
        String user = currentUser();
        if (task.state != TaskInfo.TaskState.STARTED) {
            throw refused(task, "claim");
        }
        if (user == null) {
            throw new WorkflowServiceException("No signed-in user to claim task " + taskId, 401);
        }
        if (task.owner != null && !task.owner.equals(user)) {
            throw new WorkflowServiceException("Task " + taskId + " is claimed by " + task.owner, 409);
        }
        task.owner = user;
    }

    @Override
    public synchronized void stop(String taskId) throws WorkflowServiceException {
        Node root = find(taskId).root;
        if (root.state == TaskInfo.TaskState.FINISHED || root.state == TaskInfo.TaskState.TERMINATED) {
            throw refused(root, "stop");
        }
        end(root, TaskInfo.TaskState.TERMINATED);
        for (Node subtask : root.subtasks.values()) {
            if (subtask.state == TaskInfo.TaskState.STARTED || subtask.state == TaskInfo.TaskState.UNSTARTED) {
                end(subtask, TaskInfo.TaskState.TERMINATED);
            }
        }
    }

    @Override
    public synchronized void perform(String taskId, TaskDataMap data, String transitionPath) throws WorkflowServiceException {
        Node task = find(taskId);
        if (task.task == null || task.state != TaskInfo.TaskState.STARTED) {
            throw refused(task, "perform");
        }
        String next = null;
        for (Map.Entry<String, String> transition : task.task.transitions.entrySet()) {
            if (task.task.path(transition.getKey()).equals(transitionPath)) {
                next = transition.getValue();
            }
        }
        if (next == null) {
            throw new WorkflowServiceException("Task " + task.label() + " has no transition " + transitionPath, 404);
        }
        write(task.root, data);
        if (task.owner == null) {
            task.owner = currentUser();
        }
        end(task, TaskInfo.TaskState.FINISHED);
        // The workflow belongs to whoever did its latest task.
        if (task.owner != null) {
            task.root.owner = task.owner;
        }
        if (END.equals(next)) {
            end(task.root, TaskInfo.TaskState.FINISHED);
        } else {
            Node nextTask = task.root.subtasks.get(next);
            begin(nextTask != null ? nextTask : node(task.definition, task.definition.tasks.get(next), task.root, task.title));
        }
    }

    /** Every started task, optionally only those with a participant of the given name, type and role. */
    @Override
    public synchronized List<Task> queryWorkListDetails(QueryOptions options, QueryFilter filter, String participantName,
            Participant.ParticipantType participantType, Participant.WorkflowRole role) {
        List<Task> work = new ArrayList<Task>();
        for (Node node : tasks.values()) {
            if (node.state == TaskInfo.TaskState.STARTED) {
                Task task = new InMemoryTask(node);
                boolean wanted = participantName == null && participantType == null && role == null;
                for (Participant p : task.getParticipants()) {
                    wanted |= (participantName == null || participantName.equals(p.getName()))
                            && (participantType == null || participantType == p.getType())
                            && (role == null || role == p.getRole());
                }
                if (wanted) {
                    work.add(task);
                }
            }
        }
        Comparator<Task> byStart = Comparator.comparing(Task::getStartDate);
        work.sort(options.getSortDirection() == QueryOptions.SortDirection.DESCENDING ? byStart.reversed() : byStart);
        return page(work, options);
    }

    private Node node(Definition definition, TaskDef task, Node root, String title) {
        Node node = new Node(definition, task, root, title);
        tasks.put(node.id, node);
        if (task != null) {
            root.subtasks.put(task.name, node);
        }
        return node;
    }

    private Node find(String taskId) throws WorkflowServiceException {
        Node node = tasks.get(taskId);
        if (node == null) {
            throw new WorkflowServiceException("No task " + taskId, 404);
        }
        return node;
    }

    private static void begin(Node node) {
        node.state = TaskInfo.TaskState.STARTED;
        node.started = new Date();
        node.ended = null;
        if (node.task != null) {
            node.owner = null;
        }
    }

    private static void end(Node node, TaskInfo.TaskState state) {
        node.state = state;
        node.ended = new Date();
    }

    private static WorkflowServiceException refused(Node node, String action) {
        return new WorkflowServiceException("Cannot " + action + " " + node.label() + " (" + node.id + ") in state "
                + node.state, 409);
    }

    /** Writes the values into the workflow's data objects, named by path ("/Name") or name. */
    private void write(Node root, TaskDataMap data) throws WorkflowServiceException {
        if (data == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            InMemoryDataObject target = root.data.get(key != null && !key.startsWith("/") ? "/" + key : key);
            if (target == null) {
                Logger.getLogger(getClass()).debug("Workflow " + root.label() + " has no data object " + key);
                continue;
            }
            try {
                target.assign(entry.getValue());
            } catch (DataFormatException e) {
                throw new WorkflowServiceException(e.getMessage(), 400);
            }
        }
    }

    private static String currentUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication == null || !authentication.isAuthenticated() ? null : authentication.getName();
    }

    private static int compareVersions(Definition a, Definition b) {
        String[] x = a.info.getVersion().split("\\.");
        String[] y = b.info.getVersion().split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(x.length, y.length);
    }

    private static <T> List<T> page(List<T> items, QueryOptions options) {
        int from = Math.min(Math.max(options.getFirstItem(), 0), items.size());
        int to = from + Math.min(Math.max(options.getMaxItems(), 0), items.size() - from);
        return new ArrayList<T>(items.subList(from, to));
    }
}
