/*
 * Collects the job names known to the DM server into one list of DMSJob entries. Data jobs are
 * tagged "D", batch jobs "B" and process jobs "P". run queries the three kinds in that order and
 * splits each name into a job name and its folder path. Any failure aborts the whole run with a
 * CommandException.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dms.DMServer;
import com.ralnoro.dm.mdm.model.DMSJob;

import java.util.ArrayList;
import java.util.List;

public class GetJobsCommand extends AbstractCommand {

    /**
     * Entries are appended in query order: all data jobs, then batch jobs, then process jobs.
     */
    private List<DMSJob> result = new ArrayList<DMSJob>();
    private DMServer dmServer = null;

    @Override
    protected void run() throws CommandException {
        try {
            List<String> dataJobs = dmServer.getDataJobs(getPrincipal());
            for( String aJobName : dataJobs ) {
                String[] components = parseJobName(aJobName);

                // components[0] is the bare job name and components[1] is the folder path,
                // including its trailing slash.
                result.add( new DMSJob( components[0], components[1], "D" ) );
            }

            List<String> batchJobs= dmServer.getBatchJobs(getPrincipal());
            for( String aJobName : batchJobs ) {
                String[] components = parseJobName(aJobName);

                result.add( new DMSJob( components[0], components[1], "B" ) );
            }

            List<String> processServices = dmServer.getProcessJobs(getPrincipal());
            for( String aJobName : processServices ) {
                String[] components = parseJobName(aJobName);

                result.add( new DMSJob( components[0], components[1], "P" ) );
            }
        } catch( Throwable th ) {
            throw new CommandException(th.getLocalizedMessage(), th );
        }
    }

    /**
     * Normalizes backslashes to forward slashes, then splits at the last slash. For example,
     * "a\b\c" becomes "a/b/c" and yields {"c", "a/b/"}. A name with no slash, such as "c", yields
     * {"c", ""}.
     */
    private String[] parseJobName( String aJobName ) {

        // The regex "\\\\" matches one literal backslash.
        aJobName = aJobName.replaceAll("\\\\", "/");
        int jobNameIdx = aJobName.lastIndexOf('/');

        if( -1 == jobNameIdx ) {
            return new String[] { aJobName, "" };
        }

        return new String[] { aJobName.substring(jobNameIdx+1),
                              aJobName.substring(0, jobNameIdx+1) };
    }

    public List<DMSJob> getResults() {
        return result;
    }

    /**
     * run calls the server directly, so it is set before the command runs.
     */
    public void setDmServer( DMServer aServer ) {
        dmServer = aServer;
    }
}
