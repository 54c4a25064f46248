/*
 * Generates job files for each requested entity type and publishes every generated file to the DM
 * server, recording one outcome per type. execute stores its inputs in fields and then hands the
 * principal to the inherited execute. run first loads all data types into two maps keyed by data
 * type id: one holds a converted type name and the other the raw name. It then asks the generator
 * for file paths per entity type, reads each file and publishes it under its bare file name. A
 * failure while loading data types aborts the command; a failure for one entity type is logged and
 * recorded without stopping the rest.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.DataTypeDAO;
import com.ralnoro.dm.dms.DMServer;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.DataType;
import com.ralnoro.dm.mdm.model.EntityJobs;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.tools.JobGenerator;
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

public class GenerateEntityTypeJobsCommand extends AbstractCommand {

    private DataTypeDAO dataTypeDao;
    private JobGenerator generator;
    private List<EntityType> entityTypes;
    private DMServer dmServer;
    private boolean overwrite;
    private Set<EntityJobs> jobs;

    /**
     * Holds one pair per processed entity type. The second element is null on success, or the
     * failure's localized message otherwise. The list is created with the instance and is only
     * ever appended to.
     */
    private List<Pair<EntityType, String>> results = new ArrayList<Pair<EntityType, String>>();

    /**
     * Generates the requested jobs for each entity type and publishes them
     * to the server.
     **/
    public GenerateEntityTypeJobsCommand execute(DfxPrincipal principal,
                                                 List<EntityType> entityTypes,
                                                 Set<EntityJobs> jobs,
                                                 JobGenerator generator,
                                                 boolean overwrite
                                                 ) throws CommandException {
        // The inputs are kept in fields because run takes no arguments. They are assigned here,
        // before the inherited execute is called.
        this.entityTypes = entityTypes;
        this.generator = generator;
        this.overwrite = overwrite;
        this.jobs = jobs;

        super.execute(principal);
        return this;
    }

    @Override
    protected void run() throws CommandException {
        Map<Integer, String> dataTypeMap = new HashMap<Integer, String>();
        Map<Integer, String> modelTypeMap = new HashMap<Integer, String>();

        try {
            // The data type list is loaded once for the whole command, so every entity type is
            // generated against the same maps.
            List<DataType> dataTypes = dataTypeDao.list( true, 0, Integer.MAX_VALUE, null, true, null);

            for( DataType aDataType : dataTypes) {
                // The two maps share keys but differ in values. For a data type whose datatype is
                // "DATETIME", dataTypeMap gets "DATE" while modelTypeMap keeps "DATETIME".
                dataTypeMap.put(aDataType.getId(), convertDataType( aDataType.getDatatype() ));
                modelTypeMap.put(aDataType.getId(), aDataType.getDatatype());
            }

        } catch( Throwable th ) {
            // Any error while listing data types ends the command here, before any job is
            // generated or published.
            String msg = MessageFormat.format(Messages.msgUnableToPublishEntityType(getDefaultLocale()),
                                              th.getLocalizedMessage());
            throw new CommandException( msg, th );
        }

        for( EntityType entityType : entityTypes ) {
            try {
                String[] generatedJobs = generator.generate(entityType, jobs, dataTypeMap, modelTypeMap);

                for( String aJob : generatedJobs) {
                    byte[] contents = readFile( aJob );

                    // Keeps only the text after the last platform file separator. For example,
                    // "/tmp/gen/job1" on a Unix host gives "job1". A path with no separator gives
                    // lastIndexOf -1, so the substring starts at 0 and the whole path is kept.
                    String fileName = aJob.substring(1 + aJob.lastIndexOf(System.getProperty("file.separator")));
                    dmServer.publishService( getPrincipal(), fileName, contents, overwrite );
                }

                // This line is reached only when every generated file of this type was published.
                // A failure partway through leaves the earlier files published but records the
                // type as failed.
                results.add( new Pair<EntityType, String>( entityType, null ));

            } catch( Throwable th ) {
                // The error is recorded and logged, and the loop moves on to the next entity type.
                results.add( new Pair<EntityType, String>( entityType, th.getLocalizedMessage() ));
                String msg = MessageFormat.format(Messages.msgUnableToPublishEntityType(getDefaultLocale()),
                                                  th.getLocalizedMessage());

                Logger.getLogger(getClass()).log( Level.ERROR, msg, th );
            }
        }

        // Cleanup runs once, after all entity types. If it fails, only a warning is logged, so the
        // recorded results are not lost.
        try {
            //  delete the generator's working directory.
            generator.removeGeneratorDirectory();
        } catch( Throwable th ) {
            Logger.getLogger(getClass()).log( Level.WARN, "Unable to delete generator directory", th );
        }
    }

    /**
     * Reads the whole file into an array sized from File.length(). The loop is needed because a
     * single read may return fewer bytes than asked. For a 10-byte file read as 6 and then 4
     * bytes, offset goes 0, 6, 10 and the loop ends. A read of -1, meaning end of stream, also
     * stops it.
     */
    private byte[] readFile( String fileName ) throws IOException {
        File f = new File(fileName);

        InputStream is = null;
        byte[] bytes = null;

        try {
            is = new FileInputStream(f);

            bytes = new byte[(int)f.length()];

            int offset = 0;
            int numRead = 0;
            while (offset < bytes.length && (numRead=is.read( bytes, offset, bytes.length-offset)) >= 0) {
                offset += numRead;
            }
        } finally {
            // The stream is closed in finally, so it is released even when a read throws.
            if( null != is )
                is.close();
        }

        return bytes;
    }

    /**
     * Maps type names, ignoring case, for the generator's dataTypeMap. LIST, BOOLEAN, URL and TEXT
     * become STRING, FLOAT becomes REAL, and DATETIME becomes DATE. Any other name, including
     * null, is returned unchanged.
     */
    private String convertDataType( String aType ) {

        if( "LIST".equalsIgnoreCase(aType)) return "STRING";
        if( "BOOLEAN".equalsIgnoreCase(aType)) return "STRING";
        if( "FLOAT".equalsIgnoreCase(aType)) return "REAL";
        if( "URL".equalsIgnoreCase(aType)) return "STRING";
        if( "TEXT".equalsIgnoreCase(aType)) return "STRING";
        if( "DATETIME".equalsIgnoreCase(aType)) return "DATE";

        return aType;
    }

    public List<Pair<EntityType, String>> getResults() {
        return results;
    }

    /**
     * run calls dataTypeDao and dmServer directly, so both are set through these setters before
     * execute.
     */
    public void setDataTypeDao(DataTypeDAO dataTypeDao) {
        this.dataTypeDao = dataTypeDao;
    }

    public void setDmServer(DMServer dmServer) {
        this.dmServer = dmServer;
    }
}
