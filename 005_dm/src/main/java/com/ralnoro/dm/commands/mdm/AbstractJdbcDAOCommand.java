package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.database.Session;
import com.ralnoro.dm.database.Transaction;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.impl.ModelObjectImpl;

/**
 * {@link Command} that operates on an {@link ModelObjectImpl} DB object.
 * 
 */
public abstract class AbstractJdbcDAOCommand<E extends ModelObjectImpl> extends AbstractCommand
{
    /**
     * Tell the transaction to rollback, if it isn't null. This is just so we
     * don't have to check this everywhere.
     * 
     * @param tx
     *            the transaction object
     */
    protected void rollback(Transaction tx)
    {
        if (null != tx) {
            tx.rollback();
        }
    }

    /**
     * Get the {@link DAO} being used in the command.
     * 
     * @return the DAO used by the command
     */
    protected AbstractJdbcDAO<E> getDao()
    {
        return dao;
    }

    /**
     * Set the {@link DAO} used by the command.
     * 
     * @param dao
     *            the DAO used by the command
     */
    public void setDao(AbstractJdbcDAO<E> dao)
    {
        this.dao = dao;
    }

    /**
     * Get the {@link Session} being used in the command.
     * 
     * @return the session used by the command
     */
    protected Session getSession()
    {
        return session;
    }

    private AbstractJdbcDAO<E> dao;

    private Session session;

    /**
     * Execute the command.
     * 
     * @param principal
     *            the current principal running the command
     * @param session
     *            the {@link Session} that contains the DB connection
     * @return the {@link AbstractCommand} that was executed
     * @throws CommandException
     *             on failure
     */
    public AbstractCommand execute(DfxPrincipal principal, Session session) throws CommandException {
        // The session is only set for the length of super.execute, so getSession is usable only
        // from run; afterwards it returns null.
        this.session = session;
        super.execute(principal);
        // This is skipped if execute throws, so the session stays referenced after a failed run.
        this.session = null;
        return this;
    }
}
