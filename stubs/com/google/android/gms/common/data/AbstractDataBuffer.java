// Stand-in for Google Play services data buffers: a plain list of results.
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * release here does nothing; Play services frees the underlying data.
 */
public abstract class AbstractDataBuffer<T> implements Iterable<T> {
    private final List<T> items;

    protected AbstractDataBuffer(List<T> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public T get(int position) {
        return items.get(position);
    }

    public void release() {
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
