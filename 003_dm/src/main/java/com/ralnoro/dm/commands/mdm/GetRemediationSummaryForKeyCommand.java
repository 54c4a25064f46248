package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.DataRemediationDAO;
import com.ralnoro.dm.dao.mdm.RecordDAO;
import com.ralnoro.dm.mdm.model.Record;
import com.ralnoro.dm.mdm.model.RemediationTaskSummary;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.StringUtils;
import com.ralnoro.dm.remediation.model.RemediationItem;
import com.ralnoro.dm.remediation.model.RemediationTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Command to gather remediation tasks for a given record or application key
 */
public class GetRemediationSummaryForKeyCommand extends AbstractCommand {

    private DataRemediationDAO _remediationDAO;
    private RecordDAO entityDao;
    private EntityTypeDTO entityType;
    private String key;
    private String appKey;
    private List<RemediationTaskSummary> results;

    public GetRemediationSummaryForKeyCommand execute(DfxPrincipal principal, EntityTypeDTO type, String key, String appKey) throws CommandException {
        this.entityType = type;
        this.key = key;
        this.appKey = appKey;
        super.execute(principal);
        return this;
    }

    @Override
    protected void run() throws CommandException {
        try {
            // A blank appKey means a lookup by record key. Otherwise appKey is used and key is
            // ignored.
            List<RemediationTask> tasks = StringUtils.isBlank(appKey) ? getRemediationDAO().getIssuesForRecord(getPrincipal(), entityType.getType(), key) : getRemediationDAO().getIssuesForKey(getPrincipal(), entityType.getType(), appKey);
            results = new ArrayList<>();
            for (RemediationTask aTask : tasks) {
                // create the summary proxy
                RemediationTaskSummary summary = new RemediationTaskSummary();
                summary.setTask(aTask);

                // first item is our record
                RemediationItem anItem = (RemediationItem)aTask.getItems().get(0);
                String recordKey = anItem.getKey();
                int recordId = Integer.parseInt(recordKey.substring(1 + recordKey.lastIndexOf('/')));

                // read the record
                Record returnedRecord;
                if (recordKey.startsWith("entity:///")) {
                    // a simple entity in remediation - get it now
                    returnedRecord = entityDao.getEntityById(getPrincipal(), entityType, recordId,null, getDefaultLocale());
                } else {
                    // a container in remediation - assume a single entity
                    returnedRecord = (Record)(entityDao.readRemediation(getPrincipal(), entityType, recordId).get(0));
                }
                summary.setRecord(returnedRecord);

                // set the issues for our entity
                summary.getChildren().addAll(anItem.getIssues());

                // add to list of results
                results.add(summary);
            }
        } catch (Throwable t) {
            Logger.getLogger(getClass()).log(Level.ERROR, "Unable to get issues for key", t);
            // Any failure aborts the whole summary after logging it. Results may then hold a
            // partial list.
            throw new CommandException(t);
        }
    }

    public List<RemediationTaskSummary> getResults() {
        return results;
    }

    /**
     * Get the data remediation DAO used to perform remediation actions
     * 
     * @return the remediationDAO
     */
    public DataRemediationDAO getRemediationDAO() {
        return _remediationDAO;
    }

    /**
     * Set the data remediation DAO used to perform remediation actions
     * 
     * @param remediationDAO the remediationDAO
     */
    public void setRemediationDAO(DataRemediationDAO remediationDAO) {
        this._remediationDAO = remediationDAO;
    }

    /**
     * @return the entityDao
     */
    private RecordDAO getRecordDao() {
        return entityDao;
    }

    /**
     * @param entityDao the entityDao to set
     */
    public void setRecordDao(RecordDAO entityDao) {
        this.entityDao = entityDao;
    }
}
