/*
 * Looks up the parameters of one job through an injected ServiceDAO and holds them for the caller.
 * The caller sets the DAO, calls execute with a principal and the job name, then reads getResults.
 * Any lookup failure is logged and rethrown as a CommandException with a localized message.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.ServiceDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.ServiceParameters;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Class GetArchitectJobParametersCommand
 * 
 * 
 */
public class GetArchitectJobParametersCommand extends AbstractCommand {

	private ServiceDAO serviceDao;
	private String fqJobName;
	private ServiceParameters result = null;

	/**
	 * Method execute
	 * 
	 * 
	 * @param principal
	 * @param fqJobName
	 * 
	 * 
	 */
	public GetArchitectJobParametersCommand execute(DfxPrincipal principal, String fqJobName) throws CommandException {
		// Stored before delegating, because run reads this field rather than a parameter.
		this.fqJobName = fqJobName;
		super.execute(principal);
		return this;
	}

	protected void run() throws CommandException {
		try {
			this.result = getServiceDao().getJobParameters(getPrincipal(), fqJobName);
		} catch (Throwable th) {
			final String msg = Messages.msgUnableToRetrieveServiceParameters(fqJobName, this.getDefaultLocale());
			Logger.getLogger(this.getClass()).log(Level.ERROR, msg, th);
			throw new CommandException(msg, th);
		}
	}

	/**
	 * Method getResults
	 * 
	 * 
	 */
	public ServiceParameters getResults() {
		// Null if no lookup has succeeded yet.
		return this.result;
	}

	/**
	 * @return the serviceDao
	 */
	private ServiceDAO getServiceDao() {
		return serviceDao;
	}

	/**
	 * @param serviceDao
	 *            the serviceDao to set
	 */
	public void setServiceDao(ServiceDAO serviceDao) {
		this.serviceDao = serviceDao;
	}

}
