package com.ralnoro.dm.model.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a longer list of results: the elements from pageStart on, at most pageSize of them,
 * and the size of the whole list.
 */
public class Slice<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<T> items = new ArrayList<T>();
    private int pageStart;
    private int totalSize;

    public Slice() {
    }

    /**
     * @param all the whole list of results
     * @param pageStart the index of the first element of the page
     * @param pageSize the greatest number of elements in the page
     */
    public Slice(List<T> all, int pageStart, int pageSize) {
        // Kept as asked, even when it is negative or past the end; only the start of the copy
        // below is clamped.
        this.pageStart = pageStart;
        this.totalSize = all.size();
        // Clamped into 0..totalSize so that a start past the end gives an empty page instead of an
        // exception. For example, with 10 results, pageStart 8 and pageSize 5, from is 8 and the
        // page holds elements 8 and 9.
        int from = Math.max(0, Math.min(pageStart, totalSize));
        // Copied so the page does not stay a view backed by the whole list and can be serialized
        // on its own.
        items = new ArrayList<T>(all.subList(from, from + Math.min(pageSize, totalSize - from)));
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public int getPageStart() {
        return pageStart;
    }

    public void setPageStart(int pageStart) {
        this.pageStart = pageStart;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }
}
