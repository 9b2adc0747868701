/*
 * Abstract base for timed visual effect entities. Life count, radius, RGBA colour and max life are
 * synced so clients can render them. Both sides advance the life counter each tick. On the server,
 * reaching maxLife runs a one-shot callback and then discards the entity. getAlpha turns progress
 * (life / maxLife) into a faded alpha using smoothstep ramps at the start and end. The fade
 * fractions and the callback are plain fields and are not synced. Effect entities ignore all
 * damage.
 */
package by.TeldeNex.pud.entity;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.config.ModConfig;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class ShaderEntity extends Entity {

	/**
	 * Server-only callback, run at most once when life reaches maxLife. It is not saved, so a
	 * reload drops it.
	 */
	protected Runnable onMaxLife;
    public void setOnMaxLife(Runnable r) { this.onMaxLife = r; }

    // 生命计数（tick）。达到 maxLife 时实体移除
    private static final EntityDataAccessor<Integer> DATA_LIFE_TICKS = SynchedEntityData.defineId(ShaderEntity.class, EntityDataSerializers.INT);
    /**
     * Default radius is 1.
     */
    private static final EntityDataAccessor<Float> DATA_RADIUS = SynchedEntityData.defineId(ShaderEntity.class, EntityDataSerializers.FLOAT);

    // 同步颜色/透明度（用于客户端渲染）
    private static final EntityDataAccessor<Float> DATA_RED = SynchedEntityData.defineId(ShaderEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_GREEN = SynchedEntityData.defineId(ShaderEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_BLUE = SynchedEntityData.defineId(ShaderEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ALPHA = SynchedEntityData.defineId(ShaderEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Mirrors maxLife so clients compute progress with the server's value; onSyncedDataUpdated
     * copies it back into the field.
     */
    private static final EntityDataAccessor<Integer> DATA_MAX_LIFE = SynchedEntityData.defineId(ShaderEntity.class, EntityDataSerializers.INT);

	/**
	 * Assigning this field directly does not update DATA_MAX_LIFE. setMaxLife and
	 * readAdditionalSaveData update both.
	 */
	protected int maxLife = 60;
	
	//  淡入/淡出比例（按进度 0..1 计），用于根据 progress 计算实时 alpha。
    // 默认：前 15% 淡入，后 20% 淡出 —— 可通过 setFade(...) 调整
    protected float fadeInDuration = 0.15f;   // 进度区间 [0, 0.15) 平滑淡入
    protected float fadeOutDuration = 0.20f;  // 进度区间 (0.8, 1.0] 平滑淡出

    public ShaderEntity(EntityType<?> type, Level level) 
	{
        super(type, level);
        this.setNoGravity(true);
    }

	// 供子类或外部配置 fade 时间（以进度比例表示）
    public void setFade(float fadeIn, float fadeOut) {
        // Each fraction is clamped to 0..1 first.
        this.fadeInDuration = Math.max(0f, Math.min(1f, fadeIn));
        this.fadeOutDuration = Math.max(0f, Math.min(1f, fadeOut));
        // 防错：若两者相加 > 1 则压缩
        float total = this.fadeInDuration + this.fadeOutDuration;
        // If the fractions add up past 1 they are scaled down in proportion. For example, 0.8 and
        // 0.6 total 1.4 and become about 0.571 and 0.429. If both are zero, the defaults are
        // restored.
        if (total > 1f && total > 1e-4f) {
            this.fadeInDuration = this.fadeInDuration / total;
            this.fadeOutDuration = this.fadeOutDuration / total;
        } else if (total <= 1e-4f) {
            this.fadeInDuration = 0.15f;
            this.fadeOutDuration = 0.2f;
        }
    }

	// 计算当前真实 alpha（0..1）：基于 synchedAlpha * 进度分段
    public float getAlpha() {
        float p = getProgress(); // [0..1]
        // Alpha is exactly 0 at the very start and end of life.
        if (p <= 0f || p >= 1f) return 0f;
        float fin = fadeInDuration;
        float fout = fadeOutDuration;
        float fadeOutStart = 1f - fout;
        if (p < fin) {
            // Example: maxLife 60 and life 6 give p = 0.1. With fin 0.15, t = 0.667 and s = 0.444
            // × 1.667 ≈ 0.741 of the synced alpha. A zero fin never reaches this branch, because p
            // > 0.
            float t = p / fin;
            float s = t * t * (3 - 2 * t); // smoothstep
            return getSynchedAlpha() * s;
        } else if (p > fadeOutStart) {
            // A zero fout puts fadeOutStart at 1, which p cannot exceed here, so there is never a
            // division by zero.
            float t = (p - fadeOutStart) / fout;
            float s = 1f - (t * t * (3 - 2 * t)); // 从 1->0
            return getSynchedAlpha() * s;
        } else {
            return getSynchedAlpha();
        }
    }

    /** 返回此 shader 的“拥有者”实体 UUID。
     *  默认返回 null，子类可覆盖返回真实主人。 */
    public UUID getEffectOwnerUUID() { return null; }

    @Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) 
	{
        builder.define(DATA_LIFE_TICKS, 0);
        builder.define(DATA_RADIUS, 1.0f);
        builder.define(DATA_RED, 1.0f);
        builder.define(DATA_GREEN, 1.0f);
        builder.define(DATA_BLUE, 1.0f);
        builder.define(DATA_ALPHA, 1.0f);
        builder.define(DATA_MAX_LIFE, 60);
    }

	@Override
	public boolean hurtServer(ServerLevel world, DamageSource source, float amount) 
	{
		// Returning false makes effect entities immune to all damage.
		return false;
	}

	@Override
	protected void readAdditionalSaveData(ValueInput tag)
	{
		// Missing keys read as 0. MaxLife and the fade fractions are applied as stored, without
		// setMaxLife's scaling or setFade's clamping.
		setLifeTicks(tag.getIntOr("Life", 0));
        this.maxLife = tag.getIntOr("MaxLife", 0);
        this.entityData.set(DATA_MAX_LIFE, this.maxLife);
		setRadius(tag.getFloatOr("Radius", 0));
		setRed(tag.getFloatOr("Red", 0));
        setGreen(tag.getFloatOr("Green", 0));
        setBlue(tag.getFloatOr("Blue", 0));
        setSynchedAlpha(tag.getFloatOr("Alpha", 0));
        this.fadeInDuration = tag.getFloatOr("FadeIn", 0);  
        this.fadeOutDuration = tag.getFloatOr("FadeOut", 0);
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput tag) 
	{
		tag.putInt("Life", getLifeTicks());
        tag.putInt("MaxLife", this.maxLife);
		tag.putFloat("Radius", getRadius());
		tag.putFloat("Red", getRed());
        tag.putFloat("Green", getGreen());
        tag.putFloat("Blue", getBlue());
        tag.putFloat("Alpha", getSynchedAlpha());
        tag.putFloat("FadeIn", this.fadeInDuration);
        tag.putFloat("FadeOut", this.fadeOutDuration);
	}

	@Override
    public void tick() 
	{
        super.tick();
        if (!level().isClientSide()) 
		{
            int life = getLifeTicks() + 1;
            setLifeTicks(life);
            // With >=, a maxLife of 60 ends the entity on the 60th server tick.
            if (life >= maxLife) 
			{
                // 触发生命期结束回调。捕获回调后立即清空，防止二次调用。
                Runnable cb = this.onMaxLife;
                // The callback is cleared before it runs, so neither re-entry nor an exception can
                // trigger it twice.
                this.onMaxLife = null;
                if (cb != null) {
                    // A failing callback is logged and the entity is still discarded.
                    try { cb.run(); } catch (Throwable t) {
                        Pu_Dragon.LOGGER.warn("Shader生命周期回调异常", t);
                    }
                }
                this.discard();
            }
        } else {
            // 客户端同样推进生命计数
            int life = getLifeTicks() + 1;
            setLifeTicks(life);
        }
    }

	public int getLifeTicks() { return this.entityData.get(DATA_LIFE_TICKS); }
    public void setLifeTicks(int t) { this.entityData.set(DATA_LIFE_TICKS, t); }

    public float getRadius() { return this.entityData.get(DATA_RADIUS); }
    public void setRadius(float r) { this.entityData.set(DATA_RADIUS, r); }

    public float getProgress() 
	{
		// Example: life 30 with maxLife 60 gives 0.5. The result is capped at 1, and Math.max(1,
		// ...) prevents division by zero.
		return Math.min(1f, (float) getLifeTicks() / Math.max(1, maxLife));
	}

	public int getMaxLife() {
		return this.maxLife;
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
		super.onSyncedDataUpdated(key);
		// Keeps the client's maxLife field equal to the server value whenever it syncs.
		if (DATA_MAX_LIFE.equals(key)) {
			this.maxLife = this.entityData.get(DATA_MAX_LIFE);
		}
	}

	/** 按 {@code ModConfig.effectDurationScale} 缩放 maxLife（缩放系数限制在 0.25..3.0）。
     *  从存档读取的 maxLife 不经过此缩放，保持原值。 */
    public void setMaxLife(int maxLife) {
        double scale = 1.0;
        // If reading the config throws, the scale stays at 1.
        try { scale = ModConfig.effectDurationScale; } catch (Throwable ignored) {}
        if (scale < 0.25) scale = 0.25;
        if (scale > 3.0)  scale = 3.0;
        // Example: 100 at scale 0.5 gives 50, and a scale of 10 is clamped to 3, giving 300. The
        // result is never below 1.
        this.maxLife = Math.max(1, (int) Math.round(maxLife * scale));
        this.entityData.set(DATA_MAX_LIFE, this.maxLife);
    }

	public float getRed() { return this.entityData.get(DATA_RED); }
    public float getGreen() { return this.entityData.get(DATA_GREEN); }
    public float getBlue() { return this.entityData.get(DATA_BLUE); }
    public float getSynchedAlpha() { return this.entityData.get(DATA_ALPHA); }

    public void setRed(float v) { this.entityData.set(DATA_RED, v); }
    public void setGreen(float v) { this.entityData.set(DATA_GREEN, v); }
    public void setBlue(float v) { this.entityData.set(DATA_BLUE, v); }
    public void setSynchedAlpha(float a) { this.entityData.set(DATA_ALPHA, a); }

    /**
     * The alpha here is the peak value that getAlpha scales by the fade ramps.
     */
    public void setColor(float r, float g, float b, float a) {
        setRed(r); setGreen(g); setBlue(b); setSynchedAlpha(a);
    }
}
