/*
 * Tests that SourceIterator ends at the first null item, whether that is the initial item or a
 * later one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class SourceIteratorTest {
    private int left;

    @Test
    public void nullEndsTheSequence() {
        left = 3;
        // Initial gives 3; each next call lowers left, giving 2, then 1, then null when it reaches
        // 0, so three items come out.
        SourceIterator items = new SourceIterator(new LazyIterable(() -> left, () -> --left == 0 ? null : left));
        List<Object> seen = new ArrayList<>();
        while (items.hasNext()) seen.add(items.next());
        assertEquals(List.of(3, 2, 1), seen);

        SourceIterator empty = new SourceIterator(new LazyIterable(() -> null, () -> 1));
        assertFalse(empty.hasNext());
        assertThrows(NoSuchElementException.class, empty::next);
    }
}
