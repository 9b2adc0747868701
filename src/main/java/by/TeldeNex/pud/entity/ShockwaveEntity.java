/*
 * Expands a gold-orange shader sphere over a 40-tick life, recomputing its radius from the
 * progress value on each server tick.
 */
package by.TeldeNex.pud.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * 冲击波实体 — 从生成点向四周扩散的球形冲击波。
 */
public class ShockwaveEntity extends ShaderEntity {

    public ShockwaveEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.maxLife = 40;
        this.fadeOutDuration = 0.5f;
        this.setRadius(0.5f);
        this.setColor(1.0f, 0.8f, 0.2f, 1.0f); // 金橙色
    }

    @Override
    public void tick() {
        super.tick();

        // Only the server sets the radius; progress 0.5 gives 30.5 blocks.
        if (!this.level().isClientSide()) {
            // 半径随进度从 0.5 扩散到 60
            this.setRadius(0.5f + this.getProgress() * 60.0f);
        }
    }
}
