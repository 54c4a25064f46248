/*
 * Builds and submits a remediation package. Each item whose key is an entity reference is resolved
 * first. The record is loaded by id and written as a remediation copy by the record DAO. The
 * item's key is then replaced by the key that write returns, and its URL gets a leading slash. The
 * task with its rewritten items goes to the remediation DAO, and the integer it returns becomes
 * the result.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.DataRemediationDAO;
import com.ralnoro.dm.dao.mdm.RecordDAO;
import com.ralnoro.dm.mdm.model.Record;
import com.ralnoro.dm.mdm.model.impl.RecordImpl;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.model.RemediationItem;
import com.ralnoro.dm.remediation.model.RemediationTask;

public class CreateRemediationCommand extends AbstractCommand {
	private RecordDAO entityDAO;
	
	private DataRemediationDAO remediationDAO;
	private EntityTypeDTO entityType;
	
	private RemediationTask task;
	private Integer results;
	
	public CreateRemediationCommand execute(DfxPrincipal principal, RemediationTask task, EntityTypeDTO entityType) throws CommandException {
		this.task = task;
		this.entityType = entityType;
		
		super.execute(principal);
		
		return this;
	}

	@Override
	protected void run() throws CommandException {
		try {
			final String base = "/";
			for (RemediationItem item: task.getItems()) {
				if (item.getKey().startsWith("entity:///")) {
					final String strEntityId = item.getKey().substring("entity:///".length());
					final Integer entityId = Integer.parseInt(strEntityId);
					Record r = entityDAO.getEntityById(getPrincipal(), entityType, entityId, null, getDefaultLocale());
					
					String key = this.entityDAO.writeRemediation(getPrincipal(), (RecordImpl) r, null);
					item.setKey(key);
					item.setUrl(base + item.getUrl());
				}				
			}
			
			results = remediationDAO.createRemediationPackage(this.getPrincipal(), task);
		} catch (Throwable t) {
			throw new CommandException("Unable to create remediation", t);
		}
	}
	
	public Integer getResults() {
		return results;
	}

	// Getters and Setters
	public DataRemediationDAO getRemediationDAO() {
		return remediationDAO;
	}

	public void setRemediationDAO(DataRemediationDAO remediationDAO) {
		this.remediationDAO = remediationDAO;
	}

	public RecordDAO getEntityDAO() {
		return entityDAO;
	}

	public void setEntityDAO(RecordDAO entityDAO) {
		this.entityDAO = entityDAO;
	}
}
