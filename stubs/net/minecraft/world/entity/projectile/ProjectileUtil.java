// Stand-in for Minecraft's ProjectileUtil: nearest entity whose (inflated) box the segment from..to crosses, among the level's entities in a box.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() { }

    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : level.getEntities(shooter, box, filter)) {
            AABB bb = e.getBoundingBox().inflate(margin);
            Double t = clip(bb, from, to);
            if (t == null) continue;
            Vec3 p = from.lerp(to, t);
            double d = from.distanceToSqr(p);
            if (d < best) { best = d; hit = e; at = p; }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }

    /** Fraction along from..to where the segment enters the box (0 if it starts inside), or null. */
    private static Double clip(AABB b, Vec3 from, Vec3 to) {
        double t0 = 0.0, t1 = 1.0;
        double[] o = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] min = {b.minX, b.minY, b.minZ}, max = {b.maxX, b.maxY, b.maxZ};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-12) {
                if (o[i] < min[i] || o[i] > max[i]) return null;
            } else {
                // A segment that starts inside a box counts here as a hit at from, but the game's
                // AABB.clip only finds entry faces ahead and misses it.
                double a = (min[i] - o[i]) / d[i], c = (max[i] - o[i]) / d[i];
                t0 = Math.max(t0, Math.min(a, c));
                t1 = Math.min(t1, Math.max(a, c));
                if (t0 > t1) return null;
            }
        }
        return t0;
    }

    public static float computeMargin(Entity entity) {
        return Math.max(0.0F, Math.min(0.3F, (entity.tickCount - 2) / 20.0F));
    }
}
