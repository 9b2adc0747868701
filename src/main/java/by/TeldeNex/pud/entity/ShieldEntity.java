/*
 * Shield effect that follows its owning player on every server tick. It stays centred at the
 * player's mid-height, and its radius grows or shrinks with the player's height. The owner UUID is
 * kept twice: in a field for server lookup and saving, and in synced data so clients can read it
 * through getEffectOwnerUUID.
 */
package by.TeldeNex.pud.entity;

import by.TeldeNex.pud.util.PudSerializers;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ShieldEntity extends ShaderEntity {

    /**
     * Client-visible copy of the owner, filled by setOwner.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_EFFECT_OWNER = SynchedEntityData.defineId(ShieldEntity.class, PudSerializers.OPTIONAL_UUID);

	/**
	 * Server-side owner used for the player lookup and for saving. readAdditionalSaveData restores
	 * only this field, not DATA_EFFECT_OWNER.
	 */
	private UUID ownerUUID;
    private float baseRadius = 4f;

    public ShieldEntity(EntityType<?> type, Level level) 
	{
        super(type, level);
        // The constructor sets this on both sides; DATA_MAX_LIFE keeps its default of 60 unless
        // setMaxLife is called.
        this.maxLife = 100;
		this.setColor(0.0f, 0.8f, 1.0f, 0.7f);
        // This also writes the synced radius, so it starts at 4.
        this.setBaseRadius(baseRadius);
    }

    public void setOwner(Player player) 
	{
        this.ownerUUID = player != null ? player.getUUID() : null;
        this.entityData.set(DATA_EFFECT_OWNER, Optional.ofNullable(this.ownerUUID));
    }

	/** 返回同步到客户端的护盾拥有者 UUID。 */
    @Override
    public UUID getEffectOwnerUUID() {
        return this.entityData.get(DATA_EFFECT_OWNER).orElse(null);
    }

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder)
	{
		super.defineSynchedData(builder);
		builder.define(DATA_EFFECT_OWNER, Optional.empty());
	}

    public Player getOwner() 
	{
        if (ownerUUID == null) return null;
        return level().getPlayerByUUID(ownerUUID);
    }

    public void setBaseRadius(float r) {
        // The base radius is never below 0.5.
        this.baseRadius = Math.max(0.5f, r);
        setRadius(this.baseRadius);
    }

    public float getBaseRadius() {
        return this.baseRadius;
    }

    @Override
    public void tick() 
	{
        super.tick();
        if (!level().isClientSide()) {
            Player owner = getOwner();
            // Without a live owner the shield stays where it is, and its lifetime still runs.
            if (owner != null && owner.isAlive() && !owner.isRemoved()) {
                // 跟随玩家位置（Y 取中心），半径随实体身高近似比例调整
                float h = owner.getBbHeight();
                this.setPos(owner.getX(), owner.getY() + h * 0.5f, owner.getZ());
                // 以 1.8 格为标准身高缩放显示半径
                float scale = Math.max(0.4f, Math.min(3.0f, h / 1.8f));
                this.setRadius(baseRadius * scale);
            }
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) 
	{
        super.readAdditionalSaveData(tag);
		this.ownerUUID = tag.read("Owner", UUIDUtil.CODEC).orElse(null);
        // A missing or non-positive value falls back to 4.
        this.baseRadius = tag.getFloatOr("BaseRadius", 0);
		if (this.baseRadius <= 0f) this.baseRadius = 4.0f;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) 
	{
        super.addAdditionalSaveData(tag);
		if (ownerUUID != null) {
			tag.store("Owner", UUIDUtil.CODEC, ownerUUID);
		}
		tag.putFloat("BaseRadius", this.baseRadius);
    }
}
