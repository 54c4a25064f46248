// Stand-in for the workflow engine client API (com.ralnoro.workflow.framework.client).
package com.ralnoro.workflow.framework.client;

/**
 * Paging and sorting of a query. By default every item, oldest start date first.
 */
public class QueryOptions {

    /** What results are sorted by. */
    public enum SortOrder {
        START_DATE
    }

    /** Direction of the sort. */
    public enum SortDirection {
        ASCENDING, DESCENDING
    }

    private boolean onlyTaggedFlows;
    private int firstItem;
    private int maxItems = Integer.MAX_VALUE;
    private SortOrder sortOrder = SortOrder.START_DATE;
    private SortDirection sortDirection = SortDirection.ASCENDING;

    /** The in-memory engine tags no workflows, so this flag narrows nothing there. */
    public void setOnlyTaggedFlows(boolean onlyTaggedFlows) {
        this.onlyTaggedFlows = onlyTaggedFlows;
    }

    public int getFirstItem() {
        return firstItem;
    }

    public void setFirstItem(int firstItem) {
        this.firstItem = firstItem;
    }

    public int getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public SortDirection getSortDirection() {
        return sortDirection;
    }

    public void setSortDirection(SortDirection sortDirection) {
        this.sortDirection = sortDirection;
    }
}
