// Stand-in for the Paper API (not served here): goat horn sounds.
package org.bukkit;

import standin.item.KeyedValue;

public class MusicInstrument extends KeyedValue {
    public static final MusicInstrument PONDER_GOAT_HORN = new MusicInstrument("ponder_goat_horn"),
            SING_GOAT_HORN = new MusicInstrument("sing_goat_horn"), SEEK_GOAT_HORN = new MusicInstrument("seek_goat_horn"),
            FEEL_GOAT_HORN = new MusicInstrument("feel_goat_horn"), ADMIRE_GOAT_HORN = new MusicInstrument("admire_goat_horn"),
            CALL_GOAT_HORN = new MusicInstrument("call_goat_horn"), YEARN_GOAT_HORN = new MusicInstrument("yearn_goat_horn"),
            DREAM_GOAT_HORN = new MusicInstrument("dream_goat_horn");

    private MusicInstrument(String key) { super(key); }
}
