/*
 * Launches a named job through the service DAO and starts a one-shot watchdog thread. Once the
 * timeout has elapsed, the watchdog asks the status command about the job and calls the kill
 * command if the job still reports RUNNING. execute fills in the role and locale macros, stores
 * the job name, macros and timeout in fields, then hands off to the base command. run reads those
 * fields, so they must be set first. The DAO and the status and kill commands arrive by setters
 * and must be injected before run.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.ServiceDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.StringUtils;
import com.ralnoro.svcs.dmserver.client.ProcessJobStatus;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RunArchitectJobCommand extends AbstractCommand
{
    public static final String MDM_LOCALE_VAR = "MDM_LOCALE";
    public static final String MDM_USER_ROLES_VAR = "MDM_USER_ROLES";

    /**
     * Values captured by execute for run. results later holds whatever runJob returned, and the
     * watchdog passes it to the status and kill commands.
     */
    private String fqJobName;
    private Map<String, String> macros;
    private int timeout;
    private String results;
    private ServiceDAO serviceDao;
    GetArchitectJobStatusCommand statusCmd;
    KillArchitectJobCommand abortCmd;

    public RunArchitectJobCommand execute(final DfxPrincipal aPrincipal, final String aFqJobName, int aTimeout, Map<String, String> aMacros) throws CommandException
    {
        // Substitute the user roles and locale variables with the proper content.
        if (aMacros.containsKey(MDM_USER_ROLES_VAR))
        {
            aMacros.put(MDM_USER_ROLES_VAR, getUserRoles(aPrincipal));
        }

        if (aMacros.containsKey(MDM_LOCALE_VAR))
        {
            // The locale macro always receives this fixed value, whatever the principal's locale.
            aMacros.put(MDM_LOCALE_VAR, "ENUSA");
        }

        fqJobName = aFqJobName;
        macros = aMacros;
        timeout = aTimeout;

        super.execute(aPrincipal);

        return this;
    }

    @Override
    protected void run() throws CommandException
    {
        final DfxPrincipal user = getPrincipal();

        try
        {
            // Kills the job if it is still running once the timeout has elapsed.
            Thread timeoutThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The timeout is in seconds. If the sleep is interrupted, the thread logs
                        // it and still goes on to check the job, and possibly kill it, early.
                        Thread.sleep(timeout * 1000);
                    } catch (InterruptedException x)
                    {
                        Logger.getLogger(getClass()).log(Level.INFO, "Timeout Thread Interrupted");
                    }

                    try
                    {
                        // A failed status query ends the watchdog without any kill attempt.
                        statusCmd.execute(user, results);
                    }
                    catch (CommandException x)
                    {
                        Logger.getLogger(getClass())
                            .log(Level.ERROR, Messages.msgUnableToRetrieveServiceStatus(results, getDefaultLocale()), x);
                        return;
                    }

                    try
                    {
                        ProcessJobStatus.Status runCode = statusCmd.getResults();

                        if (runCode == ProcessJobStatus.Status.RUNNING)
                        {
                            abortCmd.execute(user, results);
                        }
                    }
                    catch (CommandException x)
                    {
                        Logger.getLogger(getClass()).log(Level.ERROR, Messages.msgUnableToKillService(results, getDefaultLocale()), x);
                    }
                }
            });

            results = getServiceDao().runJob(getPrincipal(), fqJobName, macros);
            
            // The watchdog starts only after runJob has returned and results is assigned, so the
            // thread sees that value. If runJob throws, no watchdog runs.
            timeoutThread.start();
        } catch (Throwable th)
        {
            // Any failure, including one from runJob, is logged and rethrown as a CommandException
            // that carries the localized report-failed message.
            String msg = Messages.msgReportFailed(fqJobName, getDefaultLocale());
            Logger.getLogger(getClass()).log(Level.ERROR, msg, th);
            throw new CommandException(msg, th);
        }
    }

    public String getResults()
    {
        return results;
    }

    private ServiceDAO getServiceDao()
    {
        return serviceDao;
    }

    public void setServiceDao(ServiceDAO aDao)
    {
        serviceDao = aDao;
    }

    public void setJobStatusCommand(GetArchitectJobStatusCommand aStatusCmd)
    {
        statusCmd = aStatusCmd;
    }

    public void setKillJobCommand(KillArchitectJobCommand aAbortCmd)
    {
        abortCmd = aAbortCmd;
    }


    /**
     * Return a comma-separated list of the aPrincipal's roles
     * @param aPrincipal
     * @return the principal's groups joined by commas, in upper case
     */
    public String getUserRoles(DfxPrincipal aPrincipal)
    {
        return StringUtils.join(aPrincipal.getGroups(), ",").toUpperCase();
    }
}
