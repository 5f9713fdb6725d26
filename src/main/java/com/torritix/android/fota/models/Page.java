package com.torritix.android.fota.models;

import java.util.Iterator;
import java.util.List;

/**
 * Represents a List of objects split into pages, where each page is a subset of the entire list of objects
 */
public class Page<T> implements Iterable<T> {

    /**
     * current page index
     */
    private long currentPage;

    /**
     * elements per page
     */
    private int elementsPerPage;

    /**
     * The records for this specific page
     */
    private List<T> records;

    /**
     * Total amount of results
     */
    private long totalElements;

    /**
     * Total amount of pages
     */
    private long totalPages;

    public long getCurrentPage() {
        return currentPage;
    }

    public int getElementsPerPage() {
        return elementsPerPage;
    }

    public List<T> getRecords() {
        return records;
    }

    public long getTotalElements() {
        return totalElements;
    }

    public long getTotalPages() {
        return totalPages;
    }

    /**
     * Treats a null record list the same as an empty one.
     */
    public boolean isEmpty() {
        return records == null || records.isEmpty();
    }

    /**
     * Unlike isEmpty, this does not guard against null, so iterating a page whose records were
     * never set throws NullPointerException.
     */
    @Override
    public Iterator<T> iterator() {
        return records.iterator();
    }

    public void setCurrentPage(final long currentPage) {
        this.currentPage = currentPage;
    }

    public void setElementsPerPage(final int elementsPerPage) {
        this.elementsPerPage = elementsPerPage;
    }

    public void setRecords(final List<T> records) {
        this.records = records;
    }

    public void setTotalElements(final long totalElements) {
        this.totalElements = totalElements;
    }

    public void setTotalPages(final long totalPages) {
        this.totalPages = totalPages;
    }

    @Override
    public String toString() {
        return "Page [currentPage=" + currentPage + ", elementsPerPage=" + elementsPerPage + ", records=" + records
                + ", totalElements=" + totalElements + ", totalPages=" + totalPages + "]";
    }
}
