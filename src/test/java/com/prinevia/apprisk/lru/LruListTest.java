package com.prinevia.apprisk.lru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LruListTest {

    private static LruEntry entry(String key) {
        return new LruEntry() {
            @Override
            public String key() {
                return key;
            }
        };
    }

    @Test
    public void evictsTheLeastRecentlyUsedEntryWhenFull() {
        LruList list = new LruList(2);
        list.add(entry("a"));
        list.add(entry("b"));
        list.get("a"); // "b" is now the least recently used
        list.add(entry("c"));

        assertTrue(list.contains("a"));
        assertFalse(list.contains("b"));
        assertTrue(list.contains("c"));

        assertTrue(list.update(entry("a"))); // "c" is now the least recently used
        list.add(entry("d"));
        assertFalse(list.contains("c"));
        assertEquals("d", list.get("d").key());
    }

    @Test
    public void addingAStoredKeyAgainReplacesItsEntryWithoutEvicting() {
        LruList list = new LruList(2);
        list.add(entry("a"));
        list.add(entry("b"));
        LruEntry newB = entry("b");
        list.add(newB);

        assertTrue(list.contains("a"));
        assertEquals(newB, list.get("b"));
        list.add(entry("c")); // "a" is the least recently used, and the old "b" is no longer linked
        assertFalse(list.contains("a"));
        assertEquals(newB, list.get("b"));
    }
}
