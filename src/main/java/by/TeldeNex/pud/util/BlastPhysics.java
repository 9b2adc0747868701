package by.TeldeNex.pud.util;

import by.TeldeNex.pud.config.ModConfig;

import java.util.List;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Explosion knockback: pushes living entities away from a blast centre,
 * with strength falling off towards the edge of the affected area, and
 * deals impact damage on strong hits.
 */
public final class BlastPhysics {
    private BlastPhysics() {
    }

    /** Edge of the affected area as a multiple of the blast radius. */
    private static final double SHOCK_FALLOFF_OUTER = 1.15;
    /** Base speed cap; grows with blast power. */
    private static final double MAX_SPEED_BASE = 4.5;

    /**
     * Every living target inside {@code radius * SHOCK_FALLOFF_OUTER} is
     * accelerated outward from {@code center}, strength falling off with
     * distance. The impulse is added to the target's current movement.
     * The source player receives a reduced push and reduced damage.
     */
    public static void applyKnockback(ServerLevel level, Vec3 center, double radius, double power, Player source) {
        // Config gate: with blast physics disabled nothing is pushed or hurt here.
        if (!ModConfig.blastPhysicsEnabled) return;
        if (level == null || center == null || radius <= 0) return;
        double range = radius * SHOCK_FALLOFF_OUTER;
        AABB box = new AABB(
                center.x - range, center.y - range, center.z - range,
                center.x + range, center.y + range, center.z + range);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && !e.isRemoved() && !TargetFilter.isProtectedPlayer(e));

        for (LivingEntity e : targets) {
            Vec3 toE = e.position().subtract(center);
            double dist = toE.length();
            if (dist > range) continue;
            // A target sitting on the centre has no usable direction, so it gets a fixed small
            // offset that points mostly upward; 0.31 is roughly the length of (0.1, 0.25, 0).
            if (dist < 0.1) {
                toE = new Vec3(0.1, 0.25, 0.0);
                dist = 0.31;
            }

            boolean isSource = source != null && e.getUUID().equals(source.getUUID());

            // Full strength at the centre, zero at the outer edge.
            double falloff = Math.max(0.0, 1.0 - dist / range);
            // The 1.8 exponent makes strength drop faster than linear; at half range the falloff
            // is 0.5, giving about 0.29 of power.
            double strength = power * Math.pow(falloff, 1.8);
            if (isSource) strength *= 0.35;
            // Pushes this weak are skipped entirely, so no motion packet or damage goes out for
            // them.
            if (strength <= 0.01) continue;

            // Radial + elevation: upward bias grows towards the centre.
            double hd2 = Math.sqrt(toE.x * toE.x + toE.z * toE.z);
            Vec3 radial;
            // Almost directly above or below the centre the horizontal direction is unstable, so
            // the push is purely vertical instead.
            if (hd2 < 0.08) {
                radial = new Vec3(0.0, toE.y >= 0.0 ? 1.0 : -1.0, 0.0);
            } else {
                Vec3 horiz = new Vec3(toE.x / hd2, 0.0, toE.z / hd2);
                // The elevation runs from 0.30 at the edge to 0.85 at the centre before
                // normalising, so close targets are thrown more steeply.
                double elevation = 0.30 + 0.55 * falloff;
                radial = new Vec3(horiz.x, elevation, horiz.z).normalize();
            }

            // Small random yaw jitter so targets don't all fly along exact radials.
            double jx = (level.getRandom().nextDouble() - 0.5) * 0.28;
            double cjx = Math.cos(jx);
            double sjx = Math.sin(jx);
            // This is a rotation about the Y axis by up to ±0.14 rad; vertical speed and the
            // vector's length are unchanged.
            radial = new Vec3(radial.x * cjx - radial.z * sjx, radial.y, radial.x * sjx + radial.z * cjx);

            Vec3 newVel = e.getDeltaMovement().add(radial.scale(strength));
            // The cap is applied to the summed velocity, so existing motion and the new impulse
            // together never exceed it; at power 5 the cap is 7.5.
            double maxSpeed = MAX_SPEED_BASE + power * 0.6;
            if (newVel.length() > maxSpeed) {
                newVel = newVel.normalize().scale(maxSpeed);
            }
            e.setDeltaMovement(newVel);
            // Both flags are set so the new motion is sent to clients; players also get an
            // explicit motion packet because their client owns their movement.
            e.needsSync = true;
            e.hurtMarked = true;
            if (e instanceof ServerPlayer sp) {
                sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
            }

            // Damage only on strong hits; at strength 1.0 a non-source target takes 2.4 and the
            // source takes 0.72.
            if (strength > 0.4) {
                float impact = (float) (strength * 2.4) * (isSource ? 0.3F : 1.0F);
                // Clearing invulnerability frames lets this hit land even right after other damage
                // from the same blast.
                e.invulnerableTime = 0;
                e.hurt(level.damageSources().explosion(source, source), impact);
            }
        }
    }

    /** Knockback without a source player. */
    public static void applyShockwave(ServerLevel level, Vec3 center, double radius, double power) {
        applyKnockback(level, center, radius, power, null);
    }
}
