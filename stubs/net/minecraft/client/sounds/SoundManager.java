// Stand-in for Minecraft's SoundManager: records the sounds played (no audio).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    private final List<SimpleSoundInstance> played = new ArrayList<>();

    public void play(SimpleSoundInstance sound) { played.add(sound); }
    public List<SimpleSoundInstance> getPlayed() { return Collections.unmodifiableList(played); }
}
