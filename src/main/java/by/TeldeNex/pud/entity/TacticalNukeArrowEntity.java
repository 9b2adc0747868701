/*
 * Drives a missile entity that flies straight, homes on an entity or a fixed point, or follows
 * player steering, and ends in a large blast with a crater, fires, radiation and lingering chunk
 * fallout. Each tick raises a synced life counter and checks it against a synced max life, which
 * acts as fuel. Guidance then picks a unit direction, the entity moves by that direction times
 * speed, and a swept block check plus an entity overlap check decide whether it hits. Every hit
 * path ends in triggerNuclearExplosion followed by discard. While it is guided or has a target, it
 * holds a chunk force-load ticket and reports telemetry and its current target to the owning
 * player. Fallout chunks live in a static map shared by all instances, and only the static
 * tickNukeFalloutDecay lowers them, so it has to be called each tick for every level.
 */
package by.TeldeNex.pud.entity;

import by.TeldeNex.pud.Pu_Dragon;
import by.TeldeNex.pud.compat.FTBChunksCompat;
import by.TeldeNex.pud.config.ModConfig;
import by.TeldeNex.pud.handler.SkillEffectHandler;
import by.TeldeNex.pud.network.ModNetwork;
import by.TeldeNex.pud.radiation.RadiationChunkHandler;
import by.TeldeNex.pud.radiation.RadiationHelper;
import by.TeldeNex.pud.radiation.RadiationManager;
import by.TeldeNex.pud.radiation.RadiationWorldData;
import by.TeldeNex.pud.registry.ModBlocks;
import by.TeldeNex.pud.registry.ModSounds;
import by.TeldeNex.pud.util.BlastPhysics;
import by.TeldeNex.pud.util.BlockDestructionHelper;
import by.TeldeNex.pud.util.CarveTaskManager;
import by.TeldeNex.pud.util.ChunkForceLoadHelper;
import by.TeldeNex.pud.util.ImpactFx;
import by.TeldeNex.pud.util.LocalBroadcast;
import by.TeldeNex.pud.util.StarCarver;
import by.TeldeNex.pud.util.TargetFilter;
import by.TeldeNex.pud.util.TrueDamage;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class TacticalNukeArrowEntity extends Entity {
   /**
    * Synced entity data: damage, ticks lived, max life in ticks, owner UUID as a string (empty
    * when unset), and the missile's own hit points.
    */
   private static final EntityDataAccessor<Float> DATA_DAMAGE;
   private static final EntityDataAccessor<Integer> DATA_LIFE;
   private static final EntityDataAccessor<Integer> DATA_MAX_LIFE;
   private static final EntityDataAccessor<String> DATA_OWNER;
   private static final EntityDataAccessor<Float> DATA_HEALTH;
   /**
    * Explosion power is 14 + scaledRange * 0.9, capped at 18 in triggerNuclearExplosion. With a
    * range reference of 5, the scaled value is 11 and power is 23.9, clamped to 18. Any range
    * reference above about 2 reaches the cap.
    */
   private static final float BASE_EXPLOSION_POWER = 14.0F;
   private static final float POWER_PER_RANGE_REF = 0.9F;
   /**
    * End point of the previous tick's move and start of the swept collision segment. It is null
    * until the first move.
    */
   private Vec3 lastPos = null;
   /**
    * Default lifetime in ticks. It is also the floor applied when guidance starts, and the extra
    * life granted when guidance ends.
    */
   private static final int MAX_LIFE = 400;
   /**
    * Fuel granted per skill level on the first applyGuidance call. For example, level 3 gives 7200
    * ticks.
    */
   private static final int FUEL_TICKS_PER_LEVEL = 2400;
   private static final double SPEED = 3.0;
   /**
    * Squared arrival distance for homing, which is 1.5 blocks from the target's bounding-box
    * center.
    */
   private static final double ARRIVE_DIST_SQ = 2.25;
   private static final double POINT_ARRIVE_DIST = 2.0;
   private static final int SIREN_PULSE_INTERVAL = 150;
   private static final int NUKE_FALLOUT_MAX_INTENSITY = 70;
   private static final long NUKE_FALLOUT_DECAY_INTERVAL = 600L;
   private static final float NUKE_FALLOUT_DIRT_CHANCE = 0.12F;
   /**
    * Fallout table keyed by chunk key, holding {current intensity, next decay game tick, dimension
    * hash}. It is static and shared by every missile in every level, and entries are told apart by
    * the dimension hash.
    */
   private static final ConcurrentHashMap<Long, long[]> NUKE_FALLOUT;
   /**
    * Live shooter reference. getOwnerUuid falls back to it when the synced owner string is empty
    * or unparsable.
    */
   private LivingEntity owner;
   /**
    * Steering state set by applyGuidance: yaw and pitch in degrees, a speed multiplier and a
    * sideways roll input.
    */
   private boolean guided = false;
   private float guidedYaw = 0.0F;
   private float guidedPitch = 0.0F;
   private double guidedSpeedMul = 1.0;
   private float guidedRoll = 0.0F;
   /**
    * Client-side smoothed orientation, derived from observed motion in updateGlideFromMotion and
    * exposed through the getters below.
    */
   private float glideYaw = 0.0F;
   private float glidePitch = 0.0F;
   private double lastGlideX;
   private double lastGlideY;
   private double lastGlideZ;
   private boolean hasGlidePrev = false;

   public float getGlideYaw() {
      return this.glideYaw;
   }

   public float getGlidePitch() {
      return this.glidePitch;
   }

   /**
    * Used only to size fuel on the first applyGuidance call. It is never below 1.
    */
   private int skillLevel = 1;

   /**
    * Only the first call grants fuel: max life becomes max(400, 2400 * level), counted from spawn,
    * so ticks already lived use part of it. Later calls only update steering. Pitch is clamped to
    * ±89 so the direction never goes fully vertical, speed to 0.2..1.0 and roll to -1..1.
    */
   public void applyGuidance(float yaw, float pitch, double speedMul, float roll) {
      if (!this.guided) {
         int fuel = FUEL_TICKS_PER_LEVEL * Math.max(1, this.skillLevel);
         this.entityData.set(DATA_MAX_LIFE, Math.max(MAX_LIFE, fuel));
      }

      this.guided = true;
      this.guidedYaw = yaw;
      this.guidedPitch = Math.max(-89.0F, Math.min(89.0F, pitch));
      this.guidedSpeedMul = Math.max(0.2, Math.min(1.0, speedMul));
      this.guidedRoll = Math.max(-1.0F, Math.min(1.0F, roll));
   }

   /**
    * Call this before the first applyGuidance for it to change the fuel amount.
    */
   public void setSkillLevel(int level) {
      this.skillLevel = Math.max(1, level);
   }

   /**
    * Floored at 1 so fuel math never works with a zero or negative maximum.
    */
   public int getMaxLife() {
      return Math.max(1, this.entityData.get(DATA_MAX_LIFE));
   }

   /**
    * Max life minus ticks lived, never below 0. For example, 7200 - 1000 gives 6200.
    */
   public int getFuelRemaining() {
      return Math.max(0, this.getMaxLife() - this.entityData.get(DATA_LIFE));
   }

   /**
    * Server side only. Returns quietly when the owner is unknown or not online.
    */
   private void notifyFuelOut() {
      if (this.level() instanceof ServerLevel) {
         ServerLevel sl = (ServerLevel)this.level();
         UUID id = this.getOwnerUuid();
         if (id == null) {
            return;
         }

         ServerPlayer sp = sl.getServer().getPlayerList().getPlayer(id);
         if (sp == null) {
            return;
         }

         sp.sendOverlayMessage(Component.translatable("message.pud.nuke.fuel_out"));
      }

   }

   /**
    * Prefers the synced string, which also works on the client. Falls back to the live owner when
    * the string is empty or malformed, and returns null when neither is available.
    */
   public UUID getOwnerUuid() {
      String raw = (String)this.entityData.get(DATA_OWNER);
      if (raw != null && !raw.isEmpty()) {
         try {
            return UUID.fromString(raw);
         } catch (IllegalArgumentException ignored) {
            return this.owner == null ? null : this.owner.getUUID();
         }
      } else {
         return this.owner == null ? null : this.owner.getUUID();
      }
   }

   /**
    * Uses Minecraft's angle convention: yaw 0 points to +Z, yaw 90 to -X, and positive pitch
    * points downward. For example, yaw 90 and pitch 0 give (-1, 0, 0).
    */
   private static Vec3 dirFromAngles(float yawDeg, float pitchDeg) {
      double yaw = Math.toRadians(yawDeg);
      double pitch = Math.toRadians(pitchDeg);
      double cos = Math.cos(pitch);
      return new Vec3(-Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos).normalize();
   }

   /**
    * Unit flight direction. It stays zero until shoot or guidance sets it, so before that the
    * entity does not move and only waits for its life to run out.
    */
   private Vec3 direction;
   /**
    * A value of -1 means unset, and the explosion then uses the damage value instead.
    */
   private float rangeReference;
   /**
    * Homing target and strike point are made mutually exclusive by their setters. In tick, homing
    * is checked first.
    */
   private UUID homingTargetId;
   private Vec3 strikePoint;
   private ChunkForceLoadHelper.Ticket chunkTicket;
   /**
    * Set by destroySilently so that remove and the explosion do not send the generic "gone" notice
    * after the specific reason was already sent.
    */
   private boolean silentDestroyed;

   /**
    * Registry and load constructor. The owner stays null until shoot is called.
    */
   public TacticalNukeArrowEntity(EntityType<? extends TacticalNukeArrowEntity> type, Level level) {
      super(type, level);
      this.direction = Vec3.ZERO;
      this.rangeReference = -1.0F;
      this.homingTargetId = null;
      this.strikePoint = null;
      this.chunkTicket = null;
      this.silentDestroyed = false;
   }

   public TacticalNukeArrowEntity(Level level, LivingEntity shooter) {
      super((EntityType)ModEntities.TACTICAL_NUKE_ARROW.get(), level);
      this.direction = Vec3.ZERO;
      this.rangeReference = -1.0F;
      this.homingTargetId = null;
      this.strikePoint = null;
      this.chunkTicket = null;
      this.silentDestroyed = false;
      this.owner = shooter;
      this.entityData.set(DATA_OWNER, shooter.getUUID().toString());
   }

   /**
    * Defaults: 120 damage, life 0, max life 400, no owner and 10 hit points.
    */
   protected void defineSynchedData(SynchedEntityData.Builder builder) {
      builder.define(DATA_DAMAGE, 120.0F);
      builder.define(DATA_LIFE, 0);
      builder.define(DATA_MAX_LIFE, MAX_LIFE);
      builder.define(DATA_OWNER, "");
      builder.define(DATA_HEALTH, 10.0F);
   }

   /**
    * Uses the damage value as the range reference as well.
    */
   public void shoot(LivingEntity shooter, Vec3 dir, float damage) {
      this.shoot(shooter, dir, damage, damage);
   }

   /**
    * Places the missile 1.5 blocks ahead of the shooter's eyes along the normalized direction and
    * resets life, so the full max life is available again.
    */
   public void shoot(LivingEntity shooter, Vec3 dir, float damage, float rangeRef) {
      this.owner = shooter;
      this.entityData.set(DATA_OWNER, shooter.getUUID().toString());
      this.direction = dir.normalize();
      this.rangeReference = rangeRef;
      this.entityData.set(DATA_DAMAGE, damage);
      Vec3 start = shooter.getEyePosition().add(this.direction.scale(1.5));
      this.setPos(start.x, start.y, start.z);
      this.entityData.set(DATA_LIFE, 0);
   }

   /**
    * A non-null target clears the strike point. A null target clears homing but keeps any strike
    * point. In both cases the owner's display is updated at once.
    */
   public void setHomingEntity(LivingEntity target) {
      this.homingTargetId = target != null ? target.getUUID() : null;
      if (target != null) {
         this.strikePoint = null;
      }

      this.pushTargetToOwner();
   }

   /**
    * Mirrors setHomingEntity: a non-null point clears homing, and null only clears the point.
    */
   public void setStrikePoint(Vec3 point) {
      this.strikePoint = point;
      if (point != null) {
         this.homingTargetId = null;
      }

      this.pushTargetToOwner();
   }

   public void tick() {
      super.tick();
      // Life is raised on both sides, and the server's synced value overrides the client's. With
      // the default 400, detonation happens on tick 401.
      int life = this.entityData.get(DATA_LIFE) + 1;
      this.entityData.set(DATA_LIFE, life);
      if (life > this.getMaxLife()) {
         // Only the server explodes. The client just discards its local copy.
         if (!this.level().isClientSide()) {
            if (this.guided) {
               this.notifyFuelOut();
            }

            this.triggerNuclearExplosion();
         }

         this.discard();
      } else {
         // Runs on every tick. It does nothing on the server and only updates the client's glide
         // angles.
         this.updateGlideFromMotion();
         if (this.level().isClientSide()) {
            return;
         }

         // Chunks are kept loaded only while there is guidance or a target. Otherwise any held
         // ticket is released right away.
         boolean keepChunks = this.guided || this.homingTargetId != null || this.strikePoint != null;
         if (!keepChunks && this.chunkTicket != null) {
            this.chunkTicket.releaseAll();
            this.chunkTicket = null;
         }

         if (keepChunks && this.level() instanceof ServerLevel) {
            ServerLevel ticketLevel = (ServerLevel)this.level();
            if (this.chunkTicket == null) {
               this.chunkTicket = new ChunkForceLoadHelper.Ticket(ticketLevel, 160);
            }

            // Every 4 ticks the loaded area is refreshed: the chunks around the missile, a
            // corridor toward the goal (or 96 blocks ahead), and then tickets farther than 72
            // blocks from both points are dropped.
            if (life % 4 == 0) {
               Vec3 goalVec = null;
               if (this.homingTargetId != null) {
                  Entity goalEntity = ticketLevel.getEntity(this.homingTargetId);
                  if (goalEntity != null) {
                     goalVec = goalEntity.position();
                  }
               }

               if (goalVec == null && this.strikePoint != null) {
                  goalVec = this.strikePoint;
               }

               Vec3 ahead = goalVec != null ? goalVec : this.position().add(this.direction.scale(96.0));
               this.chunkTicket.acquireAround(this.getX(), this.getZ(), 1);
               this.chunkTicket.acquireCorridor(this.position(), ahead, 1, 160.0);
               this.chunkTicket.retainNear(List.of(this.position(), ahead), 72.0);
            }
         }

         // Telemetry goes out every 2 ticks while guided. The target marker is resent every 20
         // ticks whatever the mode.
         if (this.guided && life % 2 == 0) {
            this.sendTelemetryToOwner();
         }

         if (life % 20 == 0) {
            this.pushTargetToOwner();
         }

         // Roll adds a horizontal sideways component before renormalizing. Flying along +Z, right
         // is (-1, 0, 0), and roll 1 gives about (-0.41, 0, 0.91), which is roughly a 24 degree
         // turn.
         if (this.guided) {
            this.direction = dirFromAngles(this.guidedYaw, this.guidedPitch);
            if (this.guidedRoll != 0.0F) {
               Vec3 right = new Vec3(-this.direction.z, 0.0, this.direction.x);
               if (right.lengthSqr() > 1.0E-4) {
                  this.direction = this.direction.add(right.normalize().scale(this.guidedRoll * 0.45)).normalize();
               }
            }
         } else {
            if (this.homingTargetId != null) {
               // The cast holds because the client returned earlier in this tick.
               Entity t = ((ServerLevel)this.level()).getEntity(this.homingTargetId);
               if (t instanceof LivingEntity target && target.isAlive() && !target.isRemoved()) {
                  Vec3 center = target.getBoundingBox().getCenter();
                  Vec3 delta = center.subtract(this.position());
                  double distSq = delta.lengthSqr();
                  // Within 1.5 blocks, the target takes direct damage (an attack by the owner if
                  // the owner is alive, generic damage otherwise) and then the blast fires.
                  if (distSq <= ARRIVE_DIST_SQ) {
                     float damage = this.entityData.get(DATA_DAMAGE);
                     if (this.owner != null && this.owner.isAlive()) {
                        target.hurt(this.level().damageSources().mobAttack(this.owner), damage);
                     } else {
                        target.hurt(this.level().damageSources().generic(), damage);
                     }

                     this.triggerNuclearExplosion();
                     this.discard();
                     return;
                  }

                  this.direction = delta.normalize();
               } else {
                  this.homingTargetId = null;
                  if (this.strikePoint == null) {
                     this.triggerNuclearExplosion();
                     this.discard();
                     return;
                  }
               }
            } else if (this.strikePoint != null) {
               Vec3 delta = this.strikePoint.subtract(this.position());
               double dist = delta.length();
               // The strike point counts as reached within 2 blocks of straight-line distance.
               if (dist <= POINT_ARRIVE_DIST) {
                  this.triggerNuclearExplosion();
                  this.discard();
                  return;
               }

               this.direction = delta.normalize();
            }
         }

         // Moves 3 blocks per tick, or 0.6 to 3 while guided. Guidance is applied after the homing
         // checks, so a fast approach can pass the 1.5-block window between ticks and then hit
         // through the overlap or block checks.
         Vec3 move = this.direction.scale(SPEED * this.guidedSpeedMul);
         Vec3 newPos = this.position().add(move);
         this.setPos(newPos.x, newPos.y, newPos.z);
         // On the first tick the segment is rebuilt as the new position minus this tick's move.
         Vec3 segFrom = this.lastPos != null ? this.lastPos : newPos.subtract(move);
         this.lastPos = newPos;
         // Tests only block collision shapes and ignores fluids, so flying through water does not
         // trigger the blast.
         boolean sweptHit = !this.level().clip(new ClipContext(segFrom, newPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType().equals(HitResult.Type.MISS);
         BlockState blockState = this.level().getBlockState(this.blockPosition());
         // Flight continues only if no solid block was crossed and the current block is air or
         // replaceable. Otherwise control falls through to the detonation below.
         if (!sweptHit && (blockState.isAir() || blockState.canBeReplaced())) {
            AABB hitBox = this.getBoundingBox().inflate(0.5);
            // Overlap check on the hitbox grown by 0.5, skipping the owner, dead entities and
            // protected players.
            List<LivingEntity> entities = this.level().getEntitiesOfClass(LivingEntity.class, hitBox, (e) -> e != this.owner && e.isAlive() && !TargetFilter.isProtectedPlayer(e));
            if (!entities.isEmpty()) {
               float damage = this.entityData.get(DATA_DAMAGE);

               // Every overlapping entity takes the full direct damage, and then a single
               // explosion follows.
               for (LivingEntity target : entities) {
                  if (this.owner != null && this.owner.isAlive()) {
                     target.hurt(this.level().damageSources().mobAttack(this.owner), damage);
                  } else {
                     target.hurt(this.level().damageSources().generic(), damage);
                  }
               }

               if (!this.level().isClientSide()) {
                  this.triggerNuclearExplosion();
               }

               this.discard();
               return;
            }

            if (this.level() instanceof ServerLevel sirenLevel) {
               // The siren is replayed every 150 ticks for listeners within 128 blocks.
               if (life % 150 == 0) {
                  LocalBroadcast.sound(sirenLevel, this.getX(), this.getY() + 1.0, this.getZ(), 128.0, (SoundEvent)ModSounds.AIR_RAID_SIREN.get(), SoundSource.AMBIENT, 1.0F);
               }
            }

            if (this.level() instanceof ServerLevel) {
               ServerLevel sl = (ServerLevel)this.level();
               if (ModConfig.effectProjectileFx) {
                  sl.sendParticles(ParticleTypes.FLAME, this.getX(), this.getY(), this.getZ(), 2, 0.2, 0.2, 0.2, 0.05);
                  sl.sendParticles(ParticleTypes.SMOKE, this.getX(), this.getY(), this.getZ(), 1, 0.1, 0.1, 0.1, 0.02);
               }
            }

            // The missile survived this tick.
            return;
         }

         if (!this.level().isClientSide()) {
            this.triggerNuclearExplosion();
         }

         this.discard();
      }
   }

   /**
    * Grants 400 more ticks from now. For example, at life 5000 the max life becomes 5400. Speed
    * returns to full and the ticket is released, but tick creates a new one if a target or strike
    * point is still set.
    */
   public void endGuidance() {
      if (!this.guided) {
         return;
      }

      this.guided = false;
      this.guidedSpeedMul = 1.0;
      this.entityData.set(DATA_MAX_LIFE, Math.max(MAX_LIFE, this.entityData.get(DATA_LIFE) + MAX_LIFE));
      if (this.chunkTicket != null) {
         this.chunkTicket.releaseAll();
         this.chunkTicket = null;
      }

   }

   public float getNukeHealth() {
      return this.entityData.get(DATA_HEALTH);
   }

   /**
    * Server only and at most once. It sends the given reason code and removes the missile without
    * exploding.
    */
   public void destroySilently(int reason) {
      if (!this.level().isClientSide() && !this.isRemoved()) {
         this.silentDestroyed = true;
         this.notifyOwnerGone(reason);
         this.discard();
      }
   }

   public boolean isAttackable() {
      return true;
   }

   /**
    * Sends position, steering angles, fuel, max life and health, with the active flag true and
    * reason 0.
    */
   private void sendTelemetryToOwner() {
      if (this.level() instanceof ServerLevel) {
         ServerLevel sl = (ServerLevel)this.level();
         UUID id = this.getOwnerUuid();
         if (id == null) {
            return;
         }

         ServerPlayer p = sl.getServer().getPlayerList().getPlayer(id);
         if (p == null) {
            return;
         }

         ModNetwork.sendNukeTelemetry(p, this.getId(), this.getX(), this.getY(), this.getZ(), this.guidedYaw, this.guidedPitch, this.getFuelRemaining(), this.getMaxLife(), true, this.getNukeHealth(), 0);
      }
   }

   /**
    * Client only. It derives heading from the position change since the last tick and moves the
    * glide angles 45% toward it. Yaw error is wrapped so the turn takes the short way: from 170 to
    * -170 the error is 20, so yaw moves 9. When horizontal movement is below 0.001 blocks, the
    * previous angles are kept.
    */
   private void updateGlideFromMotion() {
      if (this.level().isClientSide()) {
         double cx = this.getX();
         double cy = this.getY();
         double cz = this.getZ();
         if (this.hasGlidePrev) {
            double dx = cx - this.lastGlideX;
            double dy = cy - this.lastGlideY;
            double dz = cz - this.lastGlideZ;
            double horiz2 = dx * dx + dz * dz;
            if (horiz2 > 1.0E-6) {
               float targetYaw = (float)Math.toDegrees(Math.atan2(-dx, dz));
               float targetPitch = (float)(-Math.toDegrees(Math.atan2(dy, Math.sqrt(horiz2))));
               this.glideYaw += Mth.wrapDegrees(targetYaw - this.glideYaw) * 0.45F;
               this.glidePitch += (targetPitch - this.glidePitch) * 0.45F;
            }
         }

         this.lastGlideX = cx;
         this.lastGlideY = cy;
         this.lastGlideZ = cz;
         this.hasGlidePrev = true;
      }
   }

   /**
    * Mode 1 sends the strike point, mode 2 sends the tracked entity at half its height, and mode 0
    * clears the marker. The strike point is checked first.
    */
   private void pushTargetToOwner() {
      if (!this.level().isClientSide()) {
         if (this.level() instanceof ServerLevel) {
            ServerLevel sl = (ServerLevel)this.level();
            UUID id = this.getOwnerUuid();
            if (id == null) {
               return;
            }

            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(id);
            if (p == null) {
               return;
            }

            if (this.strikePoint != null) {
               ModNetwork.sendNukeTarget(p, this.getId(), true, this.strikePoint.x, this.strikePoint.y, this.strikePoint.z, 1);
               return;
            }

            if (this.homingTargetId != null) {
               Entity t = sl.getEntity(this.homingTargetId);
               if (t != null) {
                  ModNetwork.sendNukeTarget(p, this.getId(), true, t.getX(), t.getY() + t.getBbHeight() * 0.5F, t.getZ(), 2);
                  return;
               }
            }

            ModNetwork.sendNukeTarget(p, this.getId(), false, 0.0, 0.0, 0.0, 0);
         }
      }
   }

   /**
    * Final telemetry with fuel 0, the active flag false and a reason code. Every throwable is
    * swallowed, so a failed send never interrupts removal.
    */
   private void notifyOwnerGone(int reason) {
      try {
         if (!(this.level() instanceof ServerLevel)) {
            return;
         }

         ServerLevel sl = (ServerLevel)this.level();
         UUID id = this.getOwnerUuid();
         if (id == null) {
            return;
         }

         ServerPlayer p = sl.getServer().getPlayerList().getPlayer(id);
         if (p == null) {
            return;
         }

         ModNetwork.sendNukeTelemetry(p, this.getId(), this.getX(), this.getY(), this.getZ(), this.guidedYaw, this.guidedPitch, 0, this.getMaxLife(), false, this.getNukeHealth(), reason);
      } catch (Throwable ignored) {
      }

   }

   /**
    * Each removal passes through here, so the ticket is always released. Reason 1 is sent unless
    * destroySilently already reported its own reason.
    */
   public void remove(Entity.RemovalReason reason) {
      if (!this.silentDestroyed) {
         this.notifyOwnerGone(1);
      }

      if (this.chunkTicket != null) {
         this.chunkTicket.releaseAll();
         this.chunkTicket = null;
      }

      super.remove(reason);
   }

   /**
    * Trace with damage 120 and no range reference: scaled range 264, power capped at 18, knockback
    * radius 64, crater radius 150, depth 48, 24 fires. With a range reference of 20: scaled 44,
    * knockback radius 34.48, crater radius 78, depth about 25.
    */
   private void triggerNuclearExplosion() {
      if (!this.silentDestroyed) {
         this.notifyOwnerGone(1);
      }

      float damage = this.entityData.get(DATA_DAMAGE);
      float rangeRef = this.rangeReference > 0.0F ? this.rangeReference : damage;
      rangeRef *= 2.2F;
      float power = BASE_EXPLOSION_POWER + rangeRef * POWER_PER_RANGE_REF;
      power = Math.min(18.0F, power);
      boolean breakBlocks = ModConfig.nuclearBlastBreakBlocks;
      ServerPlayer ftbActor = this.owner instanceof ServerPlayer ? (ServerPlayer)this.owner : null;
      // Interaction NONE means this vanilla explosion deals entity damage and knockback without
      // breaking blocks. Terrain is changed only by the carver below.
      this.level().explode(this, this.getX(), this.getY(), this.getZ(), power, Level.ExplosionInteraction.NONE);
      if (this.level() instanceof ServerLevel serverLevel) {
         ModNetwork.triggerNukeBoom(serverLevel, this.getX(), this.getY() + 1.0, this.getZ(), 9.0F, 60);
         if (serverLevel != null) {
            ImpactFx.impact(serverLevel, this.getX(), this.getY(), this.getZ(), 112.0, 2.6F, ImpactFx.Type.GROUND);
         }

         BlastPhysics.applyKnockback(serverLevel, new Vec3(this.getX(), this.getY() + 0.5, this.getZ()), Math.min(64.0, 16.0 + rangeRef * 0.42), 2.4, ftbActor);
         // Crater radius is 34 + scaled range, capped at 150.
         double craterRadius = Math.min(150.0, 34.0 + rangeRef * 1.0);
         if (breakBlocks) {
            // The crater centers on the first solid block at or below the impact, not on the
            // missile itself.
            BlockPos ground = this.projectCraterCenter(serverLevel);
            double craterRf = craterRadius;
            int gx = ground.getX();
            int gy = ground.getY();
            int gz = ground.getZ();
            ServerPlayer actor = ftbActor;
            double depth = craterRadius * 0.32;
            // Per-column floor height for the carver; MIN_VALUE leaves the column untouched
            StarCarver carver = new StarCarver(serverLevel, ground, craterRf, (x, z) -> {
               double dx = x + 0.5 - gx;
               double dz = z + 0.5 - gz;
               double dist = Math.sqrt(dx * dx + dz * dz);
               if (dist > craterRf) {
                  return Integer.MIN_VALUE;
               } else if (!FTBChunksCompat.allowsBlockDestruction(serverLevel, new BlockPos(x, gy, z), actor)) {
                  return Integer.MIN_VALUE;
               } else {
                  // Depth falls off as falloff^1.35. With depth 25 and radius 78: the center floor
                  // is gy - 25, half radius gives about 10, and columns near the rim round to 0
                  // and are left alone.
                  double falloff = 1.0 - dist / craterRf;
                  int d = (int)Math.round(depth * Math.pow(falloff, 1.35));
                  return d <= 0 ? Integer.MIN_VALUE : gy - d;
               }
            }, null, null, 5);
            // Carving is handed to CarveTaskManager instead of being done inline.
            CarveTaskManager.submit(carver);
            Pu_Dragon.LOGGER.info("战术核弹弹坑(Carver): 半径{} 参考深度{}", String.format("%.1f", craterRf), (int)depth);
            // Only runs when the config allows the blast to break blocks, and claim protection is
            // checked per column through the actor.
            BlockDestructionHelper.scatterEjectaStaged(serverLevel, ground, craterRadius, 160, ftbActor);
         }

         // One fire per 1.2 blocks of crater radius, at most 24. Each lands at a random spot
         // within 80% of the radius, and only where the space above the surface is air and claims
         // allow it.
         int fires = (int)Math.min(24.0, craterRadius * 1.2);

         for(int i = 0; i < fires; ++i) {
            double a = serverLevel.getRandom().nextDouble() * Math.PI * 2.0;
            double r = serverLevel.getRandom().nextDouble() * craterRadius * 0.8;
            int x = (int)Math.floor(this.getX() + Math.cos(a) * r);
            int z = (int)Math.floor(this.getZ() + Math.sin(a) * r);
            BlockPos columnTop = this.findSurface(serverLevel, x, z, (int)this.getY());
            if (columnTop != null) {
               BlockPos firePos = columnTop.above();
               if (serverLevel.getBlockState(firePos).isAir() && FTBChunksCompat.allowsBlockDestruction(serverLevel, firePos, ftbActor)) {
                  serverLevel.setBlock(firePos, Blocks.FIRE.defaultBlockState(), 3);
               }
            }
         }

         // Radiation radius is the config value times 44.8 blocks, capped at 160. A config value
         // of 2 gives 89.6.
         double radiationRadius = ModConfig.radiationDamageRadius * 16.0 * 2.8;
         radiationRadius = Math.min(radiationRadius, 160.0);
         // The box query reaches the corners beyond the radius. Entities there get factor 0 but
         // still receive the minimum fire and upward push below.
         List<LivingEntity> entities = serverLevel.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(radiationRadius));

         for (LivingEntity entity : entities) {
            if (entity == this.owner || entity.getUUID().equals(this.getUUID()) || !entity.isAlive() || TargetFilter.isProtectedPlayer(entity)) {
               continue;
            }

            double dist = Math.sqrt(entity.distanceToSqr(this));
            double factor = Math.max(0.0, 1.0 - dist / radiationRadius);
            if (entity instanceof ServerPlayer && factor > 0.0) {
               ServerPlayer player = (ServerPlayer)entity;
               int currentRad = RadiationManager.getRadiationLevel(player);
               // Adds damage * factor * 3 to the player's current radiation. For example, 120
               // damage at factor 0.5 adds 180.
               int radiationValue = currentRad + (int)(damage * factor * 3.0);
               RadiationManager.setRadiationLevel(player, radiationValue);
            }

            // Burn time is at least 36 ticks and scales up to 120 at the center. It never shortens
            // an existing burn.
            entity.setRemainingFireTicks(Math.max(entity.getRemainingFireTicks(), (int)(120.0 * Math.max(0.3, factor))));
            Vec3 push = entity.position().subtract(this.position()).normalize().scale(1.2 * factor);
            // Vertical push is at least 0.35, so every hit entity is lifted.
            entity.push(push.x, Math.max(0.35, push.y * 0.5 + 0.35), push.z);
            // Marks the velocity change for syncing to clients.
            entity.hurtMarked = true;
            if (factor > 0.05) {
               // True damage is a fraction of 45% to 60% scaled by factor, with the factor floored
               // at 0.25. At factor 0.1 that gives 11.25% to 15%. Radiation uses the owner's skill
               // level, or 1 when the owner is not a player.
               float percent = (0.45F + 0.15F * serverLevel.getRandom().nextFloat()) * (float)Math.max(0.25, factor);
               TrueDamage.deal(entity, percent, this.owner);
               int nukeLv = this.owner instanceof ServerPlayer ? SkillEffectHandler.getAbilityLevel((ServerPlayer)this.owner, "tactical_nuke") : 1;
               RadiationHelper.irradiate(entity, this.owner, nukeLv, 300);
            }
         }

         this.applyNukeFallout(serverLevel, craterRadius, ftbActor);
         if (ModConfig.effectProjectileFx) {
            serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER, this.getX(), this.getY() + 1.0, this.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
            serverLevel.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, -1), this.getX(), this.getY() + 2.0, this.getZ(), 3, 0.3, 0.6, 0.3, 0.0);
            serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, this.getX(), this.getY() + 3.0, this.getZ(), 40, 2.2, 2.2, 2.2, 0.06);
         }

         // These client effect triggers are sent only when the owner is a server player.
         if (this.owner instanceof ServerPlayer) {
            ServerPlayer sp = (ServerPlayer)this.owner;
            ModNetwork.broadcastParticleTrigger(sp, "tactical_nuke_impact", this.getX(), this.getY(), this.getZ(), 96.0);
            if (ModConfig.tacticalNukePhase2EffectsEnabled) {
               ModNetwork.broadcastParticleTrigger(sp, "tactical_nuke_phase2", this.getX(), this.getY(), this.getZ(), 128.0);
            }
         }
      }

      Pu_Dragon.LOGGER.info("战术核弹箭矢在 [{}, {}, {}] 爆炸, 威力={}", (int)this.getX(), (int)this.getY(), (int)this.getZ(), power);
   }

   /**
    * Scans from 4 blocks above down to 32 below for the first block that is neither air nor
    * liquid. It falls back to the missile's own block, for example over deep water.
    */
   private BlockPos projectCraterCenter(ServerLevel sl) {
      BlockPos p = this.blockPosition();

      for(int y = p.getY() + 4; y >= p.getY() - 32; --y) {
         BlockPos c = new BlockPos(p.getX(), y, p.getZ());
         BlockState st = sl.getBlockState(c);
         if (!st.isAir() && !st.liquid()) {
            return c;
         }
      }

      return p;
   }

   /**
    * Scans from 6 blocks above (kept below the build top) down to 24 below, skipping air, liquids
    * and unbreakable blocks. Returns null when nothing is found, and then no fire is placed.
    */
   private BlockPos findSurface(ServerLevel sl, int x, int z, int refY) {
      for(int y = Math.min(refY + 6, sl.getMaxY() - 1); y >= refY - 24; --y) {
         BlockPos c = new BlockPos(x, y, z);
         BlockState st = sl.getBlockState(c);
         if (!st.isAir() && !st.liquid() && !(st.getDestroySpeed(sl, c) < 0.0F)) {
            return c;
         }
      }

      return null;
   }

   /**
    * Contamination radius is max(48, 1.6 * crater radius). A crater radius of 78 gives 124.8
    * blocks, 8 chunks each way, and a 17 by 17 chunk grid.
    */
   private void applyNukeFallout(ServerLevel sl, double craterRadius, ServerPlayer actor) {
      long now = sl.getGameTime();
      int centerCX = this.blockPosition().getX() >> 4;
      int centerCZ = this.blockPosition().getZ() >> 4;
      double contamRadius = Math.max(48.0, craterRadius * 1.6);
      int rChunks = Math.max(1, (int)Math.ceil(contamRadius / 16.0));
      int contaminated = 0;
      RadiationWorldData data = RadiationWorldData.get(sl);
      int bx = this.blockPosition().getX();
      int bz = this.blockPosition().getZ();

      for(int cx = centerCX - rChunks; cx <= centerCX + rChunks; ++cx) {
         // The key combines the row's base key with cz taken as an unsigned 32-bit value.
         long baseKey = RadiationChunkHandler.getChunkKey(cx, 0);

         for(int cz = centerCZ - rChunks; cz <= centerCZ + rChunks; ++cz) {
            double dx = cx * 16 + 8 - bx;
            double dz = cz * 16 + 8 - bz;
            double dist = Math.sqrt(dx * dx + dz * dz);
            double falloff = 1.0 - dist / contamRadius;
            if (!(falloff <= 0.0)) {
               // Intensity is 70 times falloff measured at the chunk center, floored at 4. A chunk
               // at half the radius gets 35. Merging with max means an earlier, stronger value is
               // never lowered.
               int intensity = (int)Math.max(4L, Math.round(NUKE_FALLOUT_MAX_INTENSITY * falloff));
               long key = baseKey + (cz & 4294967295L);
               int prev = data.getChunkRadiationByKey(key);
               int merged = Math.max(prev, intensity);
               data.setChunkRadiationByKey(key, merged);
               // Each contaminated chunk is tracked with {current intensity, next decay tick, dimension}. A
               // second blast overwrites the entry with the merged value and restarts its 600-tick
               // timer.
               NUKE_FALLOUT.put(key, new long[]{merged, now + NUKE_FALLOUT_DECAY_INTERVAL, sl.dimension().hashCode()});
               ++contaminated;
            }
         }
      }

      int dirtPlaced = 0;
      // Converts at most min(120, 0.35 * crater radius) blocks, with six times that many attempts.
      // A crater of 78 gives 27 conversions and 162 attempts. Samples fall between 30% and 100% of
      // min(crater radius, 80).
      int dirtMax = (int)Math.min(120.0, craterRadius * 0.35);
      int maxR = (int)Math.ceil(Math.min(craterRadius, 80.0));
      int attempts = 0;

      for(Random rand = new Random(); dirtPlaced < dirtMax && attempts < dirtMax * 6; ++attempts) {
         double a = rand.nextDouble() * Math.PI * 2.0;
         double dist = maxR * (0.3 + 0.7 * rand.nextDouble());
         int x = bx + (int)Math.round(Math.cos(a) * dist);
         int z = bz + (int)Math.round(Math.sin(a) * dist);
         // The heightmap gives the first free Y, so one below it is the surface block.
         int top = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
         BlockPos below = new BlockPos(x, top - 1, z);
         BlockState bst = sl.getBlockState(below);
         // A qualifying surface block converts only on a 12% roll, and only if claims allow it.
         // Only grass, dirt, coarse dirt and podzol are replaced.
         if (!bst.isAir() && !bst.is(Blocks.BEDROCK) && bst.isSolid() && !(rand.nextFloat() > NUKE_FALLOUT_DIRT_CHANCE) && FTBChunksCompat.allowsBlockDestruction(sl, below, actor)) {
            Block blk = bst.getBlock();
            if (blk == Blocks.GRASS_BLOCK || blk == Blocks.DIRT || blk == Blocks.COARSE_DIRT || blk == Blocks.PODZOL) {
               sl.setBlock(below, ModBlocks.RADIATION_DIRT.get().defaultBlockState(), 3);
               ++dirtPlaced;
            }
         }
      }

      Pu_Dragon.LOGGER.info("战术核弹辐射残留: 污染区块 {} 个, 落尘辐射泥土 {} 处, 半径 {}", contaminated, dirtPlaced, (int)contamRadius);
   }

   /**
    * Runs its pass only on game ticks divisible by 20, and only for entries in this level's
    * dimension. Each due entry drops by 1 and is rescheduled 600 ticks later, so intensity 70
    * takes about 42000 ticks to clear. At 0 the entry is removed from both the world data and this
    * table.
    */
   public static void tickNukeFalloutDecay(ServerLevel sl) {
      if (!NUKE_FALLOUT.isEmpty()) {
         long now = sl.getGameTime();
         if (now % 20L == 0L) {
            RadiationWorldData data = RadiationWorldData.get(sl);
            Iterator<Map.Entry<Long, long[]>> it = NUKE_FALLOUT.entrySet().iterator();

            while(it.hasNext()) {
               Map.Entry<Long, long[]> e = it.next();
               long[] v = e.getValue();
               if (now >= v[1] && v[2] == sl.dimension().hashCode()) {
                  int next = (int)v[0] - 1;
                  if (next <= 0) {
                     data.removeChunkRadiationByKey(e.getKey());
                     it.remove();
                  } else {
                     data.setChunkRadiationByKey(e.getKey(), next);
                     v[0] = next;
                     v[1] = now + NUKE_FALLOUT_DECAY_INTERVAL;
                  }
               }
            }

         }
      }
   }

   /**
    * Any positive damage reduces the default 10 hit points. At 0 the missile is removed with
    * reason 3 and does not explode. Returns true so the hit counts.
    */
   public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
      if (this.isRemoved()) {
         return false;
      } else if (amount <= 0.0F) {
         return false;
      } else {
         float hp = this.entityData.get(DATA_HEALTH) - amount;
         if (hp <= 0.0F) {
            this.entityData.set(DATA_HEALTH, 0.0F);
            this.destroySilently(3);
         } else {
            this.entityData.set(DATA_HEALTH, hp);
         }

         return true;
      }
   }

   /**
    * Reads only damage, life, range reference, homing target and strike point. Absent keys keep
    * their current values. Guidance, owner and max life are not read and start from their
    * defaults.
    */
   protected void readAdditionalSaveData(ValueInput tag) {
      if (tag.keySet().contains("Damage")) {
         this.entityData.set(DATA_DAMAGE, tag.getFloatOr("Damage", 0.0F));
      }

      if (tag.keySet().contains("Life")) {
         this.entityData.set(DATA_LIFE, tag.getIntOr("Life", 0));
      }

      if (tag.keySet().contains("RangeRef")) {
         this.rangeReference = tag.getFloatOr("RangeRef", 0.0F);
      }

      this.homingTargetId = tag.read("HomingTarget", UUIDUtil.CODEC).orElse(null);
      if (tag.keySet().contains("StrikePointX")) {
         this.strikePoint = new Vec3(tag.getDoubleOr("StrikePointX", 0.0), tag.getDoubleOr("StrikePointY", 0.0), tag.getDoubleOr("StrikePointZ", 0.0));
      }

   }

   /**
    * The homing target and strike point are written only when set, which matches the key checks on
    * read.
    */
   protected void addAdditionalSaveData(ValueOutput tag) {
      tag.putFloat("Damage", this.entityData.get(DATA_DAMAGE));
      tag.putInt("Life", this.entityData.get(DATA_LIFE));
      tag.putFloat("RangeRef", this.rangeReference);
      if (this.homingTargetId != null) {
         tag.store("HomingTarget", UUIDUtil.CODEC, this.homingTargetId);
      }

      if (this.strikePoint != null) {
         tag.putDouble("StrikePointX", this.strikePoint.x);
         tag.putDouble("StrikePointY", this.strikePoint.y);
         tag.putDouble("StrikePointZ", this.strikePoint.z);
      }

   }

   static {
      // The ids are created once per class here, before any instance calls defineSynchedData.
      DATA_DAMAGE = SynchedEntityData.defineId(TacticalNukeArrowEntity.class, EntityDataSerializers.FLOAT);
      DATA_LIFE = SynchedEntityData.defineId(TacticalNukeArrowEntity.class, EntityDataSerializers.INT);
      DATA_MAX_LIFE = SynchedEntityData.defineId(TacticalNukeArrowEntity.class, EntityDataSerializers.INT);
      DATA_OWNER = SynchedEntityData.defineId(TacticalNukeArrowEntity.class, EntityDataSerializers.STRING);
      DATA_HEALTH = SynchedEntityData.defineId(TacticalNukeArrowEntity.class, EntityDataSerializers.FLOAT);
      NUKE_FALLOUT = new ConcurrentHashMap<>();
   }
}
