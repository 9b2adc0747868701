// Stand-in for Minecraft's InsideBlockEffectApplier: collects effects of blocks an entity is inside (nothing is collected in the stand-in).
package net.minecraft.world.entity;

/**
 * No methods, unlike the game's interface.
 */
public interface InsideBlockEffectApplier {
}
