package com.facebook.internal.r0;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.internal.Intrinsics;

// Gatekeepers held per app id, keyed by gatekeeper name.
public final class b_2 {

    private final ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>> a = new ConcurrentHashMap<>();

    public final List<GateKeeper> a(String appId) {
        Intrinsics.checkNotNullParameter(appId, "appId");
        // An unknown app id gives null, not an empty list.
        ConcurrentHashMap appGateKeepers = (ConcurrentHashMap) a.get(appId);
        ArrayList result = null;
        if (appGateKeepers != null) {
            // The result is a new list, so later updates do not change it; order follows the map,
            // not the list that was stored.
            ArrayList values = new ArrayList(appGateKeepers.size());
            Iterator it = appGateKeepers.entrySet().iterator();
            while (it.hasNext()) {
                values.add(((Map.Entry) it.next()).getValue());
            }
            result = values;
        }
        return result;
    }

    public final void b(String appId, List<GateKeeper> gateKeeperList) {
        Intrinsics.checkNotNullParameter(appId, "appId");
        Intrinsics.checkNotNullParameter(gateKeeperList, "gateKeeperList");
        // On duplicate names the later entry wins; for example [a=true, a=false] keeps a=false.
        ConcurrentHashMap keepersByName = new ConcurrentHashMap();
        Iterator it = gateKeeperList.iterator();
        while (it.hasNext()) {
            GateKeeper gateKeeper = (GateKeeper) it.next();
            keepersByName.put(gateKeeper.getName(), gateKeeper);
        }
        // Replaces the whole set for this app id, so names absent from the new list are dropped.
        a.put(appId, keepersByName);
    }
}
