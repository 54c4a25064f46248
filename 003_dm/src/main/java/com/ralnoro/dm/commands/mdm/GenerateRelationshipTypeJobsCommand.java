package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.DataTypeDAO;
import com.ralnoro.dm.dms.DMServer;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.DataType;
import com.ralnoro.dm.mdm.model.RelationshipJobs;
import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.mdm.tools.RelationshipJobGenerator;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Command to generate and publish the jobs for a set of relationship types
 */
public class GenerateRelationshipTypeJobsCommand extends AbstractCommand {

    private DataTypeDAO dataTypeDao;
    private RelationshipJobGenerator generator;
    private List<RelationshipType> relationshipTypes;
    private DMServer dmServer;
    private boolean overwrite;
    private Set<RelationshipJobs> jobs;
    private List<Pair<RelationshipType, String>> results = new ArrayList<>();

    /**
     * Sets the parameters and executes the command. The caller must use
     * {@link #getResults()} to retrieve the results.
     * 
     * @param principal the user or process that is executing the command.
     * @param relationshipTypes the relationshipTypes to be processed.
     * @param jobs the jobs to generate
     * @param generator the generator
     * @param overwrite true if files need to be overwritten
     * @return a reference to this command.
     * @throws CommandException see {@link AbstractCommand#execute(DfxPrincipal)}.
     */
    public GenerateRelationshipTypeJobsCommand execute(DfxPrincipal principal,
            List<RelationshipType> relationshipTypes,
            Set<RelationshipJobs> jobs,
            RelationshipJobGenerator generator,
            boolean overwrite) throws CommandException {
        this.relationshipTypes = relationshipTypes;
        this.generator = generator;
        this.overwrite = overwrite;
        this.jobs = jobs;
        super.execute(principal);
        return this;
    }

    /**
     * Generates and publishes the jobs for each relationship type and stores a
     * {@link Pair} for each relationship type in {@link #results}. The second
     * value of the pair is <code>null</code> on success, otherwise it holds the
     * error description.
     * 
     * @throws CommandException if there is any error processing the command
     */
    @Override
    protected void run() throws CommandException {
        // load all simple types for lookup
        Map<Integer, String> dataTypeMap = new HashMap<>();
        Map<Integer, String> modelTypeMap = new HashMap<>();
        try {
            // Every data type is read in one page so each id can be resolved while jobs are
            // generated.
            List<DataType> dataTypes = dataTypeDao.list(true, 0, Integer.MAX_VALUE, null, true, null);
            for (DataType aDataType : dataTypes) {
                // Two maps are built by id. One holds the job-facing type from convertDataType,
                // the other the hub type unchanged. For example, FLOAT becomes REAL in the first
                // map and stays FLOAT in the second.
                dataTypeMap.put(aDataType.getId(), convertDataType(aDataType.getDatatype()));
                modelTypeMap.put(aDataType.getId(), aDataType.getDatatype());
            }
        } catch (Throwable th) {
            String msg = MessageFormat.format(Messages.msgUnableToPublishEntityType(getDefaultLocale()), th.getLocalizedMessage());
            // If the lookup cannot be built, the whole command fails before any relationship type
            // is touched.
            throw new CommandException(msg, th);
        }
        // iterate over all the specified relationship types to process each relationship type
        for (RelationshipType relType : relationshipTypes) {
            // Each relationship type is handled on its own. A failure is recorded in results and
            // logged, and the loop carries on with the next type.
            try {
                // generate the jobs
                String[] generatedJobs = generator.generate(relType, jobs, dataTypeMap, modelTypeMap);
                // retrieve each generated job and publish it
                for (String aJob : generatedJobs) {
                    // read data from the generated job file
                    byte[] contents = readFile(aJob);
                    // find the file name part
                    String fileName = aJob.substring(1 + aJob.lastIndexOf(System.getProperty("file.separator")));
                    // publish the file to the server
                    dmServer.publishService(getPrincipal(), fileName, contents, overwrite);
                }
                // store the result
                results.add(new Pair<RelationshipType, String>(relType, null));
            } catch (Throwable th) {
                // store the result
                results.add(new Pair<RelationshipType, String>(relType, th.getLocalizedMessage()));
                // This reuses the entity type publish message, applied here to a relationship
                // type.
                String msg = MessageFormat.format(Messages.msgUnableToPublishEntityType(getDefaultLocale()), th.getLocalizedMessage());
                Logger.getLogger(getClass()).log(Level.ERROR, msg, th);
            }
        }
        // delete the generator directory
        try {
            // Cleanup runs after all types, whether they succeeded or failed. A failure here is
            // only logged as a warning, so the results are kept.
            generator.removeGeneratorDirectory();
        } catch (Throwable th) {
            Logger.getLogger(getClass()).log(Level.WARN, "Unable to delete generator directory", th);
        }
    }

    /**
     * Reads the whole file into memory. The buffer is sized from File.length, cast to int, so this
     * assumes files under 2 GB.
     */
    private byte[] readFile(String fileName) throws IOException {
        File f = new File(fileName);
        InputStream is = null;
        byte[] bytes = null;

        try {
            // size the buffer to the file length
            is = new FileInputStream(f);
            bytes = new byte[(int) f.length()];

            // read the data using the input stream
            int offset = 0;
            int numRead = 0;
            // A single read may return fewer bytes than asked for, so the loop repeats until the
            // buffer is full or read returns -1 at end of stream. If the stream ends early, the
            // tail of the array stays zero.
            while (offset < bytes.length
                    && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }
        } finally {
            if (null != is) {
                // The stream is closed even when reading fails. A close failure propagates as an
                // IOException.
                is.close();
            }
        }

        return bytes;
    }

    /**
     * Where the hub datatype does not match the data job datatype, this method
     * maps it to the matching data job datatype. Otherwise it returns the original datatype.
     * 
     * @param aType the hub datatype
     * @return the data job datatype
     */
    private String convertDataType(String aType) {
        // Matching ignores case. Any type that is not listed passes through unchanged, including
        // null.
        if ("LIST".equalsIgnoreCase(aType)) {
            return "STRING";
        } else if ("BOOLEAN".equalsIgnoreCase(aType)) {
            return "STRING";
        } else if ("FLOAT".equalsIgnoreCase(aType)) {
            return "REAL";
        } else if ("URL".equalsIgnoreCase(aType)) {
            return "STRING";
        } else if ("TEXT".equalsIgnoreCase(aType)) {
            return "STRING";
        } else if ("DATETIME".equalsIgnoreCase(aType)) {
            return "DATE";
        } else {
            return aType;
        }
    }

    /**
     * Gets the collection of relationshipTypes for which jobs were generated. For each
     * relationshipType that was successfully processed, a <code>null</code> value is
     * stored in the <code>second</code> property. Otherwise the <code>second</code>
     * property contains the error description.
     * 
     * @return the relationshipTypes processed for publication.
     */
    public List<Pair<RelationshipType, String>> getResults() {
        return results;
    }

    /**
     * Set the data type dao
     * 
     * @param dataTypeDao the dataTypeDao
     */
    public void setDataTypeDao(DataTypeDAO dataTypeDao) {
        this.dataTypeDao = dataTypeDao;
    }

    /**
     *
     * Sets the server used to publish the jobs
     * 
     * @param dmServer the server
     */
    public void setDmServer(DMServer dmServer) {
        this.dmServer = dmServer;
    }
}
