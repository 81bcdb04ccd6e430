// Stand-in for the Paper API (not served here): one named property of a profile, e.g. its textures.
package com.destroystokyo.paper.profile;

import java.util.Objects;

public final class ProfileProperty {
    private final String name;
    private final String value;

    public ProfileProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public String getValue() { return value; }

    @Override
    public boolean equals(Object o) { return o instanceof ProfileProperty p && name.equals(p.name) && value.equals(p.value); }

    @Override
    public int hashCode() { return Objects.hash(name, value); }
}
