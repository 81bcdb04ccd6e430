// Stand-in for WorldGuard 7's StateFlag.
package com.sk89q.worldguard.protection.flags;

public class StateFlag extends Flag<StateFlag.State> {
    public enum State { ALLOW, DENY }

    private final boolean def;

    public StateFlag(String name, boolean def) {
        super(name);
        this.def = def;
    }

    public State getDefault() { return def ? State.ALLOW : null; }
}
