// Stand-in for the Paper API (not served here): a player's game profile.
package com.destroystokyo.paper.profile;

import java.util.Set;

public interface PlayerProfile {
    Set<ProfileProperty> getProperties();
    void setProperty(ProfileProperty property);
}
