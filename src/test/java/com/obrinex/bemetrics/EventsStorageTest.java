/*
 * Checks that block ids come back in first-save order without duplicates, that read returns events
 * grouped by the given blocks in their order and in save order within each, and that delete drops
 * only the named blocks.
 */
package com.obrinex.bemetrics;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventsStorageTest {

    @Test
    public void readsAndDeletesByOneBlockAndBySeveral() {
        final EventsStorage storage = new EventsStorage(RuntimeEnvironment.getApplication());
        storage.save("a", "1");
        storage.save("b", "2");
        storage.save("a", "3");
        storage.save("c", "4");

        assertEquals(Arrays.asList("a", "b", "c"), storage.readBlocksIds());
        assertEquals(Arrays.asList("1", "3"), storage.read(Collections.singletonList("a")));
        // Block b then block c gives 2, then 4.
        assertEquals(Arrays.asList("2", "4"), storage.read(Arrays.asList("b", "c")));

        storage.delete(Collections.singletonList("a"));
        assertEquals(Arrays.asList("b", "c"), storage.readBlocksIds());
        storage.delete(Arrays.asList("b", "c"));
        assertEquals(Collections.emptyList(), storage.readBlocksIds());
    }
}
