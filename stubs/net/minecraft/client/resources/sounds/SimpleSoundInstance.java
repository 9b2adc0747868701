// Stand-in for Minecraft's SimpleSoundInstance: a sound to play; not heard, so nothing of it is kept.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance {
    private SimpleSoundInstance() { }

    /** A non-positional interface sound; nothing is heard, so its sound, pitch and volume are not kept. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) { return new SimpleSoundInstance(); }
}
