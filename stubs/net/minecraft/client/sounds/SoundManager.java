// Stand-in for Minecraft's SoundManager: accepts sounds to play (no audio; none is kept).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    /** No audio; nothing reads the played sounds back. */
    public void play(SimpleSoundInstance sound) { }
}
