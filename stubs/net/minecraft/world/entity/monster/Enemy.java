// Stand-in for Minecraft's Enemy: marks hostile entities.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
