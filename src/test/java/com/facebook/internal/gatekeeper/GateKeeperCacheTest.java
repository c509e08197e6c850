/*
 * Checks how GateKeeperCache stores, replaces and hands out each app's gatekeepers, and that an
 * app never set reads as null.
 */
package com.facebook.internal.gatekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class GateKeeperCacheTest {
    @Test
    public void storesEachAppsGateKeepersByName() {
        GateKeeperCache cache = new GateKeeperCache();
        // Two entries are named a: the later one, with false, is kept, so the read below holds a
        // as false and b as false.
        cache.setGateKeepers("app", Arrays.asList(new GateKeeper("a", true), new GateKeeper("b", false), new GateKeeper("a", false)));

        List<GateKeeper> read = cache.getGateKeepers("app");
        assertEquals(new HashSet<>(Arrays.asList(new GateKeeper("a", false), new GateKeeper("b", false))), new HashSet<>(read));
        // Clearing the returned list leaves the cache's two entries in place, so a read gives a
        // list the cache does not share.
        read.clear();
        assertEquals(2, cache.getGateKeepers("app").size());

        cache.setGateKeepers("app", Collections.singletonList(new GateKeeper("c", true)));
        assertEquals(Collections.singletonList(new GateKeeper("c", true)), cache.getGateKeepers("app"));
        assertNull(cache.getGateKeepers("other app"));
    }
}
