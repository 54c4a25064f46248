/*
 * Asks an injected ServiceDAO for the status of one job by its id and keeps it for the caller. The
 * calls go in this order: setServiceDao, then execute with a principal and job id, then
 * getResults. Failures are logged at error level and rethrown as a CommandException built from the
 * same localized message.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.ServiceDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.svcs.dmserver.client.ProcessJobStatus;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Class GetArchitectJobStatusCommand
 * 
 * 
 */
public class GetArchitectJobStatusCommand extends AbstractCommand {

	private ServiceDAO serviceDao;
	private String jobId;
	/**
	 * Remains null until run gets a status back, and a failed run leaves it unchanged.
	 */
	private ProcessJobStatus.Status result = null;

	/**
	 * Method execute
	 * 
	 * 
	 * @param principal
	 * @param jobId
	 * 
	 * 
	 */
	public GetArchitectJobStatusCommand execute(DfxPrincipal principal, String jobId) throws CommandException {
		this.jobId = jobId;
		super.execute(principal);
		// Returning this lets callers write execute(...).getResults().
		return this;
	}

	protected void run() throws CommandException {
		try {
			this.result = getServiceDao().getJobStatus(getPrincipal(), this.jobId);
		} catch (Throwable th) {
			final String msg = Messages.msgUnableToRetrieveServiceStatus(this.jobId, this.getDefaultLocale());
			Logger.getLogger(this.getClass()).log(Level.ERROR, msg, th);
			throw new CommandException(msg, th);
		}
	}

	/**
	 * Method getResults
	 * 
	 * 
	 */
	public ProcessJobStatus.Status getResults() {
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
