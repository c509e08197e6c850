package com.facebook.internal.r0;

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
        b_2 cache = new b_2();
        cache.b("app", Arrays.asList(new GateKeeper("a", true), new GateKeeper("b", false), new GateKeeper("a", false)));

        List<GateKeeper> read = cache.a("app");
        assertEquals(new HashSet<>(Arrays.asList(new GateKeeper("a", false), new GateKeeper("b", false))), new HashSet<>(read));
        read.clear();
        assertEquals(2, cache.a("app").size());

        cache.b("app", Collections.singletonList(new GateKeeper("c", true)));
        assertEquals(Collections.singletonList(new GateKeeper("c", true)), cache.a("app"));
        assertNull(cache.a("other app"));
    }
}
