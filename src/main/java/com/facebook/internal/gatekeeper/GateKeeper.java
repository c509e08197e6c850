/*
 * Immutable value that pairs a name with a boolean. Equality, hash and string form all come from
 * both fields, so two instances with the same name and value behave as one key in maps and sets.
 */
package com.facebook.internal.gatekeeper;

import kotlin.jvm.internal.Intrinsics;

public final class GateKeeper {

    private final String name;

    private final boolean value;

    public GateKeeper(String name, boolean value) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return name;
    }

    public final boolean getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GateKeeper)) {
            return false;
        }
        GateKeeper other = (GateKeeper) obj;
        // Both fields must match, so the same name with different values gives unequal objects.
        return Intrinsics.areEqual(name, other.name) && value == other.value;
    }

    @Override
    public int hashCode() {
        // Example: name "a" (hash 97) with true gives 97*31+1 = 3008, and with false gives 3007.
        return (name.hashCode() * 31) + (value ? 1 : 0);
    }

    @Override
    public String toString() {
        return "GateKeeper(name=" + name + ", value=" + value + ")";
    }
}
