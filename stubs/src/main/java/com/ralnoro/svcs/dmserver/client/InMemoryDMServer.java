// Stand-in for the DM server (the engine that runs data jobs) behind all six client service types: it keeps the job
// files posted to it and answers by one plain rule; it runs no job logic.
package com.ralnoro.svcs.dmserver.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.StreamUtils;

/**
 * In-memory DM server serving all six client service types: declare it as one Spring bean.
 * <p>
 * <b>Objects.</b> Job files posted with {@code postObject} are kept by path (posting to a path already held fails,
 * {@code deleteObject} removes it) and listed by type with {@code queryObjects}. At start-up the server also holds the
 * fixed jobs found on the classpath under {@code dmserver-objects/}: the server path is the path below that folder
 * (e.g. {@code sasmdm/mdm_get_staging_id.ddf}); {@code .ddf} files are data jobs, others process jobs. Other calls
 * find a job by path whatever its type; a path not held fails with "Object Not Found".
 * <p>
 * <b>Job file declarations.</b> A job's parameters are the lines of its file that contain (anywhere in the line, for
 * example inside a comment), in file order:
 * <pre>
 * input-field NAME:TYPE:LENGTH      TYPE is STRING, INTEGER, DATE, BOOLEAN or REAL
 * output-field NAME:TYPE:LENGTH
 * input-variable NAME
 * output-variable NAME
 * output-pairs NAME VALUE           the job answers name/value rows (it reads a record as pairs)
 * </pre>
 * <b>Run rule</b>, the same for every job:
 * <ul>
 * <li>Data job: one output row per input row (with {@code output-pairs}: one per input field of each input row, the
 * field's name in output field NAME and its value in VALUE), with the declared output fields. Each output field
 * takes (names matched without regard to case) the row's non-null value of the input field of that name (or, when
 * the row has no field of that name, of the first one named NAME_<i>suffix</i>, as HIERARCHY_NAME from
 * HIERARCHY_NAME_IN), else the macro of that name, else a fresh value: INTEGER the next number of this server's one
 * counter, DATE the time of the run ({@code yyyy-MM-dd HH:mm:ss}), any other type the empty string.</li>
 * <li>Process service: each declared output variable takes the macro of that name, else the empty string.</li>
 * <li>Process job: the run gets the next number of the counter as its id and is reported COMPLETED.</li>
 * <li>A data job run with no input rows at all (a read by its macros) answers as for one empty input row.</li>
 * </ul>
 * Server address, back level, locale, timeout and credentials are accepted and not used.
 */
public class InMemoryDMServer implements DataJobService, ProcessJobService, ProcessServiceService, JobHistoryService,
        ServerObjectQueryService, ServerObjectService {

    private static final String OBJECTS_FOLDER = "dmserver-objects/";
    private static final String NOT_FOUND = "Object Not Found";
    private static final Pattern FIELD = Pattern.compile("\\b(input|output)-field\\s+([^\\s:]+):([A-Z]+):(\\d+)");
    private static final Pattern VARIABLE = Pattern.compile("\\b(input|output)-variable\\s+(\\S+)");
    private static final Pattern PAIRS = Pattern.compile("\\boutput-pairs\\s+(\\S+)\\s+(\\S+)");

    private final Map<String, Job> jobs = new LinkedHashMap<String, Job>();
    private final Map<String, ProcessJobStatus> runs = new LinkedHashMap<String, ProcessJobStatus>();
    private int counter;

    /**
     * Loads the fixed jobs shipped under {@code dmserver-objects/} on the classpath.
     */
    public InMemoryDMServer() throws IOException {
        for (Resource file : new PathMatchingResourcePatternResolver().getResources("classpath*:" + OBJECTS_FOLDER + "**/*.*")) {
            String url = file.getURL().toString();
            String path = url.substring(url.lastIndexOf(OBJECTS_FOLDER) + OBJECTS_FOLDER.length());
            try (InputStream in = file.getInputStream()) {
                postObject(path, path.endsWith(".ddf") ? ServerObject.Type.DATA_JOB : ServerObject.Type.PROCESS_JOB,
                        StreamUtils.copyToByteArray(in), null, null, 0, null);
            }
        }
    }

    @Override
    public synchronized void postObject(String path, ServerObject.Type type, byte[] contents, URL host, Locale locale,
            int timeout, Credentials credentials) {
        if (jobs.containsKey(path)) {
            throw new IllegalStateException("Object already exists: " + path);
        }
        jobs.put(path, new Job(new ServerObject(path, type), new String(contents, StandardCharsets.UTF_8)));
    }

    @Override
    public synchronized void deleteObject(String path, ServerObject.Type type, URL host, Locale locale, int timeout,
            Credentials credentials) {
        if (job(path).object.getType() != type) {
            throw new IllegalArgumentException(NOT_FOUND);
        }
        jobs.remove(path);
    }

    @Override
    public synchronized Map<ServerObject.Type, List<ServerObject>> queryObjects(ServerObjectQueryOptions options, URL host,
            Locale locale, int timeout, Credentials credentials) {
        Map<ServerObject.Type, List<ServerObject>> result = new EnumMap<ServerObject.Type, List<ServerObject>>(ServerObject.Type.class);
        for (ServerObject.Type type : options.getIncludedTypes()) {
            result.put(type, new ArrayList<ServerObject>());
        }
        for (Job job : jobs.values()) {
            List<ServerObject> objects = result.get(job.object.getType());
            if (objects != null) {
                objects.add(job.object);
            }
        }
        return result;
    }

    @Override
    public synchronized DataJobParameters getDataJobParameters(String path, Map<String, String> macros, String sasBackLevel,
            URL host, Locale locale, int timeout, Credentials credentials) {
        Job job = job(path);
        return new DataJobParameters(new ArrayList<FieldDefinition>(job.inputFields),
                new ArrayList<FieldDefinition>(job.outputFields), new ArrayList<String>(job.inputVariables));
    }

    @Override
    public synchronized RunDataJobResponse runDataJob(String path, List<FieldDefinition> fields, List<DataRow> rows,
            Map<String, String> macros, String sasBackLevel, int flags, URL host, Locale locale, int timeout,
            Credentials credentials) {
        Job job = job(path);
        if (rows == null) {
            rows = Arrays.asList(new DataRow(new ArrayList<String>()));
        }
        List<FieldDefinition> inputFields = (fields != null) ? fields : job.inputFields;
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        List<DataRow> output = new ArrayList<DataRow>();
        List<FieldDefinition> rowFields = (job.pairs != null) ? job.pairs : inputFields;
        List<DataRow> inputRows = new ArrayList<DataRow>();
        for (DataRow row : rows) {
            if (job.pairs == null) {
                inputRows.add(row);
            } else {
                for (int i = 0; i < inputFields.size(); i++) {
                    inputRows.add(new DataRow(Arrays.asList(inputFields.get(i).getName(), row.getValue(i))));
                }
            }
        }
        for (DataRow row : inputRows) {
            List<String> values = new ArrayList<String>();
            for (FieldDefinition field : job.outputFields) {
                String value = inputValue(field.getName(), rowFields, row);
                if (value == null) {
                    value = macro(field.getName(), macros);
                }
                if (value == null) {
                    value = (field.getType() == FieldType.INTEGER) ? Integer.toString(++counter)
                            : (field.getType() == FieldType.DATE) ? now : "";
                }
                values.add(value);
            }
            output.add(new DataRow(values));
        }
        return new RunDataJobResponse(new ArrayList<FieldDefinition>(job.outputFields), output);
    }

    @Override
    public synchronized RunProcessServiceResponse runProcessService(String path, Map<String, String> macros,
            String sasBackLevel, URL host, Locale locale, int timeout, Credentials credentials) {
        Map<String, String> variables = new LinkedHashMap<String, String>();
        for (String name : job(path).outputVariables) {
            String value = macro(name, macros);
            variables.put(name, (value != null) ? value : "");
        }
        return new RunProcessServiceResponse(variables);
    }

    @Override
    public synchronized ProcessServiceParameters getProcessServiceParameters(String path, String sasBackLevel, URL host,
            Locale locale, int timeout, Credentials credentials) {
        Job job = job(path);
        return new ProcessServiceParameters(new ArrayList<String>(job.inputVariables), new ArrayList<String>(job.outputVariables));
    }

    @Override
    public synchronized RunProcessJobResponse runProcessJob(String path, String label, Map<String, String> macros,
            List<?> extra, boolean synchronous, String sasBackLevel, URL host, Locale locale, int timeout,
            Credentials credentials) {
        job(path);
        String id = Integer.toString(++counter);
        runs.put(id, new ProcessJobStatus(ProcessJobStatus.Status.COMPLETED));
        return new RunProcessJobResponse(id);
    }

    @Override
    public synchronized ProcessJobParameters getProcessJobParameters(String path, String sasBackLevel, URL host,
            Locale locale, int timeout, Credentials credentials) {
        Job job = job(path);
        return new ProcessJobParameters(new ArrayList<String>(job.inputVariables), new ArrayList<String>(job.outputVariables));
    }

    /**
     * Every run has already completed, so a known run is left as it is.
     */
    @Override
    public synchronized void terminateJob(String jobId, boolean delayed, String sasBackLevel, URL host, Locale locale,
            int timeout, Credentials credentials) {
        if (!runs.containsKey(jobId)) {
            throw new IllegalArgumentException(NOT_FOUND);
        }
    }

    @Override
    public synchronized List<ProcessJobStatus> queryJobHistoryWithoutMetadata(JobStatusQueryOptions options, URL host,
            Locale locale, int timeout, Credentials credentials) {
        List<ProcessJobStatus> result = new ArrayList<ProcessJobStatus>();
        for (Map.Entry<String, ProcessJobStatus> run : runs.entrySet()) {
            if (options.getJobId() == null || options.getJobId().equals(run.getKey())) {
                result.add(run.getValue());
            }
        }
        return result;
    }

    private Job job(String path) {
        Job job = jobs.get(path);
        if (job == null) {
            throw new IllegalArgumentException(NOT_FOUND);
        }
        return job;
    }

    /** The row's value of the input field named {@code name}, else of the first named {@code name_suffix}, or null. */
    private static String inputValue(String name, List<FieldDefinition> fields, DataRow row) {
        Integer suffixed = null;
        for (int i = 0; i < fields.size() && i < row.getValues().size(); i++) {
            String field = fields.get(i).getName();
            if (name.equalsIgnoreCase(field)) {
                return row.getValue(i);
            }
            if (suffixed == null && field.toUpperCase().startsWith(name.toUpperCase() + "_")) {
                suffixed = i;
            }
        }
        return (suffixed == null) ? null : row.getValue(suffixed);
    }

    /** The macro named {@code name} (any case), or null. */
    private static String macro(String name, Map<String, String> macros) {
        if (macros != null) {
            for (Map.Entry<String, String> macro : macros.entrySet()) {
                if (name.equalsIgnoreCase(macro.getKey())) {
                    return macro.getValue();
                }
            }
        }
        return null;
    }

    /** A held object and the parameters its file declares. */
    private static class Job {
        final ServerObject object;
        final List<FieldDefinition> inputFields = new ArrayList<FieldDefinition>();
        final List<FieldDefinition> outputFields = new ArrayList<FieldDefinition>();
        final List<String> inputVariables = new ArrayList<String>();
        final List<String> outputVariables = new ArrayList<String>();
        /** The name and value fields of a job declaring output-pairs, else null. */
        List<FieldDefinition> pairs;

        Job(ServerObject object, String text) {
            this.object = object;
            for (String line : text.split("\\r?\\n")) {
                Matcher field = FIELD.matcher(line);
                if (field.find()) {
                    ("input".equals(field.group(1)) ? inputFields : outputFields).add(new FieldDefinition(field.group(2),
                            FieldType.valueOf(field.group(3)), Integer.parseInt(field.group(4))));
                }
                Matcher pair = PAIRS.matcher(line);
                if (pair.find()) {
                    pairs = Arrays.asList(new FieldDefinition(pair.group(1), FieldType.STRING, 0),
                            new FieldDefinition(pair.group(2), FieldType.STRING, 0));
                }
                Matcher variable = VARIABLE.matcher(line);
                if (variable.find()) {
                    ("input".equals(variable.group(1)) ? inputVariables : outputVariables).add(variable.group(2));
                }
            }
        }
    }
}
