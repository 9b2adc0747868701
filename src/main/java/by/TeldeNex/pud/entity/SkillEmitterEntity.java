/*
 * Configures a shader entity whose shader name, integer emitter type and float extra value live in
 * synced entity data, so clients read what the server sets. The constructor fills defaults that
 * the definitions repeat, save and load copy the three values under fixed keys, and the accessors
 * go straight to the synced store.
 */
package by.TeldeNex.pud.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * 技能着色器发射器实体，同步着色器 ID、发射器类型和附加参数。
 */
public class SkillEmitterEntity extends ShaderEntity {

    private static final EntityDataAccessor<String> DATA_SHADER_ID =
            SynchedEntityData.defineId(SkillEmitterEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_EMITTER_TYPE =
            SynchedEntityData.defineId(SkillEmitterEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_EXTRA =
            SynchedEntityData.defineId(SkillEmitterEntity.class, EntityDataSerializers.FLOAT);

    public SkillEmitterEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.maxLife = 40;
        this.setRadius(3.0f);
        this.setColor(1.0f, 1.0f, 1.0f, 0.8f);
        // Setting synced values here works because the base constructor has already run
        // defineSynchedData.
        this.setShaderId("radial_pulse");
        this.setEmitterType(0);
        this.setExtra(0);
        this.setFade(0.15f, 0.25f);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The parent's entries are defined first; each default here matches the one the
        // constructor sets.
        super.defineSynchedData(builder);
        builder.define(DATA_SHADER_ID, "radial_pulse");
        builder.define(DATA_EMITTER_TYPE, 0);
        builder.define(DATA_EXTRA, 0.0f);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        // A missing key and a stored empty string both load as "radial_pulse", the same fallback
        // setShaderId uses for null.
        String loadedShaderId = tag.getStringOr("ShaderId", "");
        this.entityData.set(DATA_SHADER_ID,
                loadedShaderId.isEmpty() ? "radial_pulse" : loadedShaderId);
        // A missing emitter type or extra value falls back to 0 and 0.0.
        this.entityData.set(DATA_EMITTER_TYPE, tag.getIntOr("EmitterType", 0));
        this.entityData.set(DATA_EXTRA, tag.getFloatOr("Extra", 0.0f));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("ShaderId", this.getShaderId());
        tag.putInt("EmitterType", this.getEmitterType());
        tag.putFloat("Extra", this.getExtra());
    }

    public String getShaderId() {
        return this.entityData.get(DATA_SHADER_ID);
    }

    public void setShaderId(String id) {
        // A null id is replaced with "radial_pulse", so this setter never stores null.
        this.entityData.set(DATA_SHADER_ID, id != null ? id : "radial_pulse");
    }

    public int getEmitterType() {
        return this.entityData.get(DATA_EMITTER_TYPE);
    }

    public void setEmitterType(int type) {
        this.entityData.set(DATA_EMITTER_TYPE, type);
    }

    public float getExtra() {
        return this.entityData.get(DATA_EXTRA);
    }

    /**
     * Any float is accepted; no range is enforced here.
     */
    public void setExtra(float extra) {
        this.entityData.set(DATA_EXTRA, extra);
    }
}
