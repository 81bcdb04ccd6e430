// Stand-in for the Paper API (not served here): the in-memory player profile.
package standin.item;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.util.*;

public final class Profile implements PlayerProfile {
    private final UUID id;
    private final String name;
    private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    public Profile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Returns a detached copy in this stub, so edits to the set never reach the profile, unlike
     * Paper, whose property set is mutable.
     */
    public Set<ProfileProperty> getProperties() { return new LinkedHashSet<>(properties.values()); }

    /** Replaces a property of the same name. */
    public void setProperty(ProfileProperty property) { properties.put(property.getName(), property); }

    Profile copy() {
        Profile copy = new Profile(id, name);
        copy.properties.putAll(properties);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Profile p && Objects.equals(id, p.id) && Objects.equals(name, p.name) && properties.equals(p.properties);
    }

    @Override
    public int hashCode() { return Objects.hash(id, name, properties); }
}
