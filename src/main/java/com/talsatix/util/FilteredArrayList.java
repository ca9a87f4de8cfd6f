package com.talsatix.util;

import com.talsatix.ui.Predicate;

import java.util.ArrayList;

/**
 * A list that takes only the items its filter accepts; others are silently left out.
 */
public final class FilteredArrayList<T> extends ArrayList<T> {

    private final Predicate<T> filter;

    public FilteredArrayList(Predicate<T> filter) {
        this.filter = filter;
    }

    @Override
    public boolean add(T item) {
        return filter.test(item) && super.add(item);
    }
}
