// Stand-in for Minecraft's PushReaction: how a block reacts to pistons (a block property that is accepted, not kept; pistons are not simulated).
package net.minecraft.world.level.material;

/**
 * Only two of Minecraft's five reactions exist here.
 */
public enum PushReaction { NORMAL, BLOCK }
