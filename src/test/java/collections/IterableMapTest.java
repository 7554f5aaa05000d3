/*
 * Runs each check against both IterableMap and FastIterableMap, built from the same keys in the
 * same order. The checks cover iterators that stay valid while entries are removed and appended,
 * the eldest and newest ends of insertion order, and putIfAbsent keeping the first value. They
 * also cover equality that depends on order while the hash code does not, and FastIterableMap's
 * lookup of the entry before a key.
 */
package collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.junit.Test;

public class IterableMapTest {
    /**
     * Returns one plain map and one fast map, each holding every key mapped to its upper-case form
     * in argument order; callers take [0] when the plain map is enough.
     */
    private static IterableMap[] maps(String... keys) {
        IterableMap[] maps = {new IterableMap(), new FastIterableMap()};
        for (IterableMap m : maps) for (String k : keys) m.putIfAbsent(k, k.toUpperCase());
        return maps;
    }

    /**
     * Drains whatever the iterator has left and collects the entry keys in the order it returns
     * them.
     */
    private static List<Object> keys(Iterator it) {
        List<Object> keys = new ArrayList<>();
        while (it.hasNext()) keys.add(((Entry) it.next()).getKey());
        return keys;
    }

    @Test
    public void iteratorsStepPastRemovedEntries() {
        for (IterableMap m : maps("a", "b", "c", "d")) {
            Iterator up = m.iterator();
            Iterator down = m.descendingIterator();
            assertEquals("a", ((Entry) up.next()).getKey());
            assertEquals("d", ((Entry) down.next()).getKey());
            m.remove("b");
            m.remove("d");
            m.putIfAbsent("e", "E");
            // up already returned a; b and d are removed, and the appended e is beyond its limit,
            // so only c remains.
            assertEquals(List.of("c"), keys(up));      // limit was fixed at creation, then pulled back
            // down returned d first; walking back it skips the removed b and yields c, then a.
            assertEquals(List.of("c", "a"), keys(down));
            // toString follows insertion order: the removed keys are gone and e is last.
            assertEquals("[a=A, c=C, e=E]", m.toString());
        }
    }

    @Test
    public void removalIteratorSeesAppendsAndRemovalOfCurrent() {
        for (IterableMap m : maps("a", "b")) {
            Iterator it = m.removalIterator();
            assertEquals("a", ((Entry) it.next()).getKey());
            m.remove("a");
            m.putIfAbsent("c", "C");
            // Removing the entry just returned does not stop the iterator, and unlike the plain
            // iterator it also reaches the appended c.
            assertEquals(List.of("b", "c"), keys(it));
        }
    }

    @Test
    public void putIfAbsentKeepsFirstValueAndOrderEnds() {
        for (IterableMap m : maps("a", "b", "c")) {
            // An existing key returns its stored value "A" and keeps it; the size stays 3.
            assertEquals("A", m.putIfAbsent("a", "other"));
            assertEquals(3, m.size());
            assertEquals("a", m.eldest().getKey());
            assertEquals("c", m.newest().getKey());
            assertEquals("A", m.remove("a"));
            assertNull(m.remove("a"));
            assertEquals("b", m.eldest().getKey());
            // A removed key counts as absent again: null is returned and the key goes to the
            // newest end with its new value.
            assertNull(m.putIfAbsent("a", "A2"));
            assertEquals("A2", m.newest().getValue());
            IterableMap same = maps("b", "c")[0], reordered = maps("c", "b")[0];
            same.putIfAbsent("a", "A2");
            reordered.putIfAbsent("a", "A2");
            // m now holds b, c, a in that order; same was built in that order, while reordered
            // holds c, b, a with the same entries.
            assertTrue(m.equals(same) && m.hashCode() == reordered.hashCode());
            // Same entries in a different order give an equal hash code but not equality.
            assertFalse(m.equals(reordered));
        }
        FastIterableMap f = (FastIterableMap) maps("a", "b")[1];
        // The previous entry of b is a; once a is removed, b is eldest and has none, so the result
        // is null.
        assertEquals("a", f.getPreviousEntry("b").getKey());
        f.remove("a");
        assertFalse(f.contains("a"));
        assertNull(f.getPreviousEntry("b"));
    }
}
