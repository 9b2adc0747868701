// Stand-in for Minecraft's Mob: a plain living entity (no AI); the entity the stand-in's summon creates.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
