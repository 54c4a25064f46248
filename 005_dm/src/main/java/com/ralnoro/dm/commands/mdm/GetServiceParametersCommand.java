/*
 * Retrieves the parameters of one service job, named by a fully qualified job name, through the
 * service DAO under the current principal. execute stores the name before calling the inherited
 * execute, and run fetches the parameters and keeps them for getResults.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.ServiceDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.ServiceParameters;
import com.ralnoro.dm.model.impl.DfxPrincipal;

public class GetServiceParametersCommand extends AbstractCommand {
    private ServiceDAO serviceDao;
    private String fqJobName;

    /**
     * Stays null until a fetch succeeds.
     */
    private ServiceParameters result = null;

    public GetServiceParametersCommand execute(DfxPrincipal principal,
                                               String fqJobName) throws CommandException {
        this.fqJobName = fqJobName;

        super.execute(principal);
        return this;
    }

    @Override
    protected void run() throws CommandException {

        try {
            result = getServiceDao().getServiceParameters(getPrincipal(), fqJobName);
        }catch (Throwable th) {
            // The localized message is built from the job name, so the error says which job's
            // parameters could not be read; the original error is kept as the cause.
            String msg = Messages.msgUnableToRetrieveServiceParameters( fqJobName, getDefaultLocale());
            throw new CommandException(msg, th);
        }
    }

    public ServiceParameters getResults() {
        return result;
    }

    private ServiceDAO getServiceDao() {
        return serviceDao;
    }

    public void setServiceDao(ServiceDAO serviceDao) {
        this.serviceDao = serviceDao;
    }
}
