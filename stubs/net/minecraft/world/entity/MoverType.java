// Stand-in for Minecraft's MoverType: what moves an entity.
package net.minecraft.world.entity;

/**
 * The game also has SHULKER_BOX and SHULKER movers.
 */
public enum MoverType {
    SELF, PLAYER, PISTON
}
