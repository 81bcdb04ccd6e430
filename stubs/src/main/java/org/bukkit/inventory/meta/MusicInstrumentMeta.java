// Stand-in for the Paper API (not served here): goat horns.
package org.bukkit.inventory.meta;

import org.bukkit.MusicInstrument;

public interface MusicInstrumentMeta extends ItemMeta {
    void setInstrument(MusicInstrument instrument);
}
