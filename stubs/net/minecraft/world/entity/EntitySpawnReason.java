// Stand-in for Minecraft's EntitySpawnReason: why an entity was created.
package net.minecraft.world.entity;

/**
 * Only two reasons; the game's enum has many more, such as NATURAL and SPAWNER.
 */
public enum EntitySpawnReason {
    COMMAND, MOB_SUMMONED
}
