/*
 * Runs a white hole for up to 200 ticks: until tick 180 it pulls nearby entities in, damages
 * living ones and destroys scattered blocks; from 180 to 194 it shrinks its visual scale and pull
 * radius; at 195 it flings recorded living entities outward, sprays particles from recorded block
 * positions and removes itself. tick picks the phase and calls doAttract or doEject, which share
 * the entity and block records. Life, visual scale and effect owner are synced; clients only spawn
 * ambient particles.
 */
package by.TeldeNex.pud.entity;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.compat.FTBChunksCompat;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.config.ModConfigClient;
import by.TeldeNex.pud.radiation.RadiationHelper;
import by.TeldeNex.pud.util.ModDamageTypes;
import by.TeldeNex.pud.util.PudSerializers;
import by.TeldeNex.pud.util.TargetFilter;
import by.TeldeNex.pud.util.TrueDamage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class WhiteHoleEntity extends Entity {

    /**
     * Elapsed ticks, synced so getProgress and getLife give clients the same phase as the server.
     */
    private static final EntityDataAccessor<Integer> DATA_LIFE =
            SynchedEntityData.defineId(WhiteHoleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_VISUAL_SCALE =
            SynchedEntityData.defineId(WhiteHoleEntity.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Optional<UUID>> DATA_EFFECT_OWNER =
            SynchedEntityData.defineId(WhiteHoleEntity.class, PudSerializers.OPTIONAL_UUID);

    private static final int MAX_LIFE = 200;            // 10 秒

    // 缩小阶段时机（在 MAX_LIFE=200 的 90% 处开始）
    private static final int SHRINK_START_TICK = 180;
    /**
     * Shrinking lasts EJECT_TICK minus SHRINK_START_TICK, 15 ticks, which is the divisor of
     * shrinkProgress.
     */
    private static final int EJECT_TICK = 195; // 实体弹射时机

    // 吸附参数
    private static final double ATTRACT_RADIUS = 48.0;
    private static final double MAX_ATTRACT_FORCE = 2.5;

    // 弹射参数
    private static final double EJECT_FORCE = 4.5;

    // 伤害范围
    private static final double DAMAGE_RADIUS = 24.0;

    private UUID ownerUUID;
    /**
     * UUIDs of living entities pulled at least once; a set, so repeats collapse, and it is not
     * written to save data.
     */
    private final Set<UUID> attractedEntities = new HashSet<>();
    /**
     * Positions already handled by block capture, whether destroyed or refused by the claim check;
     * capped at 200 entries.
     */
    private final List<BlockPos> attractedBlocks = new ArrayList<>();

    private boolean hasEjected = false;
    private boolean shrinkingPhase = false;

    /** 实体扫描计数，降低扫描频率 */
    private int entityScanThrottle = 0;
    /** 方块销毁计数，降低销毁频率 */
    private int blockDestroyThrottle = 0;

    /**
     * blocksBuilding stops blocks being placed inside the entity; visual scale starts at full
     * size.
     */
    public WhiteHoleEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.blocksBuilding = true;
        this.entityData.set(DATA_VISUAL_SCALE, 1.0f);
    }

    public void setOwner(Entity owner) {
        this.ownerUUID = owner != null ? owner.getUUID() : null;
        this.entityData.set(DATA_EFFECT_OWNER, Optional.ofNullable(this.ownerUUID));
    }

    public UUID getEffectOwnerUUID() {
        return this.entityData.get(DATA_EFFECT_OWNER).orElse(null);
    }

    /**
     * Only players are found by this lookup, so a non-player owner, or one not in this level,
     * gives null.
     */
    public Entity getOwner() {
        if (ownerUUID == null) return null;
        return level().getPlayerByUUID(ownerUUID);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_LIFE, 0);
        builder.define(DATA_VISUAL_SCALE, 1.0f);
        builder.define(DATA_EFFECT_OWNER, Optional.empty());
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Returning false ignores every damage source, so attacks cannot remove the entity.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
        this.setLife(tag.getIntOr("Life", 0));
        this.ownerUUID = tag.read("Owner", UUIDUtil.CODEC).orElse(null);
        this.hasEjected = tag.getBooleanOr("HasEjected", false);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
        tag.putInt("Life", this.getLife());
        if (ownerUUID != null) {
            tag.store("Owner", UUIDUtil.CODEC, ownerUUID);
        }
        tag.putBoolean("HasEjected", hasEjected);
    }

    // ===== 主要 Tick =====

    @Override
    public void tick() {
        // The client branch only draws ambient particles and returns, so all phase logic and life
        // counting run on the server.
        super.tick();

        if (level().isClientSide()) {
            this.spawnClientParticles();
            return;
        }

        var sl = (ServerLevel) level();
        // Life is read before the phase checks and incremented after them, so the phase for a tick
        // uses the pre-increment value.
        int life = this.getLife();

        // 阶段管理：吸附 → 缩小 → 弹射
        if (life >= SHRINK_START_TICK && life < EJECT_TICK && !hasEjected) {
            // 缩小阶段
            if (!shrinkingPhase) {
                shrinkingPhase = true;
            }

            // 缩小比例 (1.0→0.05)
            float shrinkProgress = (life - SHRINK_START_TICK) / (float)(EJECT_TICK - SHRINK_START_TICK);
            // shrinkProgress goes from 0 at life 180 to 14/15 at life 194; at life 187 it is 7/15
            // ≈ 0.467, giving scale ≈ 0.557, and at 194 the scale is ≈ 0.113.
            float visualScale = 1.0f - shrinkProgress * 0.95f;
            this.setVisualScale(visualScale);

            // 缩小期间吸附范围逐渐缩小
            this.doAttract(sl, shrinkProgress);

            // 收缩粒子 FX
            if (ModConfig.effectWhiteHoleFx) {
                for (int i = 0; i < 5; i++) {
                    double a = random.nextDouble() * Math.PI * 2;
                    double r = 1.0 + (1.0 - shrinkProgress) * 15.0 * random.nextDouble();
                    double speed = (1.0f - visualScale) * 2.0;
                    sl.sendParticles(ParticleTypes.END_ROD,
                            position().x + Math.cos(a) * r,
                            position().y + (random.nextDouble() - 0.5) * r * 0.3,
                            position().z + Math.sin(a) * r,
                            1, -Math.cos(a) * speed, 0, -Math.sin(a) * speed, 0.02);
                }
            }
        } else if (life >= EJECT_TICK && !hasEjected) {
            // 弹射阶段
            this.doEject(sl);
            hasEjected = true;
            this.setVisualScale(0.01f);
            this.discard(); // 立即消失
            return;
        } else if (!hasEjected) {
            // 吸附阶段
            this.setVisualScale(1.0f);
            this.doAttract(sl, 0.0f);
        }

        // 生命周期管理
        life++;
        this.setLife(life);

        // The eject branch normally removes the entity at 195, so this is reached only when
        // hasEjected was already true, for example after loading such a save; the entity then
        // idles until life 200 and is removed.
        if (life >= MAX_LIFE) {
            // 到期自动消失
            if (!hasEjected) {
                // 如果到期还没弹射过，在消失前弹射
                this.doEject(sl);
                hasEjected = true;
            }
            this.discard();
        }
    }

    /**
     * 吸附逻辑 — 实体+方块
     */
    private void doAttract(ServerLevel sl, float shrinkProgress) {
        // Runs on every tick of the attract and shrink phases; shrinkProgress scales radius, force
        // and speed, and any value above 0.01 turns off block capture.
        Vec3 center = position();
        // 缩小阶段吸附范围跟随比例缩小
        double currentRadius = ATTRACT_RADIUS * (1.0 - shrinkProgress * 0.85);
        // At shrinkProgress 0.933 the radius is 48 × (1 − 0.793) ≈ 9.9 blocks; the square lets the
        // loop compare squared distances.
        double sqRadius = currentRadius * currentRadius;
        double forceMul = Math.max(0.05, 1.0 - shrinkProgress * 0.6);

        // At most 120 entities are pulled per scan; because processed is pre-incremented, the
        // 121st breaks the loop.
        int limit = 120; // 每次扫描吸实体上限
        int processed = 0;
        entityScanThrottle++;
        // Entities are scanned on every second call, so pull, damage and recording happen at half
        // the tick rate.
        if (entityScanThrottle % 2 == 0) {
        // The box is a cube around the centre; excluded are this entity, the owner, laser beams,
        // magic circles, other white holes and players that TargetFilter protects.
        var nearby = sl.getEntitiesOfClass(
                Entity.class,
                new AABB(center, center).inflate(currentRadius),
                e -> e.isAlive()
                        && e != this
                        && !e.getUUID().equals(ownerUUID)
                        && !(e instanceof LaserBeamEntity)
                        && !(e instanceof MagicCircleEntity)
                        && !(e instanceof WhiteHoleEntity)
                        && !TargetFilter.isProtectedPlayer(e)
        );

        for (var e : nearby) {
            if (++processed > limit) break;
            Vec3 ePos = e.position();
            Vec3 toCenter = center.subtract(ePos);
            double distSq = toCenter.lengthSqr();
            // The squared check trims the cube to a sphere; entities within 0.1 blocks of the
            // centre are skipped so normalize does not get a near-zero vector.
            if (distSq > sqRadius || distSq < 0.01) continue;

            double dist = Math.sqrt(distSq);

            // 力随距离线性衰减，缩小阶段力系数逐渐减弱
            double force = MAX_ATTRACT_FORCE * (1.0 - dist / currentRadius) * forceMul;
            force = Math.min(force, MAX_ATTRACT_FORCE);

            // 缩小阶段吸附速度逐渐提高
            double speedMul = shrinkProgress > 0 ? 0.1 + shrinkProgress * 0.3 : 0.1;
            // Force falls linearly to zero at the edge: at progress 0, distance 24 gives 2.5 × 0.5
            // = 1.25, and the 0.1 speed factor turns that into a 0.125 velocity kick per scan;
            // while shrinking the factor rises to 0.1 + 0.3 × progress.
            Vec3 pull = toCenter.normalize().scale(force * speedMul);
            e.setDeltaMovement(e.getDeltaMovement().add(pull));

            // 记录被吸实体供弹射
            if (e instanceof LivingEntity) {
                // Only living entities are remembered for the eject, though every entity in range
                // is pulled.
                attractedEntities.add(e.getUUID());
            }

            // 周期伤害
            if (e instanceof LivingEntity le && dist < DAMAGE_RADIUS) {
                // Damage also falls linearly, from 2.4 at the centre to 0 at 24 blocks; at 12
                // blocks it is 1.2.
                float dmg = (float) (2.4f * (1.0 - dist / DAMAGE_RADIUS));
                // Damage lands about once every 10 ticks, keyed to the victim's own tickCount, and only
                // where dist < about 19.2 so dmg exceeds 0.5.
                if (dmg > 0.5f && (le.tickCount / 2) % 5 == 0) {
                    le.hurt(ModDamageTypes.gravity(sl, getLivingOwner()), dmg);
                    // percentDealtEntities limits the extra hit and irradiation to once per entity
                    // for this white hole, on its first qualifying damage tick; the fraction
                    // passed is drawn from 0.25 up to 0.45.
                    if (!percentDealtEntities.contains(e.getUUID())) {
                        percentDealtEntities.add(e.getUUID());
                        float percent = 0.25f + 0.2f * sl.getRandom().nextFloat();
                        TrueDamage.deal(le, percent, getLivingOwner());
                        RadiationHelper.irradiate(le, getLivingOwner(), 1, 300);
                    }
                }
            }

            // 周期性视觉 FX
            if (e.tickCount % 5 == 0 && ModConfig.effectWhiteHoleFx) {
                sl.sendParticles(ParticleTypes.GLOW,
                        ePos.x + (random.nextDouble() - 0.5) * 0.5,
                        ePos.y + e.getBbHeight() * 0.5,
                        ePos.z + (random.nextDouble() - 0.5) * 0.5,
                        2, 0, 0, 0, 0);
            }
        }
        } // end entity scan throttle

        // ===== 方块吸附（仅吸附阶段触发）=====
        blockDestroyThrottle++;
        // Blocks are taken only during the attract phase, before ejecting, while fewer than 200
        // positions are recorded.
        if (shrinkProgress > 0.01f || hasEjected || attractedBlocks.size() >= 200) {
        } else if (blockDestroyThrottle % 5 == 0 && random.nextInt(2) == 0) {
            // 白洞方块销毁开关
            if (!ModConfig.whiteHoleBlockDestruction) {
                // 跳过方块销毁
            } else {
            // Claim checks receive the owner only when it resolves to a server player, otherwise
            // null.
            ServerPlayer ftbActor = getOwner() instanceof ServerPlayer p ? p : null;
            // A batch runs on every fifth call with a one-in-two chance, about once per 10 ticks;
            // it never passes the 200 cap, so with 180 recorded only 20 positions are tried.
            int batchSize = Math.min(40, 200 - attractedBlocks.size());
            for (int i = 0; i < batchSize; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // Samples lie 5 to currentRadius blocks out horizontally and within a quarter of
                // the radius above or below, 12 blocks at full size.
                double dist = 5.0 + random.nextDouble() * (currentRadius - 5.0);
                int bx = (int) Math.floor(center.x + Math.cos(angle) * dist);
                int byY = (int) Math.floor(center.y + (random.nextDouble() - 0.5) * currentRadius * 0.5);
                int bz = (int) Math.floor(center.z + Math.sin(angle) * dist);
                BlockPos bp = new BlockPos(bx, byY, bz);
                if (attractedBlocks.contains(bp)) continue;

                BlockState bs = sl.getBlockState(bp);
                // Air, blocks with negative destroy speed (unbreakable ones) and bedrock are not
                // recorded, so they may be sampled again.
                if (bs.isAir() || bs.getDestroySpeed(sl, bp) < 0.0f || bs.is(Blocks.BEDROCK)) continue;

                if (!FTBChunksCompat.allowsBlockDestruction(sl, bp, ftbActor)) {
                    attractedBlocks.add(bp); // 标记为已处理，避免重复检查
                    continue;
                }

                sl.destroyBlock(bp, false);
                attractedBlocks.add(bp);

                if (ModConfig.effectWhiteHoleFx) {
                    sl.sendParticles(ParticleTypes.GLOW, bx + 0.5, byY + 0.5, bz + 0.5, 1, 0, 0, 0, 0);
                }
            }
            }
        }

        // 持续吸入粒子 FX（密度随收缩降低）
        if (getLife() % Math.max(1, (int)(2.0f * (1.0f + shrinkProgress * 2.0f))) == 0 && ModConfig.effectWhiteHoleFx) {
            // The interval is (int)(2 × (1 + 2 × progress)) ticks of life, 2 at progress 0 and 4
            // at 0.5; the count drops from 5 to 2 at progress 0.9, placed 0.5 to 3.5 blocks out.
            int count = (int)(5.0 * (1.0 - shrinkProgress * 0.5));
            for (int i = 0; i < count; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                double r = 0.5 + random.nextDouble() * 3.0 * (1.0 - shrinkProgress * 0.8);
                sl.sendParticles(ParticleTypes.END_ROD,
                        center.x + Math.cos(a) * r,
                        center.y + (random.nextDouble() - 0.5) * 2.0,
                        center.z + Math.sin(a) * r,
                        1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * 弹射逻辑 — 实体+方块
     */
    private void doEject(ServerLevel sl) {
        // Works only from what attraction recorded, so an entity reloaded from save ejects nobody
        // but still shows the burst.
        Vec3 center = position();

        // 弹射被吸实体
        for (var uid : attractedEntities) {
            // Entities that have unloaded, left this level or died are skipped.
            var e = sl.getEntity(uid);
            if (e == null || !e.isAlive()) continue;

            Vec3 ePos = e.position();
            Vec3 outward = ePos.subtract(center).normalize();
            // An entity at the centre normalizes to a zero vector, so a random mostly horizontal
            // direction with an upward tilt is used instead.
            if (outward.lengthSqr() < 0.01) {
                outward = new Vec3(random.nextDouble() - 0.5, 0.3, random.nextDouble() - 0.5).normalize();
            }

            // Speed is 4.5 to 6.75 outward plus 0.8 upward, replacing rather than adding to the
            // current velocity.
            double ejectForce = EJECT_FORCE * (1.0 + random.nextDouble() * 0.5);
            e.setDeltaMovement(outward.scale(ejectForce).add(0, 0.8, 0));
            // hurtMarked makes the server send the new velocity to the client, which players need
            // in order to be moved.
            e.hurtMarked = true;

            if (e instanceof LivingEntity le) {
                float ejectDmg = (float)(10.0 + random.nextDouble() * 6.0); // 10~16
                le.hurt(ModDamageTypes.gravity(sl, getLivingOwner()), ejectDmg);
                le.setRemainingFireTicks(100);
            }
        }

        // 弹射被吸方块
        for (BlockPos bp : attractedBlocks) {
            // Each recorded position, refused ones included, only emits ten particles here; no
            // block is moved or spawned.
            Vec3 bPos = new Vec3(bp.getX() + 0.5, bp.getY() + 0.5, bp.getZ() + 0.5);
            Vec3 outDir = bPos.subtract(center).normalize();
            if (outDir.lengthSqr() < 0.01) outDir = new Vec3(0, 1, 0);

            if (ModConfig.effectWhiteHoleFx) {
                // 方块弹射粒子（每方块 5 组粒子）
                for (int i = 0; i < 5; i++) {
                    sl.sendParticles(ParticleTypes.END_ROD, bPos.x, bPos.y, bPos.z,
                            1,
                            outDir.x * 2.0, outDir.y * 2.0, outDir.z * 2.0, 0.1);
                    sl.sendParticles(ParticleTypes.GLOW,
                            bPos.x, bPos.y, bPos.z,
                            1, outDir.x * 1.5, outDir.y * 1.5, outDir.z * 1.5, 0.05);
                }
            }
        }

        // 弹射大爆发 FX
        if (ModConfig.effectWhiteHoleFx) {
            sl.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                    center.x, center.y + 1.0, center.z,
                    1, 0, 0, 0, 0);
            sl.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 1.0, center.z,
                    30, 2.0, 2.0, 2.0, 0.1);
        }

        // 弹射环状扩散 FX（方块弹射波）
        if (ModConfig.effectWhiteHoleFx) {
            for (int i = 0; i < 20; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                double r = 1.0 + random.nextDouble() * 3.0;
                sl.sendParticles(ParticleTypes.GLOW,
                        center.x + Math.cos(a) * r,
                        center.y + (random.nextDouble() - 0.5) * 2.0,
                        center.z + Math.sin(a) * r,
                        1, Math.cos(a) * 0.2, random.nextDouble() * 0.1, Math.sin(a) * 0.2, 0.02);
            }
        }

        Pu_Dragon.LOGGER.info("白洞弹射: 实体{}个, 方块{}个", attractedEntities.size(), attractedBlocks.size());
    }

    private void spawnClientParticles() {
        if (!ModConfigClient.effectsMasterEnabled || !ModConfigClient.effectRenderWhiteHole) return;
        // About 30% of client ticks add one GLOW particle within a 4-block cube around the entity.
        if (random.nextFloat() < 0.3f) {
            Vec3 pos = position();
            this.level().addParticle(
                    ParticleTypes.GLOW,
                    pos.x + (random.nextDouble() - 0.5) * 4.0,
                    pos.y + (random.nextDouble() - 0.5) * 4.0,
                    pos.z + (random.nextDouble() - 0.5) * 4.0,
                    0, 0, 0);
        }
    }

    /** 百分比真实伤害已对实体施加的记录集，防止重复伤害 */
    private final Set<UUID> percentDealtEntities = new HashSet<>();

    /**
     * Null unless the owner resolves to a living player, in which case damage, true damage and
     * irradiation are given null as the owner.
     */
    private LivingEntity getLivingOwner() {
        Entity owner = getOwner();
        return owner instanceof LivingEntity le ? le : null;
    }

    // ===== 属性访问 =====

    public float getProgress() {
        // Fraction of MAX_LIFE elapsed, capped at 1: life 100 gives 0.5.
        return Math.min(1.0f, this.getLife() / (float) MAX_LIFE);
    }
    public int getLife() { return this.entityData.get(DATA_LIFE); }
    public void setLife(int life) { this.entityData.set(DATA_LIFE, life); }
    public int getMaxLife() { return MAX_LIFE; }
    public boolean hasEjected() { return hasEjected; }

    public float getVisualScale() { return this.entityData.get(DATA_VISUAL_SCALE); }
    public void setVisualScale(float scale) {
        this.entityData.set(DATA_VISUAL_SCALE, Math.max(0.01f, Math.min(1.0f, scale)));
    }

    public int getAttractedEntityCount() { return attractedEntities.size(); }
    public int getAttractedBlockCount() { return attractedBlocks.size(); }
}
