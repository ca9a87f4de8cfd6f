package com.ixroto.mobile.api.utilities;

import com.ixroto.mobile.impl.services.call.Call;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * Read view of the active call list. Only the owning service clears it.
 */
public class ImmutableList {

    private final List<Call> list;

    public ImmutableList(List<Call> list) {
        this.list = list;
    }

    public int count() {
        return list.size();
    }

    /**
     * @return the first call, or null when the list is empty
     */
    public Call firstObject() {
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Iterates over a copy, so a call may leave the list while it is being iterated.
     */
    public ListIterator<Call> listIterator() {
        return Collections.unmodifiableList(new java.util.ArrayList<Call>(list)).listIterator();
    }

    /**
     * Empties the underlying list.
     */
    public void clear() {
        list.clear();
    }
}
