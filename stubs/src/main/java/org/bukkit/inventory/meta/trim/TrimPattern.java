// Stand-in for the Paper API (not served here): armour trim patterns.
package org.bukkit.inventory.meta.trim;

import org.bukkit.Keyed;
import standin.item.Ref;

public interface TrimPattern extends Keyed {
    TrimPattern COAST = new Ref("coast"), SENTRY = new Ref("sentry"), WILD = new Ref("wild"), DUNE = new Ref("dune"),
            EYE = new Ref("eye"), SILENCE = new Ref("silence");
}
