/*
 * Lazily iterates a LazyIterable: the first item comes from source.initial and each later one from
 * the factory in source.holder, and a null result ends the sequence. The state field records
 * whether an item is buffered, so hasNext can be called repeatedly without fetching again, while
 * next hands the buffered item out and marks it used.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class SourceIterator implements Iterator, KMappedMarker {

    // -2: nothing fetched yet, -1: last item handed out, 0: exhausted, 1: item ready
    public int state;
    public Object current;
    public final LazyIterable source;

    public SourceIterator(LazyIterable source) {
        this.source = source;
        this.state = -2;
    }

    public final void advance() {
        if (this.state == -2) {
            current = source.initial.create();
        } else {
            Objects.requireNonNull(current);
            current = ((ItemFactory) source.holder.function).create();
        }
        state = current == null ? 0 : 1;
    }

    @Override
    public final boolean hasNext() {
        if (state < 0) {
            advance();
        }
        return state == 1;
    }

    @Override
    public final Object next() {
        if (state < 0) advance();
        if (state == 0) throw new NoSuchElementException();
        Object local = current;
        Objects.requireNonNull(local);
        // Setting -1 makes the following hasNext or next fetch a fresh item.
        state = -1;
        return local;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
