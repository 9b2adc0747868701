// Stand-in for Minecraft's SoundSource: the sound categories the mod plays into.
package net.minecraft.sounds;

public enum SoundSource { BLOCKS, PLAYERS, AMBIENT }
