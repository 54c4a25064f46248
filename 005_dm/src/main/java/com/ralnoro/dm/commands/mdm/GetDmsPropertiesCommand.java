/*
 * Reads the server-wide DmsProperties for the current principal through an injected ServiceDAO and
 * exposes them via getResults. The class declares no execute of its own, so callers use the
 * inherited one. Failures are logged and rethrown as a CommandException.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.ServiceDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.DmsProperties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Class GetDmsPropertiesCommand
 * 
 * 
 */
public class GetDmsPropertiesCommand extends AbstractCommand {

	private ServiceDAO serviceDao;
	private DmsProperties result = null;

	protected void run() throws CommandException {
		try {
			this.result = getServiceDao().getDmsProperties(getPrincipal());
		} catch (Throwable th) {
			// The same localized message goes to the error log and into the CommandException, and
			// the original Throwable is kept as the cause.
			Logger.getLogger(this.getClass()).log(Level.ERROR, Messages.msgUnableToRetrieveServerProperties(this.getDefaultLocale()), th);
			throw new CommandException(Messages.msgUnableToRetrieveServerProperties(this.getDefaultLocale()), th);
		}
	}

	/**
	 * Method getResults
	 * 
	 * 
	 */
	public DmsProperties getResults() {
		// Null until run succeeds.
		return this.result;
	}

	/**
	 * @return the serviceDao
	 */
	private ServiceDAO getServiceDao() {
		return this.serviceDao;
	}

	/**
	 * @param serviceDao
	 *            the serviceDao to set
	 */
	public void setServiceDao(ServiceDAO serviceDao) {
		this.serviceDao = serviceDao;
	}

}
