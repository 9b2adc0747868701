// Stand-in for Minecraft's ClientboundSoundPacket: the sound, category, position, volume, pitch and seed it carries.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Coordinates stay exact; the game truncates them to eighths.
 */
public record ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z,
        float volume, float pitch, long seed) implements net.minecraft.network.protocol.Packet<Object> {
}
