/*
 * Terminates a job through an injected ServiceDAO on behalf of a principal, turning any failure
 * into a logged CommandException. Set the DAO first, then call execute.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.ServiceDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class KillArchitectJobCommand  extends AbstractCommand {

	private ServiceDAO serviceDao;
	private String jobId;

	public KillArchitectJobCommand execute(DfxPrincipal principal, String jobId) throws CommandException {

		// Stored before super.execute so that run reads this call's job id.
		this.jobId = jobId;
		super.execute(principal);
		return this;
	}

	@Override
	protected void run() throws CommandException {

		try {
			getServiceDao().terminateJob(getPrincipal(), jobId);
		}
		catch (Throwable th) {
			String msg = Messages.msgUnableToKillService(jobId, getDefaultLocale());
			Logger.getLogger(getClass()).log(Level.ERROR, msg, th);
			throw new CommandException(msg, th);
		}
	}

	public String getResults() {
		// Terminating a job produces no result.
		return null;
	}

	private ServiceDAO getServiceDao() {
		return serviceDao;
	}

	public void setServiceDao(ServiceDAO serviceDao) {
		this.serviceDao = serviceDao;
	}
}
