/*
 * Keeps the latest gatekeeper list for each app id in a two-level concurrent map. setGateKeepers
 * builds a fresh name-to-gatekeeper map and swaps it in with a single put. getGateKeepers copies
 * the values of that map into a new list. An inner map is never changed after it is stored, so a
 * reader always sees either the whole old set for an app id or the whole new one.
 */
package com.facebook.internal.gatekeeper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.internal.Intrinsics;

// Gatekeepers held per app id, keyed by gatekeeper name.
public final class GateKeeperCache {

    /**
     * The outer key is the app id and the inner key is the gatekeeper name.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>> gateKeepers = new ConcurrentHashMap<>();

    public final List<GateKeeper> getGateKeepers(String appId) {
        Intrinsics.checkNotNullParameter(appId, "appId");
        // An unknown app id gives null, not an empty list.
        ConcurrentHashMap<String, GateKeeper> appGateKeepers = gateKeepers.get(appId);
        ArrayList<GateKeeper> result = null;
        if (appGateKeepers != null) {
            // The result is a new list, so later updates do not change it; order follows the map,
            // not the list that was stored.
            result = new ArrayList<>(appGateKeepers.size());
            Iterator<Map.Entry<String, GateKeeper>> it = appGateKeepers.entrySet().iterator();
            while (it.hasNext()) {
                result.add(it.next().getValue());
            }
        }
        return result;
    }

    public final void setGateKeepers(String appId, List<GateKeeper> gateKeeperList) {
        Intrinsics.checkNotNullParameter(appId, "appId");
        Intrinsics.checkNotNullParameter(gateKeeperList, "gateKeeperList");
        // On duplicate names the later entry wins; for example [a=true, a=false] keeps a=false.
        ConcurrentHashMap<String, GateKeeper> keepersByName = new ConcurrentHashMap<>();
        Iterator<GateKeeper> it = gateKeeperList.iterator();
        while (it.hasNext()) {
            GateKeeper gateKeeper = it.next();
            // ConcurrentHashMap accepts no null keys or values, so a null name or a null
            // gatekeeper makes this put throw.
            keepersByName.put(gateKeeper.getName(), gateKeeper);
        }
        // Replaces the whole set for this app id, so names absent from the new list are dropped.
        gateKeepers.put(appId, keepersByName);
    }
}
