// Stand-in for WorldGuard 7's ApplicableRegionSet.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.StateFlag.State;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.Iterator;
import java.util.List;

public class ApplicableRegionSet implements Iterable<ProtectedRegion> {
    private final List<ProtectedRegion> regions;

    public ApplicableRegionSet(List<ProtectedRegion> regions) { this.regions = regions; }

    // Per flag: the top priority setting it wins, DENY on a tie, else the default. DENY wins across flags.
    public State queryState(RegionAssociable subject, StateFlag... flags) {
        // The subject is ignored here; WorldGuard uses it, together with region membership and
        // each flag's region group, to choose which settings apply.
        State result = null;
        for (StateFlag flag : flags) {
            State value = null;
            int top = 0;
            for (ProtectedRegion r : regions) {
                State v = r.getFlag(flag);
                if (v == null || value != null && (r.getPriority() < top || v == State.ALLOW && r.getPriority() == top)) continue;
                value = v;
                top = r.getPriority();
            }
            value = value == null ? flag.getDefault() : value;
            if (value == State.DENY) return value;
            result = value == null ? result : value;
        }
        return result;
    }

    @Override
    public Iterator<ProtectedRegion> iterator() { return regions.iterator(); }
}
