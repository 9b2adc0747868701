/*
 * Represents a straight segment for a ShaderEntity, with a start point and an end point held as
 * six synced float values that getStart and getEnd rebuild into vectors. setBeam writes both ends
 * and places the entity at the start. On the server, each tick moves the entity back to the start,
 * so the entity's own position always follows that endpoint. Saving writes the ends as doubles
 * under StartX to EndZ, and loading feeds them back through the float setters. A save and load
 * round trip therefore passes through float precision.
 */
package by.TeldeNex.pud.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class BeamEntity extends ShaderEntity {

    /**
     * Each accessor gets its own synced slot. The slots only exist after defineSynchedData
     * registers them, so they cannot be read or written before that.
     */
    private static final EntityDataAccessor<Float> DATA_START_X = SynchedEntityData.defineId(BeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_START_Y = SynchedEntityData.defineId(BeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_START_Z = SynchedEntityData.defineId(BeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_END_X = SynchedEntityData.defineId(BeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_END_Y = SynchedEntityData.defineId(BeamEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_END_Z = SynchedEntityData.defineId(BeamEntity.class, EntityDataSerializers.FLOAT);

    public BeamEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.maxLife = 40;
        this.setColor(0.2f, 1.0f, 0.1f, 0.9f);
        this.setRadius(0.1f);
    }

    /**
     * The synced ends are written before the entity is moved, so the position matches what tick
     * enforces from the next tick on.
     */
    public void setBeam(Vec3 start, Vec3 end) {
        setStartPos(start);
        setEndPos(end);
        setPos(start.x(), start.y(), start.z());
    }

    @Override
    protected void defineSynchedData(@org.jspecify.annotations.NonNull SynchedEntityData.Builder builder) {
        // The parent's slots are registered first. Both ends default to the origin until setBeam
        // or a load sets them.
        super.defineSynchedData(builder);
        builder.define(DATA_START_X, 0.0f);
        builder.define(DATA_START_Y, 0.0f);
        builder.define(DATA_START_Z, 0.0f);
        builder.define(DATA_END_X, 0.0f);
        builder.define(DATA_END_Y, 0.0f);
        builder.define(DATA_END_Z, 0.0f);
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server resets the position. Any movement the entity picks up during a tick is
        // undone on the following tick.
        if (!level().isClientSide()) {
            Vec3 s = getStart();
            setPos(s.x(), s.y(), s.z());
        }
    }

    @Override
    protected void readAdditionalSaveData(@org.jspecify.annotations.NonNull ValueInput tag) {
        super.readAdditionalSaveData(tag);
        // The ends are restored only when StartX is present; otherwise the synced values keep
        // whatever they already hold. Each of the other five keys falls back to 0.0 on its own.
        if (tag.keySet().contains("StartX")) {
            setStartPos(new Vec3(tag.getDoubleOr("StartX", 0.0), tag.getDoubleOr("StartY", 0.0), tag.getDoubleOr("StartZ", 0.0)));
            setEndPos(new Vec3(tag.getDoubleOr("EndX", 0.0), tag.getDoubleOr("EndY", 0.0), tag.getDoubleOr("EndZ", 0.0)));
        }
    }

    @Override
    protected void addAdditionalSaveData(@org.jspecify.annotations.NonNull ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        Vec3 s = getStart();
        Vec3 e = getEnd();
        tag.putDouble("StartX", s.x());
        tag.putDouble("StartY", s.y());
        tag.putDouble("StartZ", s.z());
        tag.putDouble("EndX", e.x());
        tag.putDouble("EndY", e.y());
        tag.putDouble("EndZ", e.z());
    }

    /**
     * A new Vec3 is built from the synced floats on every call, so it always shows the latest
     * values on either side.
     */
    public Vec3 getStart() {
        return new Vec3(entityData.get(DATA_START_X), entityData.get(DATA_START_Y), entityData.get(DATA_START_Z));
    }

    public Vec3 getEnd() {
        return new Vec3(entityData.get(DATA_END_X), entityData.get(DATA_END_Y), entityData.get(DATA_END_Z));
    }

    /**
     * Each double is narrowed to float, which can round it: 16777217.0 is stored as 16777216.0.
     */
    private void setStartPos(Vec3 v) {
        entityData.set(DATA_START_X, (float) v.x);
        entityData.set(DATA_START_Y, (float) v.y);
        entityData.set(DATA_START_Z, (float) v.z);
    }

    private void setEndPos(Vec3 v) {
        entityData.set(DATA_END_X, (float) v.x);
        entityData.set(DATA_END_Y, (float) v.y);
        entityData.set(DATA_END_Z, (float) v.z);
    }
}
