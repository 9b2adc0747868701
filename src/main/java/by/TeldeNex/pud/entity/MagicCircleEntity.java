/*
 * Extends ShaderEntity with a synced rotation speed and a pattern type clamped to 0–9, both saved
 * and loaded alongside the parent's data. The constructor sets a 200-tick maxLife and default
 * radius, colour, fade and pattern. Each server tick, after the parent's tick, it sends rim
 * particles when effects are enabled and the radius is at least 2, then rescales the synced
 * rotation speed from baseRotationSpeed by life progress. setOnExpire passes its callback to the
 * inherited setOnMaxLife.
 */
package by.TeldeNex.pud.entity;

import by.TeldeNex.pud.config.ModConfig;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * 魔法阵实体
 *
 * 阵法类型范围 0-9。
 */
public class MagicCircleEntity extends ShaderEntity {
    /** 设置到期时执行的回调 */
    public void setOnExpire(Runnable action) {
        setOnMaxLife(action);
    }

    private static final EntityDataAccessor<Float> DATA_ROTATION_SPEED = SynchedEntityData.defineId(MagicCircleEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_PATTERN_TYPE = SynchedEntityData.defineId(MagicCircleEntity.class, EntityDataSerializers.INT);

    private static final int MAX_LIFE = 200;

    /** 魔法阵视觉旋转的基准速度 */
    private float baseRotationSpeed = 1.0f;

    /**
     * Base speed is neither synced nor saved; the server multiplies it into the synced rotation
     * speed each tick.
     */
    public float getBaseRotationSpeed() { return baseRotationSpeed; }
    public void setBaseRotationSpeed(float v) { this.baseRotationSpeed = v; }

    public MagicCircleEntity(EntityType<?> type, Level level) {
        super(type, level);
        // maxLife is the denominator of the progress used in tick.
        this.maxLife = MAX_LIFE;
        setRadius(5.0f);
        setColor(0.2f, 0.8f, 1.0f, 0.8f);
        setRotationSpeed(1.0f);
        setPatternType(0);
        // 淡入 0.15、淡出 0.2
        setFade(0.15f, 0.2f);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ROTATION_SPEED, 1.0f);
        builder.define(DATA_PATTERN_TYPE, 0);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput tag) {
        super.readAdditionalSaveData(tag);
        // A missing key yields 0, but the next server tick overwrites rotation speed from base and
        // progress anyway.
        setRotationSpeed(tag.getFloatOr("RotationSpeed", 0));
        setPatternType(tag.getIntOr("PatternType", 0));
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("RotationSpeed", getRotationSpeed());
        tag.putInt("PatternType", getPatternType());
    }

    // ===== 自定义方法 =====

    public float getRotationSpeed() { return entityData.get(DATA_ROTATION_SPEED); }
    public void setRotationSpeed(float speed) { entityData.set(DATA_ROTATION_SPEED, speed); }
    public int getPatternType() { return entityData.get(DATA_PATTERN_TYPE); }
    /**
     * Clamps to 0–9: 12 becomes 9 and -3 becomes 0.
     */
    public void setPatternType(int type) { entityData.set(DATA_PATTERN_TYPE, Math.max(0, Math.min(9, type))); }

    @Override
    public void tick() {
        super.tick();

        // 仅视觉层面——沿法阵外圈随机生成魂火粒子
        if (!level().isClientSide() && level() instanceof ServerLevel serverLevel && ModConfig.effectProjectileFx) {
            float radius = getRadius();
            if (radius >= 2.0f) {
                // 2 + min(6, radius * 0.22) truncated: radius 5 gives 3 particles, radius 30 gives
                // 8, the most possible.
                int count = 2 + (int) Math.min(6, radius * 0.22f);
                for (int i = 0; i < count; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    // Particles land between 93% and 100% of the radius, along the rim.
                    double rr = radius * (0.93 + random.nextDouble() * 0.07);
                    double px = getX() + Math.cos(angle) * rr;
                    double pz = getZ() + Math.sin(angle) * rr;
                    serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, px, getY() + 0.06, pz,
                            1, 0, 0.015, 0, 0.0);
                    if (tickCount % 6 == 0) {
                        serverLevel.sendParticles(ParticleTypes.END_ROD, px, getY() + 0.25, pz,
                                1, 0, 0.1, 0, 0.010);
                    }
                }
                if (tickCount % 4 == 0) {
                    serverLevel.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.10, getZ(),
                            1, radius * 0.10, 0.05, radius * 0.10, 0.012);
                }
            }
        }

        // 旋转速度随寿命进度加快
        if (!level().isClientSide()) {
            // Progress is lifeTicks / maxLife clamped to 0..1; at 100 of 200 ticks, 0.5 gives base
            // * (0.5 + 0.8) = 1.3 * base.
            float prog = Math.max(0f, Math.min(1f, (float) getLifeTicks() / Math.max(1, maxLife)));
            float base = getBaseRotationSpeed();
            setRotationSpeed(base * (0.5f + prog * 1.6f));  // 起始 0.5 倍 → 结束 2.1 倍
        }
    }
}
