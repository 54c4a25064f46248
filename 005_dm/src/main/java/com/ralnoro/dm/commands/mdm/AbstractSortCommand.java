package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.mdm.model.PagingCriteria;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.CollectionUtils;
import com.ralnoro.dm.model.util.ObjectUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts a list of objects in place. The list can be dynamically set at
 * runtime.
 * 
 * The sort command can be specialized by providing a {@link Comparator}
 * 
 * 
 */
public abstract class AbstractSortCommand<T> extends AbstractCommand
{

    /**
     * Sort a collection of objects using the specified {@link PagingCriteria}
     * 
     * @param principal
     *            the execution {@link DfxPrincipal}
     * @param currentSort
     *            the {@link PagingCriteria} specifying the sort
     * @param results
     *            the {@link List} of objects to sort
     * @return this command
     * @throws CommandException
     */
    protected AbstractSortCommand<T> execute(DfxPrincipal principal, PagingCriteria currentSort, List<T> results)
            throws CommandException {
        this.currentSort = currentSort;
        this.results = results;
        super.execute(principal);
        return this;
    }

    /**
     * 
     * @return Returns the sorted list.
     */
    public List<T> getResults() {
        return results;
    }

    /**
     * Sort the results.
     */
    @Override
    protected void run() throws CommandException {
        // A null or empty list returns here before currentSort is read, so currentSort may be null
        // only in that case.
        if (CollectionUtils.isEmpty(results)) {
            return;
        }

        // Get comparator
        Comparator<T> comp = getComparator(currentSort.getSortField());

        // Check if the comparison needs to be reversed
        if (null != currentSort.isSortAscending() && !currentSort.isSortAscending()) {
            // A null sort direction is treated as ascending; the comparator is reversed only when
            // descending is explicitly false.
            comp = ObjectUtils.negate(comp);
        }

        // Final sort
        Collections.sort(results, comp);
    }

    /**
     * Subclasses map the sort field name to a comparator and may throw CommandException for a
     * field they don't support.
     */
    protected abstract Comparator<T> getComparator(String sortField) throws CommandException;

    /**
     * Current sort attributes
     */
    protected PagingCriteria currentSort;

    /**
     * {@link List} of {@link T} objects to sort
     */
    protected List<T> results;

}
